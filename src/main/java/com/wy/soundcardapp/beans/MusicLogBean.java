/*
 * Holds one entry of a user's song request log: id, song name, operation time and song address,
 * all as Strings. The class only stores and returns them and never parses the time. It is
 * Serializable for passing between components.
 */
package com.wy.soundcardapp.beans;

import java.io.Serializable;

/**
 * 用户点歌日志
 */
public class MusicLogBean implements Serializable {
    /**
     * 日志id
     */
    private String id;
    /**
     * 歌曲名称
     */
    private String mp3Name;
    /**
     * 操作时间
     */
    private String operaTime;
    /**
     * 歌曲地址
     */
    private String mp3Url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMp3Name() {
        return mp3Name;
    }

    public void setMp3Name(String mp3Name) {
        this.mp3Name = mp3Name;
    }

    public String getOperaTime() {
        return operaTime;
    }

    public void setOperaTime(String operaTime) {
        this.operaTime = operaTime;
    }

    public String getMp3Url() {
        return mp3Url;
    }

    public void setMp3Url(String mp3Url) {
        this.mp3Url = mp3Url;
    }
}
