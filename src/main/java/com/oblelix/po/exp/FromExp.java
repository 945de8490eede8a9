/*
 * Holds a table name, optionally followed by a space and an alias, as the text of one From entry.
 */
package com.oblelix.po.exp;

import java.util.LinkedList;

public class FromExp implements  SqlExpInf{
	
	private String str;
	public FromExp(String tabName){
		str = tabName;
	}
	public FromExp(String tabName,String alias){
		str = tabName + " "+alias;
	}

	public String genSql() {
		
		return str;
	
	}
	public LinkedList getParams() {
		return null;
	}

}
