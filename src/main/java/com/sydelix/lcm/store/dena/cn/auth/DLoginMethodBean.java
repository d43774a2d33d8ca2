/*
 * Immutable name and priority pair for one login method sent by the server.
 * LoginMethodPickerDialog sorts these by ascending priority and shows a button only for the names
 * it recognises.
 */
package com.sydelix.lcm.store.dena.cn.auth;

/**
 * 服务器返回的一种登录方式
 */
public class DLoginMethodBean {

    /**
     * 登录方式的名称
     */
    private final String loginName;

    /**
     * 排列顺序，小的在前
     */
    private final int priority;

    public DLoginMethodBean(String loginName, int priority) {
        this.loginName = loginName;
        this.priority = priority;
    }

    public String getLoginName() {
        return loginName;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return "DLoginMethodBean{loginName=" + loginName + ", priority=" + priority + "}";
    }
}
