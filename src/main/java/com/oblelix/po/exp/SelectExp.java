/*
 * One Select item: a column, or "column As alias" when an alias is given.
 */
package com.oblelix.po.exp;

import java.util.LinkedList;

public class SelectExp implements SqlExpInf {

	private String sql = null;

	public SelectExp(String columnName) {
		this.sql = columnName;
	}

	public SelectExp(String columnName, String aliasName) {
		sql = columnName + " As " + aliasName;
	}

	public String genSql() {
		return this.sql;
	}

	public LinkedList getParams() {
		return null;
	}

}
