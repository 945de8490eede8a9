package com.oblelix.framework.acl.impl;

import java.util.Date;

/**
 * One user's login record kept by ULCMemoryImpl.
 */
public class UsrLoginInfo {

    /**
     * appId, userId and sessionId are kept as given, with no checks.
     */
    private String appId;

    private String userId;

    private String sessionId;

    private Date loginTime;

    private Date lastAccessTime;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    /**
     * The Date object is kept as given, not copied, so changing it later changes this record too.
     * The same holds for lastAccessTime.
     */
    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public Date getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(Date lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }
}
