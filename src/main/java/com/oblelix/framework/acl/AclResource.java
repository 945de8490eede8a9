/*
 * Serializable holder for a resource's UID, name and description; AccessControlManage keeps only
 * the UIDs, compared with equals, in its per-role sets.
 */
package com.oblelix.framework.acl;

public class AclResource implements java.io.Serializable {
	private Object UID;
	private String name;
	private String desc;

	public AclResource() {

	}

	/**
	 * The UID may be any object, but its type must match the resUID values passed to checkAccess
	 * for a match to occur.
	 */
	public AclResource(Object uid, String name, String desc) {
		this.UID = uid;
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

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setName(String name) {
		this.name = name;
	}
	public void setUID(Object uid) {
		this.UID = uid;
	}

	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("AclResource:" + "{UID=" + UID + ";");
		sbuf.append("Name=" + name + ";");
		sbuf.append("Desc=" + desc + "}");
		return sbuf.toString();
	}

};
