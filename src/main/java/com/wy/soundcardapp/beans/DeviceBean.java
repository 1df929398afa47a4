/*
 * Serializable record of one device, held entirely as strings: identifiers, name, status codes,
 * type, server ip, volume, signal level, next play time and SIM card number. Adapters show
 * device_name and sim_ccid, convert device_id to base 32 for display, and map device_id to
 * server_ip for selections. Status and type codes are kept exactly as given, so "1" and "01" are
 * distinct values.
 */
package com.wy.soundcardapp.beans;

import java.io.Serializable;

/**
 * 描述：设备信息
 */
public class DeviceBean implements Serializable {

    /**
     * 设备记录id（删除、分配时使用）
     */
    private String id;
    /**
     * 设备ID（十进制 device_uid）
     */
    private String device_id;
    /**
     * 设备名称
     */
    private String device_name;
    /**
     * 设备状态："1" 在线，"2" 离线
     */
    private String device_status;
    /**
     * 当前执行状态："1" 空闲，"2" 实时喊话，"3" 音乐，"4" 录音，"5" 文字转语音
     */
    private String device_currentstatus;
    /**
     * 设备类型："01"、"02"、"03"
     */
    private String device_type;
    /**
     * 是否停用："0" 未停用
     */
    private String is_stop;
    /**
     * 服务器ip
     */
    private String server_ip;
    /**
     * 设备音量
     */
    private String device_volume;
    /**
     * 信号值（0-31）
     */
    private String signal_value;
    /**
     * 下次播放时间
     */
    private String next_time;
    /**
     * 流量卡号
     */
    private String sim_ccid;

    /**
     * The record id, distinct from device_id.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A decimal string; PayDeviceListAdapter and SelectDeviceListAdapter pass it to
     * NumericConvertUtil.change10To32 for display and use it as the selection key.
     */
    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getDevice_status() {
        return device_status;
    }

    public void setDevice_status(String device_status) {
        this.device_status = device_status;
    }

    public String getDevice_currentstatus() {
        return device_currentstatus;
    }

    public void setDevice_currentstatus(String device_currentstatus) {
        this.device_currentstatus = device_currentstatus;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getIs_stop() {
        return is_stop;
    }

    public void setIs_stop(String is_stop) {
        this.is_stop = is_stop;
    }

    /**
     * SelectDeviceListAdapter pairs this value with device_id in the map it returns for a
     * selection.
     */
    public String getServer_ip() {
        return server_ip;
    }

    public void setServer_ip(String server_ip) {
        this.server_ip = server_ip;
    }

    public String getDevice_volume() {
        return device_volume;
    }

    public void setDevice_volume(String device_volume) {
        this.device_volume = device_volume;
    }

    /**
     * Returned as text; nothing here keeps it within the 0-31 range.
     */
    public String getSignal_value() {
        return signal_value;
    }

    public void setSignal_value(String signal_value) {
        this.signal_value = signal_value;
    }

    public void setNext_time(String next_time) {
        this.next_time = next_time;
    }

    public String getSim_ccid() {
        return sim_ccid;
    }

    public void setSim_ccid(String sim_ccid) {
        this.sim_ccid = sim_ccid;
    }
}
