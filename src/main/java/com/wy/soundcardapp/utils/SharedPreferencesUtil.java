/*
 * Read-only accessors for the private "userinfo" preferences file, plus one method that wipes the
 * whole file. Each getter reopens the file by name and reads one key through one of two private
 * helpers. Several flags (system tenant, superior tenant, fingerprint) are stored as text, so
 * callers compare strings. Only the remember-password and agreement flags are read as booleans.
 */
package com.wy.soundcardapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 描述：读取登录时保存的用户信息（SharedPreferences 文件 "userinfo"）
 * 字符串未保存时返回 ""，布尔值未保存时返回 false。
 */
public class SharedPreferencesUtil {

    /**
     * Every accessor and the clear method use this one name, so values written elsewhere must go
     * to this same file for these getters to see them.
     */
    private static final String FILE_NAME = "userinfo";

    private static String getString(Context context, String key) {
        // getSharedPreferences hands back the same instance for a given name within a process, so
        // reopening it on every call does not reload the file.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    private static boolean getBoolean(Context context, String key) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * 用户ID
     */
    public static String getSharedPreferencesUid(Context context) {
        return getString(context, "uid");
    }

    /**
     * 用户名（手机号）
     */
    public static String getSharedPreferencesUserName(Context context) {
        return getString(context, "username");
    }

    /**
     * 密码
     */
    public static String getSharedPreferencesPassWord(Context context) {
        return getString(context, "password");
    }

    /**
     * 用户昵称
     */
    public static String getSharedPreferencesRealName(Context context) {
        return getString(context, "realName");
    }

    /**
     * 租户编码
     */
    public static String getSharedPreferencesTenantCode(Context context) {
        return getString(context, "tenant_code");
    }

    /**
     * 是否记住密码
     */
    public static boolean getSharedPreferencesRecordPw(Context context) {
        return getBoolean(context, "record_pw");
    }

    /**
     * 是否系统租户
     */
    public static String getSharedPreferencesSysTenant(Context context) {
        // Read as text, not as a boolean, so a caller must compare the stored string.
        return getString(context, "sysTenant");
    }

    /**
     * 是否上级租户
     */
    public static String getSharedPreferencesSuperTenant(Context context) {
        return getString(context, "superTenant");
    }

    /**
     * 登录标识
     */
    public static String getSharedPreferencesLoginId(Context context) {
        return getString(context, "loginId");
    }

    /**
     * 头像地址
     */
    public static String getSharedPreferencesHeadUrl(Context context) {
        return getString(context, "headUrl");
    }

    /**
     * 是否同意服务协议
     */
    public static boolean getSharedPreferencesAgreeCom(Context context) {
        return getBoolean(context, "bAgreeCom");
    }

    /**
     * 是否开启指纹解锁（"1" 开启）
     */
    public static String getSharedPreferencesFingerFlag(Context context) {
        // A missing key returns "" through getString, which is not "1", so an unsaved flag reads
        // as off.
        return getString(context, "isFinger");
    }

    /**
     * 清空保存的用户信息
     */
    public static void clearSharedPreferences(Context context) {
        // commit writes synchronously before it returns, so a screen started right after this
        // reads an empty file.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
