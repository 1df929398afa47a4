/*
 * 替身：本文件代替百度语音合成 SDK 中的 SpeechSynthesizerListener（该 SDK 在可用的软件仓库中没有发布），
 * 只含本应用用到的部分，与应用源码一起编译。
 */
package com.baidu.tts.client;

/**
 * 描述：合成过程回调
 */
public interface SpeechSynthesizerListener {

    /**
     * 开始合成
     */
    void onSynthesizeStart(String utteranceId);

    /**
     * 合成数据到达
     * @param audioData 音频数据
     * @param progress  已合成的文字数
     */
    void onSynthesizeDataArrived(String utteranceId, byte[] audioData, int progress);

    /**
     * 合成结束
     */
    void onSynthesizeFinish(String utteranceId);

    /**
     * 合成出错
     */
    void onError(String utteranceId, SpeechError error);
}
