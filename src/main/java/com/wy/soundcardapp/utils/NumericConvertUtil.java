package com.wy.soundcardapp.utils;

import java.math.BigInteger;

/**
 * 描述：进制转换
 */
public class NumericConvertUtil {

    /**
     * 十进制设备ID转换为三十二进制显示（字母大写）
     * @param number 十进制数字文本，可超过 int 范围
     * @return 三十二进制文本，例如 "1024" 转为 "100"
     */
    public static String change10To32(String number) {
        return new BigInteger(number).toString(32).toUpperCase();
    }
}
