/*
 * Holds the speech synthesis credentials as fixed fields behind a lazily created singleton;
 * getInstance builds it once under the class lock, and later calls return the same object whatever
 * context is passed.
 */
package com.wy.soundcardapp.baidutts;

import android.content.Context;

/**
 * 描述：语音合成平台的授权信息（appId、appKey、secretKey）
 * 这些值在语音合成平台申请后填写，本项目未填写，均为 ""。
 */
public class Auth {

    private static Auth instance;

    private final String appId = "";
    private final String appKey = "";
    private final String secretKey = "";

    private Auth(Context context) {
    }

    public static synchronized Auth getInstance(Context context) {
        if (instance == null) {
            instance = new Auth(context);
        }
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
