/*
 * Applies the same one-session-per-user rule as the database version, but keeps it in a HashMap
 * keyed by user id inside this JVM. Each method that reads or changes the map locks it, so those
 * operations never interleave. add() creates an entry, or lets a new session take it over on a
 * matching session, under KICK_FIRST, or under KICK_LAST once the entry is idle past the timeout.
 * check() refreshes lastAccessTime on a match, and fresh() evicts idle entries at once rather than
 * deferring the work.
 */
package com.oblelix.framework.acl.impl;

import com.oblelix.framework.acl.Constant;
import com.oblelix.framework.acl.UserLoginControl;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class ULCMemoryImpl extends UserLoginControl {

    /**
     * Maps each user id to that user's single login. The capacity of 10 only sizes the initial
     * table and does not limit the number of entries.
     */
    private HashMap<String, UsrLoginInfo> usrSesMapping = new HashMap<String, UsrLoginInfo>(10);

    /**
     * Unlike the database version, this does not compare appId; only the stored session id must
     * match. A hit stamps lastAccessTime, which keeps the entry alive against fresh() and
     * KICK_LAST.
     */
    @Override
    public boolean check(String appId, String usrId, String sessionId) {
        synchronized (this.usrSesMapping) {
            UsrLoginInfo info = usrSesMapping.get(usrId);
            if (info == null) {
                return false;
            } else if (info.getSessionId().equals(sessionId)) {
                info.setLastAccessTime(new Date());
                log.debug("ULC check success : userId=" + usrId + "; sessionId=" + sessionId);
                return true;
            } else {
                log.debug("ULC check failed : userId=" + usrId + "; sessionId=" + sessionId);
                return false;
            }
        }
    }

    /**
     * Clears all logins after the parent's shutdown, so a later add() starts from an empty map.
     */
    @Override
    public void destroy() {
        super.destroy();
        synchronized (usrSesMapping) {
            usrSesMapping.clear();
        }
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public boolean add(String appId, String usrId, String sessionId) {
        synchronized (this.usrSesMapping) {
            UsrLoginInfo info = this.usrSesMapping.get(usrId);
            if (info == null) {
                info = new UsrLoginInfo();
                info.setAppId(appId);
                info.setUserId(usrId);
                info.setSessionId(sessionId);
                info.setLoginTime(new Date());
                // Reusing the same Date object makes the login time and last-access time equal
                // when the entry is created.
                info.setLastAccessTime(info.getLoginTime());
                this.usrSesMapping.put(usrId, info);
                log.debug("ULC add user record success : userId=" + usrId + "; sessionId=" + sessionId);
                return true;
            } else {
                if (info.getSessionId().equals(sessionId)) {
                    info.setLastAccessTime(new Date());
                    log.debug("ULC add user record success : userId=" + usrId + "; sessionId=" + sessionId);
                    return true;
                } else {
                    if (getDefPolicy().equals("KICK_FIRST")) {
                        info.setSessionId(sessionId);
                        info.setLoginTime(new Date());
                        info.setLastAccessTime(info.getLoginTime());
                        log.debug("ULC add user record success : userId=" + usrId + "; sessionId=" + sessionId);
                        return true;
                    } else if (getDefPolicy().equals("KICK_LAST") && (new Date().getTime() - info.getLastAccessTime().getTime()) > Constant.ULC_SESSION_TIMEOUT * 60 * 1000) {
                        info.setSessionId(sessionId);
                        info.setLoginTime(new Date());
                        info.setLastAccessTime(info.getLoginTime());
                        log.debug("ULC add user record success : userId=" + usrId + "; sessionId=" + sessionId);
                        return true;
                    } else {
                        log.debug("ULC add user record failed : userId=" + usrId + "; sessionId=" + sessionId);
                        return false;
                    }
                }
            }
        }
    }

    @Override
    public void remove(String appId, String usrId, String sessionId) {
        synchronized (this.usrSesMapping) {
            log.debug("remove user : usrId=" + usrId + "; sessionId=" + sessionId);
            UsrLoginInfo info = this.usrSesMapping.get(usrId);
            // The session must match, so logging out an old session leaves in place a login that a
            // newer session has taken over.
            if (info != null && info.getSessionId().equals(sessionId)) {
                this.usrSesMapping.remove(usrId);
            }
        }
    }

    /**
     * Collects expired keys first and removes them afterwards, because removing from the map while
     * iterating its key set would throw ConcurrentModificationException. Each entry is aged
     * against one timestamp taken before the scan.
     */
    @Override
    public void fresh() {
        synchronized (this.usrSesMapping) {
            LinkedList<Object> kickList = new LinkedList<Object>();
            long dt = System.currentTimeMillis();
            UsrLoginInfo info = null;
            Object key = null;
            Iterator ite = this.usrSesMapping.keySet().iterator();
            while (ite.hasNext()) {
                key = ite.next();
                info = this.usrSesMapping.get(key);
                if (dt - info.getLastAccessTime().getTime() > Constant.ULC_SESSION_TIMEOUT * 60 * 1000) {
                    kickList.addLast(key);
                }
            }
            log.info("UserLoginControl kickout expired records : " + kickList.size());
            // The size check ends the loop before removeFirst would throw on an empty list.
            while (kickList.size() > 0 && (key = kickList.removeFirst()) != null) {
                this.usrSesMapping.remove(key);
            }
        }
    }
}
