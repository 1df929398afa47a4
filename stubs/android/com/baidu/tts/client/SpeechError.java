/*
 * 替身：本文件代替百度语音合成 SDK 中的 SpeechError（该 SDK 在可用的软件仓库中没有发布），
 * 只含本应用用到的部分，与应用源码一起编译。
 */
package com.baidu.tts.client;

/**
 * 描述：合成错误
 */
public class SpeechError {

    /**
     * 错误码
     */
    public int code;
    /**
     * 错误说明
     */
    public String description;

    public SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
