/*
 * Serializable holder for a role's UID, name, description and a list of resource UIDs;
 * AccessControlManage collects role UIDs and asks the policy for resources by role UID rather than
 * reading this list.
 */
package com.oblelix.framework.acl;

import java.util.List;

public class AclRole implements java.io.Serializable  {
	private Object UID;
	private String name;
	private String desc;
	private List resUids;

	public AclRole() {

	}

	public AclRole(Object UID, String name, String desc) {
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

	public String getDesc() {
		return desc;
	}

	public List getResourceUids() {
		return resUids;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The list is kept as passed, not copied, so later changes to it show through getResourceUids.
	 */
	public void setResourceUids(List ids) {
		this.resUids = ids;
	}

	public void setUID(Object UID) {
		this.UID = UID;
	}

	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("AclRole:" + "{UID=" + UID + ";");
		sbuf.append("Name" + name + ";");
		sbuf.append("Desc=" + desc + "}");
		return sbuf.toString();
	}
};
