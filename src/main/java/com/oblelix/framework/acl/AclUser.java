/*
 * Serializable holder for a user's UID, name, description and role UIDs; AccessControlManage keys
 * its role cache on getUID().toString() and finds roles through the policy, not through roleids.
 */
package com.oblelix.framework.acl;

public class AclUser implements java.io.Serializable  {

	private Object UID;
	private String name;
	private String desc;
	private Object[] roleids;

	public AclUser() {
	};

	/**
	 * Only this constructor sets desc, which has no getter or setter.
	 */
	public AclUser(String UID, String name, String desc) {
		this.UID = UID;
		this.name = name;
		this.desc = desc;
	}

	public Object getUID() {
		return UID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUID(Object uid) {
		this.UID = uid;
	}

	public Object[] getRoleUids() {
		return roleids;
	}

	public void setRoleUids(Object[] roleIds) {
		this.roleids = roleIds;
	}

	public String toString(){
		StringBuffer sbuf =new StringBuffer();
		sbuf.append("AclUser:"+"{UID="+UID+";");
		sbuf.append("Name="+name+";");
		sbuf.append("Desc="+desc+"}");
		return sbuf.toString();
	}
};
