// Stand-in for the Kakao SDK (sign-in service): UnLinkResponseCallback, the answer to
// UserManagement.requestUnlink (the unlinked user's id).
package com.kakao.usermgmt.callback;

import com.kakao.auth.ApiResponseCallback;

public abstract class UnLinkResponseCallback extends ApiResponseCallback<Long> {
}
