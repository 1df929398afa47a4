/*
 * Holds one song of a device play list as seven String fields with plain getters and setters.
 * Nothing is computed or checked here, and it is Serializable for passing between components.
 */
package com.wy.soundcardapp.beans;

import java.io.Serializable;

/**
 * 播放列表中的一首歌
 */
public class DevicePlayListBean implements Serializable {
    private String mp3Id;
    private String mp3Name;
    private String mp3Url;
    private String mp3Size;
    private String mp3TimeLen;
    /**
     * Play status and the checked flag are Strings, not booleans. With no initial values they stay
     * null until set, so compare them with equals called on a non-null literal.
     */
    private String mp3PlayStatus;
    private String mp3IsCheck;

    public String getMp3Id() {
        return mp3Id;
    }

    public void setMp3Id(String mp3Id) {
        this.mp3Id = mp3Id;
    }

    public String getMp3Name() {
        return mp3Name;
    }

    public void setMp3Name(String mp3Name) {
        this.mp3Name = mp3Name;
    }

    public String getMp3Url() {
        return mp3Url;
    }

    public void setMp3Url(String mp3Url) {
        this.mp3Url = mp3Url;
    }

    public String getMp3Size() {
        return mp3Size;
    }

    public void setMp3Size(String mp3Size) {
        this.mp3Size = mp3Size;
    }

    public String getMp3TimeLen() {
        return mp3TimeLen;
    }

    public void setMp3TimeLen(String mp3TimeLen) {
        this.mp3TimeLen = mp3TimeLen;
    }

    public String getMp3PlayStatus() {
        return mp3PlayStatus;
    }

    public void setMp3PlayStatus(String mp3PlayStatus) {
        this.mp3PlayStatus = mp3PlayStatus;
    }

    public String getMp3IsCheck() {
        return mp3IsCheck;
    }

    public void setMp3IsCheck(String mp3IsCheck) {
        this.mp3IsCheck = mp3IsCheck;
    }
}
