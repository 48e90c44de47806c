/*
 * Screen without a layout that, as soon as it is created, asks Kakao for the signed-in user's
 * profile and syncs it with the member server. The profile is posted to /member/sns_login. A reply
 * with code "1" is stored through AppHelper.setLoginInfo_sns, announced to AppCenter's login
 * observers and followed by MainActivity. Kakao errors lead to LoginView or simply close the
 * screen, while a server rejection shows its message and leaves the user here.
 */
package com.evratro.kakaoLogin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evratro.AppCenter;
import com.evratro.MainActivity;
import com.evratro.member.LoginView;
import com.evratro.util.AppHelper;
import com.evratro.util.HttpRequest;
import com.kakao.auth.ErrorCode;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.helper.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
    카카오에서 사용자정보를 받아오고 해당 사용자정보로 동기화처리
 */
public class KakaoSignupActivity extends Activity {
    /**
     * Finishing after the start keeps this transient screen out of the back stack.
     */
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Kakaotalk의 회원정보를 구해오는 때 사용한다.
     */
    protected void requestUserInfo() {
        // Only the email and nickname properties are requested from Kakao.
        List<String> propertyKeys = new ArrayList<String>();
        propertyKeys.add("kaccount_email");
        propertyKeys.add("nickname");
        UserManagement.requestMe(new MeResponseCallback() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                Logger.d("failed to get user info. msg=" + errorResult);
                ErrorCode result = ErrorCode.valueOf(errorResult.getErrorCode());

                // A client-side error only closes this activity; any other failure sends the user
                // back to the login screen.
                if (result == ErrorCode.CLIENT_ERROR_CODE) {
                    finish();
                } else {
                    goToLoginView();
                }
            }

            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                // A closed Kakao session means the user must log in again, so the login screen
                // replaces this one.
                goToLoginView();
            }

            @Override
            public void onNotSignedUp() {
            }

            @Override
            public void onSuccess(UserProfile userProfile) {
                //로그인이 성공했으면 사용자정보를 자체 DB에 등록하고 해당 정보로 로그인진행
                String kakaoID = String.valueOf(userProfile.getId());
                String name = userProfile.getNickname();
                String email = userProfile.getEmail();
                // Birthday and gender are sent as fixed values, and the user type is "2", whereas
                // the Facebook path in LoginView sends "1".
                String birthday = "0000-00-00";
                String gender = "0";
                String usertype = "2";

                // Name and a non-null email are percent-encoded, so a nickname such as "Kim Su"
                // goes out as "Kim%20Su"; a null email becomes an empty value.
                String params = String.format("sns_id=%s&name=%s&email_sns=%s&birthday=%s&gender=%s&user_type=%s",
                        kakaoID, Uri.encode(name), email == null ? "" : Uri.encode(email), birthday, gender, usertype);

                HttpRequest snsLoginRequest = new HttpRequest(AppCenter.memberRootAddress + "/member/sns_login?", params, true);
                snsLoginRequest.setOnCompleteListener(new HttpRequest.OnCompleteListener() {
                    @Override
                    public void didFailedConnectionWithError(int errorCode) {
                        AppHelper.showAlertWithMessage(KakaoSignupActivity.this, "Error code : " + errorCode);
                    }

                    @Override
                    public void didFinishConnectionWithDoc(String resultString) {
                        // A null or empty reply does nothing, leaving this blank activity open.
                        if (!TextUtils.isEmpty(resultString)) {
                            try {
                                    JSONObject resultDic = new JSONObject(resultString);
                                    String code = resultDic.getString("code");

                                    // Only code "1" counts as success; any other code shows the
                                    // server's "message".
                                    if (code.equals("1")) {
                                    JSONObject userObject = resultDic.getJSONObject("user");
                                    String id = userObject.getString("id");
                                    String name = userObject.getString("name");
                                    String email = userObject.has("email_sns") ? userObject.getString("email_sns") : "";
                                    String password = userObject.getString("password");
                                    String birthday = userObject.has("birthday") ? userObject.getString("birthday") : "0000-00-00";
                                    String gender =userObject.getString("gender");
                                    String email_certification = userObject.getString("email_certification");

                                    //로그인정보 보관.
                                    String token = resultDic.getString("booking");
                                    // Auto-login is always true on this path. The Kakao id is
                                    // stored beside the server's id, and the locally chosen user
                                    // type "2" is saved rather than a value from the reply.
                                    AppHelper.setLoginInfo_sns(KakaoSignupActivity.this, id, kakaoID, token, name, email, password, birthday, gender, usertype, true, email_certification);

                                    //로그인 변화알림 Notify
                                    AppCenter.defaultCenter().notifyLoginStatusObservers(true);
                                    goToMain();
                                } else{
                                    String error = resultDic.getString("message");
                                    AppHelper.showAlertWithMessage(KakaoSignupActivity.this, error);
                                }
                            } catch (JSONException e) {
                                // A field missing from the reply lands here before anything is
                                // stored, yet the flow still moves to MainActivity.
                                e.printStackTrace();
                                goToMain();
                            }
                        }
                    }
                });
                snsLoginRequest.start();
            }
        }, propertyKeys, false);
    }

    /**
     * 로그인화면으로 진행한다.
     */
    protected void goToLoginView() {
        // The no-animation flag makes the switch to the login screen instant, and finish removes
        // this screen from the stack.
        final Intent intent = new Intent(this, LoginView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The profile request starts at creation; nothing else drives this activity.
        requestUserInfo();
    }
}
