/*
 * Builds one SQL condition with "?" placeholders from an operator string and two operands, and
 * collects the values to bind in params as genSql runs. genSql picks a path by operator: AND/OR
 * combine two sub-expressions, IN takes a collection or a SelectStatement, the null tests use only
 * exp1, and every other operator becomes a binary comparison. A null result tells the caller to
 * drop the condition.
 */
package com.oblelix.po.exp;

import java.util.Collection;
import java.util.LinkedList;

public class WhereExp implements SqlExpInf{
	public static final String OPT_EQ = "=";
	public static final String OPT_NEQ = "<>";
	public static final String OPT_BIG = ">";
	public static final String OPT_BE = ">=";
	public static final String OPT_LOW = "<";
	public static final String OPT_LE = "<=";
	public static final String OPT_LIKE = "Like";
	public static final String OPT_ISNULL = "IS NULL";
	public static final String OPT_NOTNULL = "IS NOT NULL";
	public static final String OPT_IN = "IN";
	
	public static final String LOGIC_AND = "AND";
	public static final String LOGIC_OR = "OR";
	
	private String optType=null;
	private Object exp1;
	private Object exp2;
	private LinkedList params = new LinkedList();
	
	public WhereExp(String optType,Object exp1,Object exp2){
		this.optType = optType;
		this.exp1 = exp1;
		this.exp2 = exp2;
	}
	
	/**
	 * Operators are matched by exact, case-sensitive equality, so "and" is not a logic operator
	 * and takes the binary comparison path.
	 */
	public String genSql(){
		if(LOGIC_AND.equals(this.optType)||LOGIC_OR.equals(this.optType))
			return genLogicExp();
		if (OPT_IN.equals(optType))
			return genInExp();
		// Null tests bind no value and never return null; for example ("IS NULL","age",x) yields
		// "age IS NULL" and x is ignored.
		if(OPT_ISNULL.equals(optType)||OPT_NOTNULL.equals(optType))
			return exp1 + " " + optType;
		
		return genOpertionExp();
	}
	
	private String genOpertionExp(){
		// A null right operand removes the condition; for example ("=","name",null) returns null
		// rather than "name = null".
		if(exp2 == null)
			return null;
		params.addLast(exp2);
		return exp1 + " " + optType + " ?";
	}
	
	private String genInExp(){
		if(exp2==null)
			return null;
		
		if(exp2 instanceof Collection){
			if(((Collection)exp2).size()==0)
				return null;
			
			// The whole collection goes into params as one entry, while one "?" is emitted per
			// element; a size of 3 yields "id IN (?,?,?)".
			params.addLast(exp2);
			StringBuffer sbuf = new StringBuffer();
			sbuf.append(exp1+" "+OPT_IN+" (");
			for(int i=0;i<((Collection)exp2).size();i++)
				sbuf.append("?,");
			// Replaces the trailing comma left by the loop with the closing parenthesis.
			sbuf.setCharAt(sbuf.length()-1,')');
			
			return sbuf.toString();
		}else if(exp2 instanceof SelectStatement){
			String tmp = ((SelectStatement)exp2).genSql();
			if(tmp==null||tmp.trim().length()<=0)
				return null;
			params.addAll(((SelectStatement)exp2).getParams());
			return exp1+" "+OPT_IN+" ("+tmp+")";
		}
		
		// Any other type of exp2 yields null, so the condition is dropped.
		return null;
	}

	private String genLogicExp(){
		String ws1 = null;
		String ws2 = null;
		if(exp1 instanceof WhereExp)
			ws1 =((WhereExp)exp1).genSql();
		else
			ws1 = exp1.toString();
		if(exp2 instanceof WhereExp)
			ws2 =((WhereExp)exp2).genSql();
		else
			ws2 = exp2.toString();
		
		// When one side yields null SQL, only the other side is returned, without parentheses or
		// the operator. A plain string side has no params.
		if(ws1!=null&&ws2!=null){
			// Child params are copied only after both sides' SQL is known, so their order follows
			// the left-to-right order of the placeholders.
			if(exp1 instanceof WhereExp) params.addAll(((WhereExp)exp1).getParams());
			if(exp2 instanceof WhereExp) params.addAll(((WhereExp)exp2).getParams());
			return "("+ws1+" "+optType+" "+ws2+")";
		}else if(ws1==null){
			if(exp2 instanceof WhereExp) params.addAll(((WhereExp)exp2).getParams());
			return ws2;
		}else if(ws2==null){
			if(exp1 instanceof WhereExp) params.addAll(((WhereExp)exp1).getParams());
			return ws1;
		}else{
			return null;
		}
			
	}

	public LinkedList getParams(){
		return params;
	}
}
