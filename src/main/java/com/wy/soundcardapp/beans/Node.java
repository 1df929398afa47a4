/*
 * Represents one node of the grouping tree. A node is built in a single constructor call and never
 * changes afterwards, because the class has no setters. A child points to its parent through
 * parentId, and "-1" marks a top-level node. The type field separates user or tenant nodes ("0")
 * from device nodes ("1").
 */
package com.wy.soundcardapp.beans;

/**
 * 描述：分组树的节点（用户、下级租户或设备），子节点的 parentId 等于父节点的 curId
 */
public class Node {

    /**
     * 节点类型："0" 用户或租户，"1" 设备
     */
    private String type;
    /**
     * 父节点id，顶层为 "-1"
     */
    private String parentId;
    /**
     * 本节点id（用户id，设备为设备ID）
     */
    private String curId;
    /**
     * 租户编码（设备为设备ID）
     */
    private String tenantId;
    /**
     * 显示名称（租户名称或设备名称）
     */
    private String name;
    /**
     * 所属用户id
     */
    private String userId;
    /**
     * 登录名
     */
    private String loginName;
    /**
     * 区域名称
     */
    private String areaName;
    /**
     * 服务器ip（用户、租户节点为 ""）
     */
    private String serverIp;
    /**
     * 服务器端口（用户、租户节点为 ""）
     */
    private String serverPort;

    /**
     * All ten parameters are Strings, so swapping two of them still compiles. Keep the arguments
     * in the same order as the parameter list.
     */
    public Node(String type, String parentId, String curId, String tenantId, String name, String userId,
                String loginName, String areaName, String serverIp, String serverPort) {
        this.type = type;
        this.parentId = parentId;
        this.curId = curId;
        this.tenantId = tenantId;
        this.name = name;
        this.userId = userId;
        this.loginName = loginName;
        this.areaName = areaName;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
    }

    public String getType() {
        return type;
    }

    public String getParentId() {
        return parentId;
    }

    public String getCurId() {
        return curId;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getServerIp() {
        return serverIp;
    }
}
