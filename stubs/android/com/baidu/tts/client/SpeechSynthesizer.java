/*
 * 替身：本文件代替百度语音合成 SDK 中的 SpeechSynthesizer（该 SDK 在可用的软件仓库中没有发布），
 * 只含本应用用到的部分，与应用源码一起编译。
 * 替身不做真正的合成（没有可用的合成引擎，应用的 appId、appKey、secretKey 也未填写）：
 * 参数照常保存；initTts 在未设置 appId 时返回错误码；synthesize 依次回调 onSynthesizeStart
 * 与 onError（说明没有合成引擎），不产生音频数据。
 */
package com.baidu.tts.client;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述：语音合成器（单例）
 */
public class SpeechSynthesizer {

    public static final String PARAM_SPEAKER = "spid";
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_DEFAULT = "DEFAULT";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";

    /**
     * 错误码：没有可用的合成引擎（未授权或未初始化）
     */
    public static final int ERROR_NO_ENGINE = -1;

    private static SpeechSynthesizer instance;

    private Context context;
    private SpeechSynthesizerListener listener;
    private String appId = "";
    private final Map<String, String> params = new HashMap<>();
    private int utteranceCount;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public int setAppId(String appId) {
        this.appId = appId == null ? "" : appId;
        return 0;
    }

    public int setApiKey(String apiKey, String secretKey) {
        return 0;
    }

    public int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    /**
     * 初始化引擎
     * @return 0 成功；未设置 appId 时返回 ERROR_NO_ENGINE
     */
    public int initTts(TtsMode ttsMode) {
        return appId.isEmpty() ? ERROR_NO_ENGINE : 0;
    }

    /**
     * 合成文字：替身没有合成引擎，回调开始与出错
     */
    public int synthesize(String text) {
        String utteranceId = String.valueOf(utteranceCount++);
        if (listener != null) {
            listener.onSynthesizeStart(utteranceId);
            listener.onError(utteranceId, new SpeechError(ERROR_NO_ENGINE, "没有可用的合成引擎"));
        }
        return 0;
    }

    public int stop() {
        return 0;
    }

    public int release() {
        listener = null;
        return 0;
    }
}
