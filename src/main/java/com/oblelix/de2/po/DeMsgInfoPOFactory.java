/*
 * Drives a retry cycle over DE_MSG_INFO rows. A caller fetches candidate MSG_IDs for its component
 * with queryMsgIdsForExcMsg (received) or queryMsgIdsForSendMsg (sent), then claims each one with
 * getMsgInfoByPKAndLockRecord, which selects the row FOR UPDATE and stamps LAST_TRY_TIME. It then
 * records the outcome with updateSuccess (PROCESS set to 1) or updateFailed (TRY_TIMES raised).
 * All methods work on the caller's Connection, so the row lock lasts only as long as that
 * connection's transaction.
 */
package com.oblelix.de2.po;

import com.oblelix.de2.DEConstant;
import com.oblelix.de2.agents.AgentConstant;
import com.oblelix.po.DynaBean;
import com.oblelix.po.POFactory;
import com.oblelix.po.PageQuery;
import com.oblelix.po.exp.SelectStatement;
import com.oblelix.po.exp.SqlExp;

import java.sql.Connection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class DeMsgInfoPOFactory extends POFactory {
	/**
	 * 
	 * @param conn 数据库连接对象
	 * @param componentName 组件名，即本程序名
	 * @param getSize 获取的消息数量上限
	 * @return 符合条件的消息数据ID集合
	 * @throws Exception
	 */
	public static List queryMsgIdsForExcMsg (Connection conn, String componentName, int getSize) throws Exception{
		// Candidates match the component and the received type, are not finished, and have
		// TRY_TIMES compared with the retry cap. LAST_TRY_TIME must be null (never tried) or
		// compared with a cutoff of now minus DE_RETRY_INTERVAL.
		SelectStatement ss = SqlExp.create();
		ss.add(SqlExp.crtSelect().add(SqlExp.select("MSG_ID")));
		ss.add(SqlExp.crtFrom().add(SqlExp.from("DE_MSG_INFO")));
		ss.add(SqlExp.crtWhere()
			      .add(SqlExp.eq("COMPONENT", componentName))
			      .add(SqlExp.eq("MSG_TYPE", DEConstant.DE_MSG_RCV))
			      .add(SqlExp.neq("PROCESS", new Integer(1)))
			      .add(SqlExp.low("TRY_TIMES", new Integer(AgentConstant.DE_RETRY_TIMES)))
			      .add(SqlExp.or(SqlExp.isNULL("LAST_TRY_TIME"), SqlExp.low("LAST_TRY_TIME", new Date(System.currentTimeMillis() - AgentConstant.DE_RETRY_INTERVAL))))
		);
		// Higher priority first, and older ids first within one priority.
		ss.add(SqlExp.crtOrderBy().add(SqlExp.orderDesc("MSG_PRIORITY")).add(SqlExp.orderAsc("MSG_ID")));
		
		String sql = ss.genSql();
		List params = ss.getParams();
		
		// getSize goes to PageQuery and only page 1 is read, so at most one page of ids comes
		// back.
		PageQuery pq = new PageQuery(conn, sql, params, getSize); 
		List tmp = pq.getResult("Ids", 1);
		LinkedList result = new LinkedList();
		
		// Ids are copied out of the DynaBean rows in query order; no matching rows gives an empty
		// list.
		for(int i=0; i<tmp.size(); i++){
			result.addLast(((DynaBean)tmp.get(i)).get("MSG_ID"));
		}
		
		return result;
	}
	
	/**
	 * 
	 * @param conn 数据库连接对象
	 * @param componentName 组件名，即本程序名
	 * @param getSize 获取的消息数量上限
	 * @return 符合条件的消息数据ID集合
	 * @throws Exception
	 */
	public static List queryMsgIdsForSendMsg (Connection conn, String componentName, int getSize) throws Exception{
		// Same filter and ordering as queryMsgIdsForExcMsg, but for the sent message type.
		SelectStatement ss = SqlExp.create();
		ss.add(SqlExp.crtSelect().add(SqlExp.select("MSG_ID")));
		ss.add(SqlExp.crtFrom().add(SqlExp.from("DE_MSG_INFO")));
		ss.add(SqlExp.crtWhere()
			      .add(SqlExp.eq("COMPONENT", componentName))
			      .add(SqlExp.eq("MSG_TYPE", DEConstant.DE_MSG_SND))
			      .add(SqlExp.neq("PROCESS", new Integer(1)))
			      .add(SqlExp.low("TRY_TIMES", new Integer(AgentConstant.DE_RETRY_TIMES)))
			      .add(SqlExp.or(SqlExp.isNULL("LAST_TRY_TIME"), SqlExp.low("LAST_TRY_TIME", new Date(System.currentTimeMillis() - AgentConstant.DE_RETRY_INTERVAL))))
		);
		ss.add(SqlExp.crtOrderBy().add(SqlExp.orderDesc("MSG_PRIORITY")).add(SqlExp.orderAsc("MSG_ID")));

		String sql = ss.genSql();
		List params = ss.getParams();
		
		PageQuery pq = new PageQuery(conn, sql, params, getSize); 
		List tmp = pq.getResult("Ids", 1);
		
		LinkedList result = new LinkedList();
		
		for(int i=0; i<tmp.size(); i++){
			result.addLast(((DynaBean)tmp.get(i)).get("MSG_ID"));
		}
		
		return result;
	}
	
	
	/**
	 * A second spacing of 40 * 60 * 1000 = 2,400,000 ms, checked in getMsgInfoByPKAndLockRecord on
	 * top of DE_RETRY_INTERVAL in the id queries.
	 */
	private static long inteval =  40 * 60 * 1000;//40分钟
	/**
	 * 锁定记录并更新最后尝试时间，距上次尝试不足间隔时返回null
	 * @param conn
	 * @param id
	 * @param msgType
	 * @return
	 */
	public static DeMsgInfoPO getMsgInfoByPKAndLockRecord(Connection conn,Long id,Integer msgType) {
		SelectStatement ss = new SelectStatement();
		ss.add(SqlExp.crtFrom().add(SqlExp.from("DE_MSG_INFO")));
		// The raw text is added as the last condition and no ORDER BY follows, so the generated
		// SQL ends in FOR UPDATE and locks the selected row.
		ss.add(SqlExp.crtWhere().add(SqlExp.eq("MSG_ID", id))
				.add(SqlExp.neq("PROCESS", 1))
				.add(SqlExp.eq("MSG_TYPE", msgType))
				.add(" 1=1 for update ")
				);
		logger.debug(ss.genSql() + "  " + ss.getParams());
		List ret = ss.Query(conn, new DeMsgInfoPO());
		if (ret.size() > 0) {
			DeMsgInfoPO po = (DeMsgInfoPO) ret.get(0);
			if(po.getLastTryTime() != null){
				// Example: a row tried 30 minutes ago gives 1,800,000 <= 2,400,000, so null is
				// returned and the row is left alone; a row tried 41 minutes ago passes.
				if(new Date().getTime() - po.getLastTryTime().getTime() <= inteval){
					return null;
				}
			}
			// Stamping LAST_TRY_TIME while the lock is held makes a later caller hit the 40-minute
			// check and get null. The returned po still carries the earlier time it was read with.
			DeMsgInfoPO cond = new DeMsgInfoPO();
			DeMsgInfoPO val = new DeMsgInfoPO();
			cond.setMsgId(po.getMsgId());
			val.setLastTryTime(new Date());
			POFactory.update(conn, cond,val);
			return po;
		} else {
			return null;
		}

	}
	
	/**
	 * 处理成功
	 * @param conn
	 * @param msgId
	 */
	public static void updateSuccess(Connection conn,Long msgId,Integer msgType){
		DeMsgInfoPO cond = new DeMsgInfoPO();
		cond.setMsgId(msgId);
		cond.setMsgType(msgType);
		
		DeMsgInfoPO val = new DeMsgInfoPO();
		// PROCESS 1 removes the row from both id queries and from the locking read.
		val.setProcess(new Integer(1));
		val.setLastTryTime(new Date());
		POFactory.update(conn, cond,val);
	}
	
	/**
	 * 处理失败的时候调用
	 * @param conn
	 * @param msgId
	 */
	public static void updateFailed(Connection conn,Long msgId,Integer msgType){
		DeMsgInfoPO cond = new DeMsgInfoPO();
		cond.setMsgId(msgId);
		cond.setMsgType(msgType);
		// The current count is read first because the new value is computed in Java, not in SQL.
		DeMsgInfoPO tmp = POFactory.getByPriKey(conn, cond);
		
		DeMsgInfoPO val = new DeMsgInfoPO();
		val.setLastTryTime(new Date());
		// null becomes 1 and, for example, 2 becomes 3.
		val.setTryTimes(tmp.getTryTimes() == null ? new Integer(1):new Integer(tmp.getTryTimes().intValue() + 1));
		POFactory.update(conn, cond,val);
	}
	
}
