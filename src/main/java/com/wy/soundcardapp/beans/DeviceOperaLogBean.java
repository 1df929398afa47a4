/*
 * Carries one device operation log entry between the network layer and the screens. Every field is
 * a String, including the time and the type code, so nothing is parsed or validated here. It
 * implements Serializable, so an entry can travel inside an Intent or Bundle.
 */
package com.wy.soundcardapp.beans;

import java.io.Serializable;

/**
 * 设备操作日志
 */
public class DeviceOperaLogBean implements Serializable {
    /**
     * 日志id
     */
    private String id;
    /**
     * 设备ID（十进制 device_uid）
     */
    private String device_id;
    /**
     * 执行时间
     */
    private String log_time;
    /**
     * 日志类型："1" 播放音乐，"2" 实时喊话，"3" 录音，"4" 文字转语音，"5" 定时任务
     */
    private String log_type;
    /**
     * 操作内容
     */
    private String log_txt;
    /**
     * 音频地址（类型 1 为 "编号;地址,..."）
     */
    private String audio_url;

    public void setId(String id) {
        this.id = id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getLog_time() {
        return log_time;
    }

    public void setLog_time(String log_time) {
        this.log_time = log_time;
    }

    /**
     * The type is compared as text, so "1" and 1 are different, and an unset type is null.
     */
    public String getLog_type() {
        return log_type;
    }

    public void setLog_type(String log_type) {
        this.log_type = log_type;
    }

    public String getLog_txt() {
        return log_txt;
    }

    public void setLog_txt(String log_txt) {
        this.log_txt = log_txt;
    }

    public String getAudio_url() {
        return audio_url;
    }

    public void setAudio_url(String audio_url) {
        this.audio_url = audio_url;
    }
}
