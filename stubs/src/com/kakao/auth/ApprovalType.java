// Stand-in for the Kakao SDK (sign-in service): ApprovalType.
package com.kakao.auth;

public enum ApprovalType {
	INDIVIDUAL
}
