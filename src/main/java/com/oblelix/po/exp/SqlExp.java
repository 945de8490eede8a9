/*
 * Static factory methods for the expression classes, so a statement can be built in one chained
 * expression without naming constructors. Clause factories return empty containers to fill with
 * add. Item factories fix the operator or direction text and pass the column and value to the
 * matching constructor. Comparison overloads differ only in the Java type of value they accept:
 * Number, String or Date.
 */
package com.oblelix.po.exp;

import java.util.Collection;
import java.util.Date;

public class SqlExp {
    /**
     * Private so the class is used only through its static methods.
     */
    private SqlExp(){}
    
    public static SelectStatement create(){
    	return new SelectStatement(); 
    }
    public static SelectClause crtSelect(){
    	return new SelectClause(); 
    }
    public static FromClause crtFrom(){
    	return new FromClause(); 
    }
    public static WhereClause crtWhere(){
    	return new WhereClause(); 
    }
    public static OrderClause crtOrderBy(){
    	return new OrderClause(); 
    }
 
    public static SelectExp select(String colName){
    	return new SelectExp(colName);
    }
    public static SelectExp select(String colName,String aliasName){
    	return new SelectExp(colName,aliasName);
    }
    public static FromExp from(String tabName){
    	return new FromExp(tabName);
    }
    public static FromExp from(String tabName,String aliasName){
    	return new FromExp(tabName,aliasName);
    }
    public static OrderExp orderDesc(String colName){
    	return new OrderExp(colName,OrderExp.ORD_DESC);
    }
  
    public static OrderExp orderAsc(String colName){
    	return new OrderExp(colName,OrderExp.ORD_ASC);
    }
  
    /**
     * Combines two conditions under one operator word; nesting calls builds deeper trees, as
     * and(be(c, d1), le(c, d2)) does for a range.
     */
    public static WhereExp or(WhereExp exp1,WhereExp exp2){
    	return new WhereExp("OR",exp1,exp2);
    }
    public static WhereExp and(WhereExp exp1,WhereExp exp2){
    	return new WhereExp("AND",exp1,exp2);
    }
    

    /**
     * eq and neq give = and <>; each exists for Number, String and Date values.
     */
    public static WhereExp eq(String colName,Number num){
    	return new WhereExp("=",colName,num);
    }
    public static WhereExp eq(String colName,String val){
    	return new WhereExp("=",colName,val);
    }
    public static WhereExp eq(String colName,Date val){
    	return new WhereExp("=",colName,val);
    }
    

	/**
	 * big, be, low and le map to >, >=, < and <= in turn.
	 */
	public static WhereExp big(String colName,Number val){
    	return new WhereExp(">",colName,val);
    }
    public static WhereExp big(String colName,Date val){
    	return new WhereExp(">",colName,val);
    }
    public static WhereExp big(String colName,String val){
    	return new WhereExp(">",colName,val);
    }
    

	public static WhereExp be(String colName,Number val){
    	return new WhereExp(">=",colName,val);
    }
    public static WhereExp be(String colName,Date val){
    	return new WhereExp(">=",colName,val);
    }
    public static WhereExp be(String colName,String val){
    	return new WhereExp(">=",colName,val);
    }
    

	public static WhereExp low(String colName,Number val){
    	return new WhereExp("<",colName,val);
    }
    public static WhereExp low(String colName,Date val){
    	return new WhereExp("<",colName,val);
    }
    public static WhereExp low(String colName,String val){
    	return new WhereExp("<",colName,val);
    }
    

	public static WhereExp le(String colName,Number val){
    	return new WhereExp("<=",colName,val);
    }
    public static WhereExp le(String colName,Date val){
    	return new WhereExp("<=",colName,val);
    }
    public static WhereExp le(String colName,String val){
    	return new WhereExp("<=",colName,val);
    }
    public static WhereExp neq(String colName,Number val){
    	return new WhereExp("<>",colName,val);
    }
    public static WhereExp neq(String colName,String val){
    	return new WhereExp("<>",colName,val);
    }
    public static WhereExp neq(String colName,Date val){
    	return new WhereExp("<>",colName,val);
    }
    
    
    /**
     * The pattern goes to WhereExp as the value, so wildcards such as % belong inside val, e.g.
     * like("file_name", "D%").
     */
    public static WhereExp like(String colName,String val){
    	return new WhereExp("Like",colName,val);
    }
    
    /**
     * Tests membership against a collection of values; the overload below takes a subquery
     * statement instead.
     */
    public static WhereExp in(String colName,Collection vals){
    	return new WhereExp("IN",colName,vals);
    }
    
    public static WhereExp in(String colName,SelectStatement vals){
    	return new WhereExp("IN",colName,vals);
    }
    /**
     * The first table goes before the join keyword and the second after it, with the condition
     * placed in ON (...).
     */
    public static JoinExp LeftJoin(String tabName1,String tabName2,String condition){
    	return new JoinExp(JoinExp.TYPE_LEFT,tabName1,tabName2,condition);
    }
    public static JoinExp rightJoin(String tabName1,String tabName2,String condition){
    	return new JoinExp(JoinExp.TYPE_RIGHT,tabName1,tabName2,condition);
    }
    /**
     * Passes "IS NOT NULL" as the operator and null as the value.
     */
    public static WhereExp notNULL(String colName) {
    	return new WhereExp("IS NOT NULL",colName,null);
    }
    /**
     * Same pattern as notNULL, with the operator "IS NULL".
     */
    public static WhereExp isNULL(String colName) {
    	return new WhereExp("IS NULL",colName,null);
    }
    
}
