/*
 * Shared settings for user login control: implementation class names loaded by reflection, the two
 * kick policies, the params key for ignored actions and the session timeout.
 */
package com.oblelix.framework.acl;

/**
 * 常量
 * 全大写，多个单词用下划线隔开
 *
 */
public class Constant { 
	public static final String ULC_NONE="com.oblelix.framework.acl.impl.ULCNoControl";
	public static final String ULC_MEMCACHE="com.oblelix.framework.acl.impl.ULCMemoryImpl";
	public static final String ULC_DBCACHE="com.oblelix.framework.acl.impl.ULCDatabaseImpl";
	
	public static final String ULC_POLICY_KICKOUT_LAST="KICK_LAST";
    public static final String ULC_POLICY_KICKOUT_FIRST="KICK_FIRST";
    public static final String ULC_IGNORE="ignoreAction";
    
    /**
     * In minutes and not final: ULCService.initialize overwrites it, and UserLoginControl.init
     * reads it as the timer period.
     */
    public static int ULC_SESSION_TIMEOUT=30;
}
