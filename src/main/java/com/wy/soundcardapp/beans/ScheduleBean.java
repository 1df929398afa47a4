/*
 * Models one timed playback task that the task list and the sent and unsent lists all share, so
 * each list fills only the fields it uses. A task names one or more songs through comma-separated
 * Strings for names, ids, sizes and addresses. Start time and weekdays set when it runs, and the
 * status Strings record whether it has been sent.
 */
package com.wy.soundcardapp.beans;

import java.io.Serializable;

/**
 * 描述：定时任务（定时任务列表与已发送、未发送列表共用）
 */
public class ScheduleBean implements Serializable {

    /**
     * 定时任务列表中的任务id
     */
    private Long scheduleId;
    /**
     * 已发送、未发送列表中的定时id
     */
    private Long id;
    /**
     * 定时名称
     */
    private String scheduleName;
    /**
     * 音乐名称，多首以 "," 分隔
     */
    private String mp3Name;
    /**
     * 运行状态："0" 未发送，"1" 已发送
     */
    private String runStatus;
    /**
     * 执行时间表达式（定时任务列表中显示）
     */
    private String cronInfo;
    /**
     * 音乐id，多首以 "," 分隔
     */
    private String mp3Id;
    /**
     * 开始时间 "HH:mm"
     */
    private String startTime;
    /**
     * 星期：七位，周一到周日，"1" 为执行，例如 "1111100"
     */
    private String weeks;
    /**
     * 用户id
     */
    private String userId;
    /**
     * 文件大小（字节），多首以 "," 分隔
     */
    private String fileSize;
    /**
     * 音乐地址，多首以 "," 分隔
     */
    private String musicUrl;
    /**
     * 状态："0" 未发送，"1" 已发送
     */
    private String status;

    /**
     * Both ids are boxed Long. Whichever one a list does not fill stays null, and unboxing it into
     * a long throws NullPointerException.
     */
    public Long getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(Long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public String getMp3Name() {
        return mp3Name;
    }

    public void setMp3Name(String mp3Name) {
        this.mp3Name = mp3Name;
    }

    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
    }

    public String getCronInfo() {
        return cronInfo;
    }

    public void setCronInfo(String cronInfo) {
        this.cronInfo = cronInfo;
    }

    public String getMp3Id() {
        return mp3Id;
    }

    public void setMp3Id(String mp3Id) {
        this.mp3Id = mp3Id;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * Character i stands for weekday i+1, with Monday as 1. So "1111100" runs Monday to Friday,
     * and charAt(6) == '1' means Sunday is on.
     */
    public String getWeeks() {
        return weeks;
    }

    public void setWeeks(String weeks) {
        this.weeks = weeks;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Split this field and the other multi-song fields on "," one by one. "a,b" yields two
     * entries, while an empty String still yields one empty entry from String.split.
     */
    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
