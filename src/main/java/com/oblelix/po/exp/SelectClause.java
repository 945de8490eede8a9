/*
 * Builds the Select list from raw strings and column expressions, optionally with Distinct.
 */
package com.oblelix.po.exp;

import java.util.LinkedList;
import java.util.List;

public class SelectClause implements SqlExpInf {
	
	private List items = new LinkedList();
	private boolean enableDistinct = false;
	
	public SelectClause(){
		
		}
	public SelectClause add(SelectExp item){
		items.add(item);
		return this;
	}
	public SelectClause add(String sql){
		items.add(sql);
		return this;
	}
	
	public SelectClause setDistinct(boolean enable){
		this.enableDistinct = enable;
		return this;
	}
	public String genSql() {
		
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("Select ");
		// With no items the list is "*" and Distinct is dropped, since Distinct is only written in
		// the else branch.
		if (items.size() == 0) {
			sbuf.append("* ");
		} else {
			String itm = null;
			if( enableDistinct )
				sbuf.append("Distinct ");
			for (int i = 0; i < items.size(); i++) {
				// Raw strings go in as they are; expression items that return null are left out.
				if( items.get(i) instanceof String )
					sbuf.append(items.get(i)+",");
				else{
					itm = ((SelectExp) items.get(i)).genSql();
					if(itm!=null)
						sbuf.append(itm + ",");
				}
			}
			// Turns the last comma into a space, e.g. "Select par_name As Name,PQR_no ".
			sbuf.setCharAt(sbuf.length() - 1, ' ');
		}
		return sbuf.toString();
	}

	public LinkedList getParams() {
		return null;
	}
	

}
