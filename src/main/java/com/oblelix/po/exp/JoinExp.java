/*
 * Renders a two-table join with its ON condition for use as a From entry.
 */
package com.oblelix.po.exp;

import java.util.LinkedList;

public class JoinExp implements  SqlExpInf{
	
	public static final String TYPE_LEFT = "LEFT JOIN";
	public static final String TYPE_RIGHT = "RIGHT JOIN";
	private String type;
	private String tab1,tab2;
	private String condition;
	public JoinExp(String type,String tabName1,String tabName2,String condition){
		this.type = type;
		tab1 = tabName1;
		tab2 = tabName2;
		this.condition = condition;
	}

	public String genSql() {
		// LeftJoin("a","b","a.id=b.id") gives "a LEFT JOIN b ON (a.id=b.id)"; the condition is
		// inserted as raw text.
		return tab1 +" "+ type + " " +tab2 +" ON (" + condition+")";
	
	}
	public LinkedList getParams() {
		return null;
	}

}
