/*
 * Runs one SQL query against a borrowed connection, either a page at a time or as a row count,
 * with bind parameters fixed at construction. getResult wraps the sql in a paging template from
 * MessageService and maps rows to dynamic beans. getTotalRecords wraps it in a count template and
 * caches the result, which getTotalPage reuses. Statements and result sets are closed here, but
 * the connection is not.
 */
package com.oblelix.po;

import com.oblelix.framework.services.MessageService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PageQuery {

	public static final int PAGE_SIZE = 50;
	private Logger logger = LogManager.getLogger(PageQuery.class);

	private Connection conn = null;
	private String sql;
	private List params;
	private int pageSize;
	/**
	 * -1 marks the count as not yet fetched; once set it is reused, so later changes in the table
	 * are not seen.
	 */
	private int totalRecords = -1;

	public PageQuery(Connection conn, String sql, List params, int pageSize) {
		this.conn = conn;
		this.sql = sql;
		this.params = (params == null) ? new ArrayList() : params;
		this.pageSize = pageSize;
	}

	/**
	 * Runs the query for one page. For a page number above zero the sql is
	 * wrapped by the "frm.sql.pagequery.query" message template, and the upper
	 * and lower row bounds are bound after the given parameters.
	 * 
	 * @param dynaBeanName
	 * @param startPage
	 * @return
	 * @throws Exception
	 */
	public List getResult(String dynaBeanName, int startPage) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuffer sbuf = new StringBuffer();
			if (startPage > 0) {
				sbuf.append(MessageService.getInstance().getMessage(
						"frm.sql.pagequery.query", sql));
			} else {
				sbuf.append(sql);
			}

			ps = conn.prepareStatement(sbuf.toString());
			// A copy, so the bounds are not appended to the shared params list and repeated calls
			// do not pile them up.
			LinkedList tmp = new LinkedList();
			tmp.addAll(params);
			if (startPage > 0) {
				// Page 3 with size 50 binds 150 then 100; a page of zero or less runs the plain
				// sql with no bounds and returns every row.
				tmp.addLast(new Integer(startPage * pageSize));
				tmp.addLast(new Integer((startPage - 1) * pageSize));
			}

			POFactoryUtil.setParamsToPreparedStatment(ps, tmp);

			logger.debug(sbuf.toString() + "  " + tmp.toString());
			rs = ps.executeQuery();

			List li = POFactoryUtil.getDynaBeansFromResultSet(dynaBeanName, rs);
			return li;
		} catch (Exception e) {
			logger.debug("PageQuery execute query error!", e);
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		}
	}

	public int getTotalPage() throws Exception {
		if (totalRecords < 0)
			getTotalRecords();
		// Ceiling division: 101 records at size 50 give 2, plus 1 for the remainder, so 3 pages; a
		// pageSize of zero throws ArithmeticException.
		return totalRecords / pageSize + (totalRecords % pageSize > 0 ? 1 : 0);
	}

	public int getTotalRecords() throws Exception {

		if (totalRecords >= 0)
			return totalRecords;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append(MessageService.getInstance().getMessage(
					"frm.sql.pagequery.count", sql));

			ps = conn.prepareStatement(sbuf.toString());
			POFactoryUtil.setParamsToPreparedStatment(ps, params);

			logger.debug(sbuf.toString() + "  " + params.toString());
			rs = ps.executeQuery();

			rs.next();
			totalRecords = rs.getInt(1);
			return totalRecords;
		} catch (Exception e) {
			logger.error("PageQuery execute error ", e);
			throw e;
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		}

	}

}
