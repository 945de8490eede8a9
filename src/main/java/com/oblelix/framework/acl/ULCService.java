/*
 * Service wrapper that configures UserLoginControl from an init map and builds its shared
 * instance. initialize turns the ulcImpl and policy strings into Constant values and sets the
 * timeout and params. Only then does it call createInstance, because the instance is built once
 * and reads these settings when it is built. getULCImpl returns the instance; if initialize has
 * not run, it creates one with whatever settings are current.
 */
package com.oblelix.framework.acl;

import com.oblelix.framework.Service;
import com.oblelix.framework.exceptions.FrameException;

import java.util.Map;

/**
 * <p>
 * Title: 用户登录会话管理
 * </p>
 * <p>
 * Description:两种工作状态 ,KICK_FIRST：新登录的用户将踢掉已经登录的用户 ，KICK_LAST：新登录的用户被拒绝
 * </p>
 * 
 */
public class ULCService implements Service {

    private static UserLoginControl ulc = null;
    private String name;// ULC服务名称

    /**
     * 初始化
     */
    public void initialize(Map map) throws FrameException {
        // Matching ignores case; a missing or unknown value, for both ulcImpl and policy, throws
        // FrameException.
        String ulcTypeImpl = (String) map.get("ulcImpl");
        if ("none".equalsIgnoreCase(ulcTypeImpl)) {
            UserLoginControl.setDefImpl(Constant.ULC_NONE);
        } else if ("memCacheImpl".equalsIgnoreCase(ulcTypeImpl)) {
            UserLoginControl.setDefImpl(Constant.ULC_MEMCACHE);
        } else if ("dbCacheImpl".equalsIgnoreCase(ulcTypeImpl)) {
            UserLoginControl.setDefImpl(Constant.ULC_DBCACHE);
        } else {
            throw new FrameException("EC-FRM-0001", "用户登录控制服务初始化参数错误!", null);
        }

        String policyType = (String) map.get("policy");
        if ("kickFirst".equalsIgnoreCase(policyType)) {
            UserLoginControl.setDefPolicy(Constant.ULC_POLICY_KICKOUT_FIRST);
        } else if ("kickLast".equalsIgnoreCase(policyType)) {
            UserLoginControl.setDefPolicy(Constant.ULC_POLICY_KICKOUT_LAST);
        } else {
            throw new FrameException("EC-FRM-0001", "用户登录控制服务初始化参数错误!", null);
        }

        // A missing or non-numeric sessionTimeOut makes parseInt throw NumberFormatException; zero
        // or a negative value falls back to 30 minutes.
        int sesTimeOut = Integer.parseInt((String) map.get("sessionTimeOut"));
        if (sesTimeOut <= 0) {
            Constant.ULC_SESSION_TIMEOUT = 30;
        } else {
            Constant.ULC_SESSION_TIMEOUT = sesTimeOut;
        }
        UserLoginControl.setParams(map);
        this.ulc = UserLoginControl.createInstance();
    }

    public void destroyService() throws FrameException {
        // createInstance builds an instance if none exists yet, and then that instance's timer is
        // cancelled.
        UserLoginControl ulc = UserLoginControl.createInstance();
        ulc.destroy();
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public static UserLoginControl getULCImpl() {
        if (ulc == null) {
            ulc = UserLoginControl.createInstance();
        }
        return ulc;
    }

}
