package com.oblelix.framework.acl;

import java.sql.Connection;
import java.util.Map;

/**
 * Strategy behind AccessControlManage: supplies roles, resources and the anonymous and system
 * users, and decides whether a user is checked at all.
 */
public interface ACLPolicy {

	/**
	* 初始化时调用
	* 
	* @param prop
	*/
	public void init(Map prop);

	/**
	* 根据用户获得其拥有的所有角色
	* @param conn
	* @param usrUid
	*/
	public abstract AclRole[] getRolesByUserUid(Connection conn,Object usrUid);

	/**
	* 根据role获得其拥有的所有Resource
	* @param conn
	* @param roleId
	*/
	public abstract AclResource[] getResourcesByRoleUid(Connection conn, Object roleId);

	/**
	* 获得匿名用户
	* @param conn
	*/
	public abstract AclUser getAnonymousUser(Connection conn);

	/**
	 * 获得系统自身用户
	 * @param conn
	 */
	public abstract AclUser getSystemUser(Connection conn);

	/**
	 * 是否需要进行权限控制，比如系统自身调用、Ejb internal调用，不需要
	 * 
	 * @param usr
	 *            AclUser
	 * @return true 需要进行权限控制 false 不需要控制
	 */
	public abstract boolean needAccessControl(AclUser usr);
}
