package com.oblelix.po.exp;

import java.util.LinkedList;

public class WhereClause implements SqlExpInf{
	private LinkedList items = new LinkedList();
	private LinkedList params = new LinkedList();
	
	public WhereClause add(WhereExp exp){
		items.addLast(exp);
		
		return this;
	}
	
	public WhereClause add(String exp){
		items.addLast(exp);
		
		return this;
	}
	
	/**
	 * Returns "" when nothing was added; otherwise every item is appended after "Where 1=1" with
	 * a leading "And", so the first condition needs no special case.
	 */
	public String genSql(){
		if(items.size()==0)
			return "";
		
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("Where 1=1 ");
		String tmp=null;
		
		for (int i=0;i<items.size();i++){
			if(items.get(i) instanceof String){
				sbuf.append("And "+items.get(i)+" ");
				continue;
			}
			// A WhereExp that yields null SQL is dropped, and its params are skipped too, so
			// placeholders and params stay aligned.
			tmp = ((WhereExp)items.get(i)).genSql();
			
			if (tmp != null){
				sbuf.append("And "+tmp+" ");
				params.addAll(((WhereExp)items.get(i)).getParams());
			}	
		}
		
		return sbuf.toString();
	}

	public LinkedList getParams() {
		return params;
	}
}
