/*
 * Builds a login id as a name-based (MD5, version 3) UUID over the username joined with the board,
 * brand, device, manufacturer, model and product strings, so the same inputs always give the same
 * id.
 */
package com.wy.soundcardapp.utils;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 描述：生成登录标识
 */
public class GetDeviceIdUtil {

    /**
     * 由用户名和本机硬件信息生成登录标识，同一用户在同一台手机上结果不变
     * @param username 用户名
     * @return UUID 格式的登录标识
     */
    public static String getLoginId(String username) {
        String source = username + Build.BOARD + Build.BRAND + Build.DEVICE
                + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
