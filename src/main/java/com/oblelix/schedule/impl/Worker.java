/*
 * Runs one scheduler worker thread that repeatedly takes a plan item from SchMng, claims it under
 * a database row lock, runs its action through ActExecutor and writes an execution-log row. The
 * claim is made in its own transaction, which commits before the action starts, so the row lock is
 * not held while the task runs. Success and failure counters feed getSummary, and stopThread ends
 * the loop after the current item.
 */
package com.oblelix.schedule.impl;

import com.oblelix.framework.services.DBService;
import com.oblelix.framework.services.MessageService;
import com.oblelix.monitor.BaseThread;
import com.oblelix.monitor.MonitorConstant;
import com.oblelix.po.POFactory;
import com.oblelix.schedule.SchConstant;
import com.oblelix.schedule.po.TsTaskLogPO;
import com.oblelix.schedule.po.TsTaskPlanPO;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Worker extends BaseThread {

	private static Logger log = LogManager.getLogger(SchConstant.LOG_SCH);

	private static MessageService msgService = MessageService.getInstance();

	private int success = 0;

	private int failed = 0;

	/**
	 * Volatile so that a stopThread call from another thread is seen by the loop. It is read only
	 * at the top of each iteration.
	 */
	private volatile boolean stopFlag = false;

	public Worker(ThreadGroup group, String name) {
		super(group, name);
		setType(MonitorConstant.THREAD_TYPE_SCHWORKER);
	}

	public void run() {
		register();

		SchParams param = null;
		while (!stopFlag) {
			try {
				param = SchMng.getInstance().getTaskPlanItem();
				// A null item goes straight to the next iteration, and nothing is logged for it.
				if (param == null)
					continue;

				if (markTaskPlanRecord(param)) {
					// 开始执行任务
					log.info("计划任务开始：[id=" + param.getPlanId() + "; name="
							+ param.getPlanName() + "]");
					ActExecutor.executeAction(param);
					log.info("计划任务"
							+ (param.getErrCode() == null ? "成功" : "失败")
							+ "：[id=" + param.getPlanId() + "; name="
							+ param.getPlanName() + "]  用时:["
							+ (System.currentTimeMillis() - param.getStartTime().getTime())
							+ "]ms");
				}

				// Counted even when markTaskPlanRecord declined the plan, using whatever error
				// code the item already carries.
				if (param.getErrCode() == null) {
					success++;
				} else {
					failed++;
				}

			} catch (Throwable t) {
				log.error("执行任务出错", t);
				param.setErrCode("EC-SCH-0001");
				param.setErrMsg(MessageService.getInstance().getMessage(
						"EC-SCH-0001", String.valueOf(param.getPlanId()),
						param.getPlanName()));
				param.setErrStack(SchUtil.getErrStack(t));
				failed++;
			} finally {
				// Every non-null item gets a log row, whether it ran, was declined or threw.
				if (param != null) {
					writeExecLog(param);
				}
			}
		}

		remove();
	}

	/**
	 * Returns true only after it has re-read the plan under SELECT FOR UPDATE, confirmed that it
	 * is due (for system invocations) and committed the new execution count and last-run time.
	 * False means the plan was deleted, was not due, or hit a database error.
	 */
	private boolean markTaskPlanRecord(SchParams param) {
		Object txn = null;
		Connection conn = null;
		try {
			txn = DBService.getInstance().getTransaction(
					DBService.NonContainedTxnManager);
			conn = DBService.getInstance().getConnection();

			TsTaskPlanPO plan = new TsTaskPlanPO();
			plan.setPlanId(new Long(param.getPlanId()));
			List result = POFactory.selectForUpdate(conn, plan);
			if (result.size() == 0) {
				// 任务计划已经被删除，不在执行
				return false;
			} else {
				TsTaskPlanPO lockedPlan = (TsTaskPlanPO) result.get(0);
				// Fresh values from the locked row replace the item's copies, so canBeExecute sees
				// runs committed by other workers. A null count reads as 0.
				param.setExecuteCount(lockedPlan.getExecuteCount() == null ? 0
						: lockedPlan.getExecuteCount().longValue());
				param.setLastExecute(lockedPlan.getLastExecute());

				if (param.getInvokeType().equals(SchConstant.EXEC_TYPE_SYSTEM)) {// 系统执行
					if (!SchUtil.canBeExecute(param.getRepeatType(), param
							.getExecuteTime(), param.getLastExecute())) {
						// Returning here leaves txn set, so the finally block rolls back and
						// releases the lock without an update.
						return false;
					}
				}

				param.setStartTime(new Date());
				// A duration of zero or less is replaced with the default transaction lifetime.
				if (param.getTaskDuration() <= 0L)
					param.setTaskDuration(SchConstant.DEF_TRASACTION_LIVE);

				// 更新PO
				param.setExecuteCount(param.getExecuteCount() + 1L);

				TsTaskPlanPO cond = new TsTaskPlanPO();
				TsTaskPlanPO value = new TsTaskPlanPO();
				cond.setPlanId(lockedPlan.getPlanId());
				value.setExecuteCount(new Long(param.getExecuteCount()));
				value.setLastExecute(param.getStartTime());

				POFactory.update(conn, cond, value);
				// 提交事务，释放锁
				DBService.getInstance().closeTransaction(
						DBService.NonContainedTxnManager, txn, true);
				DBService.getInstance().closeConnection(conn);
				// Nulling both handles after the commit stops the finally block from rolling back
				// or closing them again.
				conn = null;
				txn = null;
			}
		} catch (Throwable t) {
			// Rolls back and closes, then nulls both handles so the finally block does nothing
			// more.
			log.error("锁定计划任务记录失败", t);
			DBService.getInstance().closeTransaction(
					DBService.NonContainedTxnManager, txn, false);
			DBService.getInstance().closeConnection(conn);
			conn = null;
			txn = null;
			return false;
		} finally {
			if (txn != null) {
				DBService.getInstance().closeTransaction(
						DBService.NonContainedTxnManager, txn, false);
			}
			if (conn != null)
				DBService.getInstance().closeConnection(conn);
		}
		return true;
	}

	/**
	 * Opens its own transaction, stamps the end time and inserts a TsTaskLogPO under a new key.
	 * Failures are only logged, so a lost log row never stops the loop.
	 */
	private void writeExecLog(SchParams param) {
		Object txn = null;
		Connection conn = null;
		try {
			txn = DBService.getInstance().getTransaction(
					DBService.NonContainedTxnManager);
			conn = DBService.getInstance().getConnection();

			param.setEndTime(new Date());

			TsTaskLogPO po = new TsTaskLogPO();
			po.setLogId(POFactory.getLongPriKey(conn, po));
			po.setTaskId(new Long(param.getTaskId()));
			po.setPlanId(new Long(param.getPlanId()));
			po.setLogOwner(param.getPlanOwner());
			po.setExcType(param.getInvokeType());
			po.setStartDate(param.getStartTime());
			po.setEndDate(param.getEndTime());
			po.setErrCode(param.getErrCode());
			po.setErrMsg(param.getErrMsg());
			po.setErrStack(param.getErrStack());
			// A non-blank error code records result 0. Otherwise the result is 1 and the execution
			// message is kept.
			if (po.getErrCode() != null && po.getErrCode().trim().length() > 0) {
				po.setExcResult(new Integer(0));
			} else {
				po.setExcResult(new Integer(1));
				po.setExcMsg(param.getExecMsg());
			}
			POFactory.insert(conn, po);
		} catch (Throwable t) {
			log.error("写计划任务执行日志失败", t);
		} finally {
			if (txn != null) {
				DBService.getInstance().closeTransaction(
						DBService.NonContainedTxnManager, txn, true);
			}
			if (conn != null)
				DBService.getInstance().closeConnection(conn);
		}
	}

	/**
	 * The item in progress finishes and is logged before run exits and calls remove.
	 */
	public void stopThread() {
		stopFlag = true;
	}

	public String getSummary() {
		return msgService.getMessage("frm.sch.Worker.Summery",
				Integer.valueOf(success), Integer.valueOf(failed));
	}

	public String getDesc() {
		return msgService.getMessage("frm.sch.Worker.Desc");
	}
}
