/*
 * Describes one audio file of the music library or of alarm music: its ids, name, address, size,
 * play length and a few flags. All values are Strings with getters and setters only, so the caller
 * must parse sizes and lengths before any arithmetic. It is Serializable for passing between
 * components.
 */
package com.wy.soundcardapp.beans;

import java.io.Serializable;

/**
 * 音频文件（音乐库、报警音乐）
 */
public class Mp3FileBean implements Serializable {
    private String id;
    private String src_name;
    private String src_address;
    private String src_size;
    private String play_timelength;
    /**
     * isDel, isSysMusic and selectNum are flags or counts stored as text. None has a default, so
     * each stays null until server data or a caller sets it.
     */
    private String isDel;
    private String isSysMusic;
    private String mpId;
    private String selectNum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSrc_name() {
        return src_name;
    }

    public void setSrc_name(String src_name) {
        this.src_name = src_name;
    }

    public String getSrc_address() {
        return src_address;
    }

    public void setSrc_address(String src_address) {
        this.src_address = src_address;
    }

    public String getSrc_size() {
        return src_size;
    }

    public void setSrc_size(String src_size) {
        this.src_size = src_size;
    }

    public String getPlay_timelength() {
        return play_timelength;
    }

    public void setPlay_timelength(String play_timelength) {
        this.play_timelength = play_timelength;
    }

    public String getIsDel() {
        return isDel;
    }

    public void setIsDel(String isDel) {
        this.isDel = isDel;
    }

    public String getIsSysMusic() {
        return isSysMusic;
    }

    public void setIsSysMusic(String isSysMusic) {
        this.isSysMusic = isSysMusic;
    }

    public String getMpId() {
        return mpId;
    }

    public void setMpId(String mpId) {
        this.mpId = mpId;
    }

    public String getSelectNum() {
        return selectNum;
    }

    public void setSelectNum(String selectNum) {
        this.selectNum = selectNum;
    }
}
