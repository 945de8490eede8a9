/*
 * Assembles a select statement from optional Select, Where, Group and Order clauses and a required
 * From clause, and runs it on a given connection. genSql concatenates each clause's text and
 * getParams takes the bind values from the Where clause. Both cache their first result, so the
 * clauses must be complete before either is called. Each Query overload prepares genSql, binds
 * getParams in order, and then either returns the live result set or maps rows to beans.
 */
package com.oblelix.po.exp;

import com.oblelix.framework.exceptions.DAOException;
import com.oblelix.po.DataBean;
import com.oblelix.po.DynaBean;
import com.oblelix.po.POFactory;
import com.oblelix.po.POFactoryUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SelectStatement implements SqlExpInf {
	private static Logger log = LogManager.getLogger(SelectStatement.class);
	
	private SelectClause sel;
	private FromClause from;
	private WhereClause where;
	private GroupClause group;
	private OrderClause order;

	/**
	 * Both caches stay null until first use and are never reset.
	 */
	private LinkedList params  = null;
	private String  sql = null;
	public SelectStatement() {

	}

	public SelectStatement add(SelectClause sel) {
		this.sel = sel;
		return this;
	}

	public SelectStatement add(FromClause from) {
		this.from = from;
		return this;
	}

	public SelectStatement add(WhereClause where) {
		this.where = where;
		return this;
	}
	public SelectStatement add(OrderClause order) {
		this.order = order;
		return this;
	}
	public SelectStatement add(GroupClause group) {
		this.group = group;
		return this;
	}
   
	/**
	 * Clauses are joined with no separator, relying on each clause's text to end in a space; from
	 * has no null check and must be set.
	 */
	public String genSql() {
		if( sql != null)
			return sql;
		
		StringBuffer sbuf = new StringBuffer();
		if (sel != null)
			sbuf.append(sel.genSql());
		else
			sbuf.append("select * ");

		sbuf.append(from.genSql());

		if (where != null)
			sbuf.append(where.genSql());

		if( group!= null)
			sbuf.append(group.genSql());
		
		if (order != null)
			sbuf.append(order.genSql());
		
		sql = sbuf.toString();
		return sql;
	}

	public LinkedList getParams() {
		if( params != null)
			return params;
		
		params = new LinkedList();
		LinkedList tmp = null;
		
		// With no Where clause, or one reporting no values, an empty list is cached and returned.
		if (where == null)
			return params;

		tmp = where.getParams();
		if (tmp == null)
			return params;

		params.addAll(tmp);
		return params;
	}

	/**
	 * The statement is left open for the caller, and closes when the caller closes the result set.
	 */
	public ResultSet Query(Connection conn) throws Exception {
		PreparedStatement ps = conn.prepareStatement(genSql());
		try {
			POFactoryUtil.setParamsToPreparedStatment(ps, getParams());
			ps.closeOnCompletion();
			return ps.executeQuery();
		} catch (Exception e) {
			ps.close();
			throw e;
		}
	}

	/**
	 * Any failure, including a Throwable from mapping, is wrapped in a DAOException with a message
	 * key; the statement and result set go to POFactory.clean on every path.
	 */
	public <T extends DataBean> List<T> Query(Connection conn, T bean) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = conn.prepareStatement(genSql());
			POFactoryUtil.setParamsToPreparedStatment(ps, getParams());
			rs = ps.executeQuery();
			return POFactoryUtil.getDataBeansFromResultSet(bean, rs);
		} catch (Throwable t) {
			throw new DAOException("frm.msg.DAOException", t);
		} finally {
			POFactory.clean(ps, rs);
		}
	}
	
	public List<DynaBean> Query(Connection conn, String  beanName) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = conn.prepareStatement(genSql());
			POFactoryUtil.setParamsToPreparedStatment(ps, getParams());
			rs = ps.executeQuery();
			return POFactoryUtil.getDynaBeansFromResultSet(beanName, rs);
		} catch (Throwable t) {
			throw new DAOException("frm.msg.DAOException", t);
		} finally {
			POFactory.clean(ps, rs);
		}
	}

	@Override
	public String toString(){
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("Sql : "+genSql()+"\n");
		sbuf.append("Params : [ ");
		List li= getParams();
		for(int i=0;i<li.size();i++){
			sbuf.append(li.get(i).toString());
			sbuf.append("; ");
		}
		// Drops the last space, from "; " or from "[ " when there are no params: [1, 2] prints
		// "Params : [ 1; 2; ]" and none prints "Params : [ ]".
		sbuf.deleteCharAt(sbuf.length()-1);
		sbuf.append( " ]\n");
		return sbuf.toString();
	}
}
