/*
 * Stateless helpers for four jobs: printing a byte value as two uppercase hex digits, parsing a
 * hex string into bytes, turning a second count into a clock-style duration, and reading the first
 * key or value of a device-ID-to-server-IP map.
 */
package com.wy.soundcardapp.utils;

import java.util.Locale;
import java.util.Map;

/**
 * 描述：基础方法（十六进制转换、时长格式化、取设备集合首项）
 */
public class BaseFunctionUtil {

    /**
     * 整数转两位十六进制文本（大写），例如 10 转为 "0A"
     * @param value 0 到 255 之间的整数
     */
    public static String getHexString(int value) {
        // %02X pads to at least two digits, so values above 255 print more digits, and a negative
        // int prints in its two's-complement form: -1 gives "FFFFFFFF".
        return String.format(Locale.US, "%02X", value);
    }

    /**
     * 十六进制文本转字节数组，每两个字符一个字节，例如 "AA30" 转为 {0xAA, 0x30}
     * @param hex 十六进制文本（长度为偶数）
     */
    public static byte[] hex2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair parses to 0..255 and the cast keeps the low eight bits, so "AA" is stored
            // as the signed byte -86; an odd trailing character is dropped because the length is
            // halved with integer division.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 秒数转播放时长文本：不足一小时为 "mm:ss"，否则为 "HH:mm:ss"，例如 245 转为 "04:05"
     * @param seconds 秒数
     */
    public static String formatDuration(int seconds) {
        int hour = seconds / 3600;
        // Trace for 3725: hour 1, minute (3725 % 3600) / 60 = 2, second 5, giving "01:02:05".
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;
        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        }
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }

    /**
     * 取设备集合（设备ID -> 服务器IP）中的第一个设备ID
     * @return 第一个键，集合为空时返回 ""
     */
    public static String getFirstKey(Map<String, String> map) {
        // The method returns on the first pass, so "first" means first in the map's own iteration
        // order, which for a HashMap is not tied to insertion order.
        for (String key : map.keySet()) {
            return key;
        }
        return "";
    }

    /**
     * 取设备集合中第一项的值
     * @return 第一个值，集合为空时返回 ""
     */
    public static String getFirstValue(Map<String, String> map) {
        for (String value : map.values()) {
            return value;
        }
        return "";
    }
}
