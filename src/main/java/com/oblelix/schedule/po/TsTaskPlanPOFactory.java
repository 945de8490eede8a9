/*
 * Builds and runs the join query that loads one enabled plan together with its enabled task.
 */
package com.oblelix.schedule.po;

import com.oblelix.po.POFactory;
import com.oblelix.po.exp.SelectStatement;
import com.oblelix.po.exp.SqlExp;
import com.oblelix.schedule.SchConstant;

import java.sql.Connection;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TsTaskPlanPOFactory extends POFactory {

	private static Logger logger = LogManager.getLogger(SchConstant.LOG_SCH);

	public TsTaskPlanPOFactory() {
		super();
	}

	/**
	 * 按计划ID查询可用的计划任务
	 * 
	 * @return List
	 */
	public static List queryAllTaskPlan(Connection conn, Long planId)
			throws Exception {
		try {
			SelectStatement ss = new SelectStatement();
			ss.add(SqlExp.crtFrom().add(
					SqlExp.from("TS_TASK_PLAN", "PLAN")).add(
					SqlExp.from("TS_TASK", "TASK")));
			// Joins on TASK_ID and keeps the given plan only when both status columns equal 1. A
			// disabled plan or task gives no rows.
			ss.add(SqlExp.crtWhere().add("TASK.TASK_ID=PLAN.TASK_ID").add(
					SqlExp.eq("PLAN.PLAN_STATUS", new Integer(1))).add(
					SqlExp.eq("TASK.TASK_STATUS", new Integer(1))).add(
					SqlExp.eq("PLAN.PLAN_ID", planId)));
			ss.add(SqlExp.crtOrderBy().add(SqlExp.orderDesc("TASK.TASK_PRIORITY")));
			logger.debug(ss.toString());
			return ss.Query(conn, "TASK_PLAN");
		} catch (Exception e) {
			// Logs the failure and rethrows it, so callers still see it.
			logger.error("查询计划任务出错", e);
			throw e;
		}
	}
}
