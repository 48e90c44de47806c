/*
 * Supplies the Kakao SDK with its login settings: a session config and an application config, each
 * built as a new anonymous object on every call. The session config allows every Kakao login type,
 * turns off the web-view timer and secure mode, uses individual approval and keeps form data. The
 * application config hands over the app-wide context from EvratroApplication.
 */
package com.evratro.kakaoLogin;

import android.content.Context;

import com.evratro.EvratroApplication;
import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;

/**
 * Kakaotalk로그인을 위해 정의해야 하는 ISessionConfig와 IApplicationConfig 들이다.
 */
public class KakaoConfigAdapter extends  KakaoAdapter {
    /**
     * Session Config에 대해 설정한다.
     * @return Session Config
     */
    @Override
    public ISessionConfig getSessionConfig() {
        return new ISessionConfig() {
            @Override
            public AuthType[] getAuthTypes() {
                return new AuthType[] {AuthType.KAKAO_LOGIN_ALL};
            }

            @Override
            public boolean isUsingWebviewTimer() {
                return false;
            }

            @Override
            public boolean isSecureMode() {
                return false;
            }

            @Override
            public ApprovalType getApprovalType() {
                return ApprovalType.INDIVIDUAL;
            }

            @Override
            public boolean isSaveFormData() {
                return true;
            }
        };
    }

    /**
     * Application Config에 대해 설정한다.
     * @return Application Config
     */
    @Override
    public IApplicationConfig getApplicationConfig() {
        return new IApplicationConfig() {
            @Override
            public Context getApplicationContext() {
                // The global application context is returned rather than an activity, so the SDK
                // holds nothing tied to the lifetime of one screen.
                return EvratroApplication.getGlobalApplicationContext();
            }
        };
    }

    }
