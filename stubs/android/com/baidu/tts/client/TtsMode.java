/*
 * 替身：本文件代替百度语音合成 SDK 中的 TtsMode（该 SDK 在可用的软件仓库中没有发布），
 * 只含本应用用到的部分，与应用源码一起编译。
 */
package com.baidu.tts.client;

/**
 * 描述：合成引擎模式，在线或离在线混合
 */
public enum TtsMode {
    ONLINE,
    MIX
}
