/*
 * Turns login control off: add() and check() accept every user and session, while fresh() and
 * remove() do nothing, so no state is kept. check() still logs each call at debug level.
 */
package com.oblelix.framework.acl.impl;

import com.oblelix.framework.acl.UserLoginControl;

/**
 * 不作登录控制
 */
public class ULCNoControl extends UserLoginControl {

    
    @Override
    public boolean add(String appId, String usrId, String sessionId) {
        return true;
    }

    @Override
    public boolean check(String appId, String usrId, String sessionId) {
        log.debug("ULC check success : userId=" + usrId + "; sessionId=" + sessionId);
        return true;
    }

    @Override
    public void fresh() {

    }

    @Override
    public void remove(String appId, String usrId, String sessionId) {

    }
}
