/*
 * 替身：本文件代替百度语音合成 SDK 中的 LoggerProxy（该 SDK 在可用的软件仓库中没有发布），
 * 只含本应用用到的部分，与应用源码一起编译。
 */
package com.baidu.tts.chainofresponsibility.logger;

/**
 * 描述：SDK 日志开关
 */
public class LoggerProxy {

    private static boolean printable;

    /**
     * 是否把 SDK 日志打印到 logcat
     */
    public static void printable(boolean isPrintable) {
        printable = isPrintable;
    }
}
