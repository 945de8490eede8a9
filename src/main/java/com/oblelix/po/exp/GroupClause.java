package com.oblelix.po.exp;

import java.util.LinkedList;

public class GroupClause implements SqlExpInf {

	
	public GroupClause(){
	}
	private LinkedList list = new LinkedList();
	public GroupClause add(String sql){
		list.addLast(sql);
		return this;
	}
	
	/**
	 * Returns "" when empty, as OrderClause does, so an empty clause adds nothing to the statement.
	 */
	public String genSql() {
		StringBuffer sbuf = new StringBuffer();
		if (list.size() == 0)
			return "";
		sbuf.append("Group by ");
		for (int i = 0; i < list.size(); i++) {
			sbuf.append(list.get(i) + ",");
		}
		sbuf.setCharAt(sbuf.length() - 1, ' ');
		return sbuf.toString();
	
	}

	public LinkedList getParams() {
		return null;
	}

}
