/*
 * Immutable bundle of credentials, synthesis mode, extra parameters and listener that
 * AutoCheck.check reads; every field is final and set once in the constructor.
 */
package com.wy.soundcardapp.baidutts;

import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;

import java.util.Map;

/**
 * 描述：合成引擎的初始化参数
 */
public class InitTtsConfig {

    private final String appId;
    private final String appKey;
    private final String secretKey;
    private final TtsMode ttsMode;
    /**
     * 初始化参数，离线模式时含模型文件路径
     */
    private final Map<String, String> params;
    private final SpeechSynthesizerListener listener;

    public InitTtsConfig(String appId, String appKey, String secretKey, TtsMode ttsMode,
                         Map<String, String> params, SpeechSynthesizerListener listener) {
        this.appId = appId;
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.ttsMode = ttsMode;
        // The map is stored as given, so later changes by the caller show through getParams; in
        // MIX mode AutoCheck reads the model file paths from it.
        this.params = params;
        this.listener = listener;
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

    public TtsMode getTtsMode() {
        return ttsMode;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
