/*
 * One sort key: a column name and a direction word, usually DESC or ASC.
 */
package com.oblelix.po.exp;

import java.util.LinkedList;

public class OrderExp implements SqlExpInf {

	public static final String ORD_DESC = "DESC";
	public static final String ORD_ASC = "ASC";
	private String ordType = null;
	private String colName = null;

	public OrderExp(String columnName, String orderType) {
		this.colName = columnName;
		this.ordType = orderType;

	}

	/**
	 * Returns null for a blank or null column, which OrderClause skips; the direction is appended
	 * unchecked.
	 */
	public String genSql() {
		if (colName != null && colName.trim().length() > 0)
			return colName + " " + ordType;
		else
			return null;
	}

	public LinkedList getParams() {
		return null;
	}
}
