/*
 * Gathers table and join expressions in insertion order and renders them as one comma-separated
 * From clause.
 */
package com.oblelix.po.exp;

import java.util.ArrayList;
import java.util.LinkedList;

public class FromClause implements SqlExpInf{

	
	private ArrayList li = new ArrayList();
	public FromClause add(FromExp fe){
		li.add(fe);
		return this;
	}
	public FromClause add(JoinExp join){
		li.add(join);
		return this;
	}
	public String genSql() {
		
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("From ");
		for( int i=0;i<li.size();i++){
			// "From a,b," ends with its last comma turned into a space; an empty list yields just
			// "From ".
			sbuf.append(((SqlExpInf)li.get(i)).genSql()+",");
			
		}
		if( sbuf.length()>0)
			sbuf.setCharAt(sbuf.length()-1,' ');
		return sbuf.toString();
	}
	public LinkedList getParams() {
		return null;
	}


}
