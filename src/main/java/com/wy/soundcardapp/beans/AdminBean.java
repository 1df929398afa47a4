/*
 * Plain holder for an administrator's user id, real name, device count and user name, all kept as
 * strings with matching getters and setters and no checks.
 */
package com.wy.soundcardapp.beans;

/**
 * 描述：管理员信息
 */
public class AdminBean {

    /**
     * 管理员用户id
     */
    private String userid;
    /**
     * 真实姓名
     */
    private String realname;
    /**
     * 终端数量
     */
    private String devicecount;
    /**
     * 用户名（手机号）
     */
    private String username;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    /**
     * The device count is text, so a caller that needs a number has to parse it.
     */
    public String getDevicecount() {
        return devicecount;
    }

    public void setDevicecount(String devicecount) {
        this.devicecount = devicecount;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
