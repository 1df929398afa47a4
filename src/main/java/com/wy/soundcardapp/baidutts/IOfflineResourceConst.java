package com.wy.soundcardapp.baidutts;

import com.baidu.tts.client.TtsMode;

/**
 * 描述：语音合成的默认模式与离线资源文件名
 */
public interface IOfflineResourceConst {

    /**
     * 默认模式：离在线混合（需要离线资源文件）
     */
    TtsMode DEFAULT_SDK_TTS_MODE = TtsMode.MIX;

    /**
     * 文本模型文件
     */
    String TEXT_MODEL = "bd_etts_text.dat";

    /**
     * 男声声学模型文件
     */
    String VOICE_MALE_MODEL = "bd_etts_speech_male.dat";

    /**
     * 序列号参数名（有序列号时设置）
     */
    String PARAM_SN_NAME = "sn";
}
