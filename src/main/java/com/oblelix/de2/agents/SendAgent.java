/*
 * Runs as a background thread that sends queued outbound asynchronous messages one at a time. For
 * each message it takes an id from the manager and opens a transaction and a connection for that
 * message alone. It locks the matching record and reads the stored message bytes through the file
 * service, then decodes them with the adapter's convertor. A new driver from the adapter sends the
 * message, and the record is marked sent or failed in the same connection. run waits through a
 * start-up period first, then polls while the manager reports a usable queue, until stopThread
 * sets the flag.
 */
package com.oblelix.de2.agents;

import com.oblelix.de2.DEConstant;
import com.oblelix.de2.DEDriver;
import com.oblelix.de2.DEDriverAdapter;
import com.oblelix.de2.DEMessage;
import com.oblelix.de2.po.DeMsgInfoPO;
import com.oblelix.de2.po.DeMsgInfoPOFactory;
import com.oblelix.fileserver.FileServerService;
import com.oblelix.framework.services.DBService;
import com.oblelix.monitor.BaseThread;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 消息发送代理线程.
 */
public class SendAgent extends BaseThread {
	private static Logger loger = LogManager.getLogger(SendAgent.class);

	private DEDriverAdapter driAdapter = null;

	private AgentMng mng = null;

	/**
	 * Volatile so that the flag set by stopThread on another thread ends both the start-up wait
	 * and the main loop in run.
	 */
	private volatile boolean stopFlag = false;

	/**
	 * Updated only in doTask and reported by getSummary. A message counts as a success as soon as
	 * the driver commits, even if the later status update fails.
	 */
	private int success = 0;
	private int failed = 0;

	public String getDesc() {
		return "消息发送代理";
	}

	public String getSummary() {
		return "发送消息成功" + success + "条，失败" + failed + "条！";
	}

	/**
	 * 消息发送代理线程构造.
	 * 
	 * @param mng
	 *            输出消息处理线程管理
	 * @param driAdapter
	 *            消息发送适配器
	 */
	public SendAgent(AgentMng mng, DEDriverAdapter driAdapter, ThreadGroup thg, String threadname) {
		super(thg, threadname);
		this.setType(AgentConstant.AGENT_TYPE_SND);
		this.mng = mng;
		this.driAdapter = driAdapter;
	}

	/**
	 * 处理异步消息发送.
	 * 
	 * @return 耗时
	 */
	private long doTask() {
		long st = 0;
		Object txn = null;
		Connection conn = null;
		Long poId = null;
		DeMsgInfoPO po = null;
		DEMessage msg = null;
		DEDriver driver = null;

		try {
			/**
			 * 取消息poid.
			 */
			poId = (Long) this.mng.getOutMsgId();
			// A null id means nothing is waiting; -1 tells run not to log a duration.
			if (poId == null) {
				return -1;
			}
		} catch (Throwable t) {
			loger.error("[" + getName() + "] 取消息ID出错", t);
			return -1;
		}

		// 开始事务处理
		st = System.currentTimeMillis();
		// Everything from here uses one transaction and one connection, which the finally block
		// closes on every path, including the early return when no record is found.
		try {
			/**
			 * 取得事务和数据库连接.
			 */
			txn = DBService.getInstance().getTransaction(DBService.NonContainedTxnManager);
			conn = DBService.getInstance().getConnection();

			/*******************************************************************
			 * 读取一条异步待发送消息记录 同时锁定这条记录.
			 ******************************************************************/
			try {
				// The record is read under a lock held for the rest of this transaction; a null
				// result ends the task with -1.
				po = DeMsgInfoPOFactory.getMsgInfoByPKAndLockRecord(conn, poId, DEConstant.DE_MSG_SND);
				// 记录没有读取到不进行处理.
				if (po == null) {
					return -1;
				}

				loger.debug("读取异步消息记录 " + MsgUtils.genDebugInfo(po));

				/**
				 * 通过文件服务读取状态为未发送的异步消息.
				 */
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The whole stored file is buffered in memory and handed to the adapter's
				// convertor, so the convertor must match the format the file was written in.
				FileServerService.getInstance().readFile(conn, po.getMsgFileId(), driAdapter.getAdapterName(), po.getMsgFrom(), bos);

				msg = driAdapter.getMsgConvertor().convert(bos.toByteArray());
				loger.info("读取异步DEMsg : " + MsgUtils.genDebugInfo(msg));
			} catch (Throwable t) {
				loger.error("读取异步消息失败 : DeMsgId=" + poId, t);
				// Rethrowing sends control to the outer catch, which counts a failure and marks
				// the record failed.
				throw t;
			}

			/*******************************************************************
			 * 发送异步消息.
			 ******************************************************************/
			try {
				// Driver open parameters: write mode, the adapter name as component, and the
				// message's own routing fields.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put(DEConstant.DE_DRIVER_PARAM_OPENTYPE, DEConstant.DE_DRIVER_PARAM_OPENTYPE_WRITE);
				map.put(DEConstant.DE_DRIVER_PARAM_COMPONENT, driAdapter.getAdapterName());
				map.put(DEConstant.DE_DRIVER_PARAM_SOURCE, msg.getSource());
				map.put(DEConstant.DE_DRIVER_PARAM_DESTINATION, msg.getDestination());
				map.put(DEConstant.DE_DRIVER_PARAM_APPNAME, msg.getAppName());
				map.put(DEConstant.DE_DRIVER_PARAM_BIZTYPE, msg.getBizType());

				driver = driAdapter.getDriverInstance();
				driver.open(conn, map);
				driver.sendMessage(conn, msg);
				driver.commit();
			} catch (Throwable t) {
				loger.error("发送异步消息失败 : " + MsgUtils.genDebugInfo(po), t);
				// Reports the queue at the driver's URL as failed to the manager before rolling
				// back; the URL is null when getDriverInstance itself threw.
				this.mng.changeQueueStatus(driver!=null? driver.getURL() :null, false);
				if (driver != null)
					driver.rollback();
				throw t;
			} finally {
				if (driver != null)
					driver.close();
			}
			// 记录发送成功日志.
			loger.info("发送异步消息成功 : " + MsgUtils.genDebugInfo(msg));
			success++;

			/*******************************************************************
			 * 更新异步消息记录状态为" 已发送." 失败也不回退数据
			 ******************************************************************/
			try {
				DeMsgInfoPOFactory.updateSuccess(conn, po.getMsgId(), DEConstant.DE_MSG_SND);
			} catch (Throwable t) {
				loger.error("更新异步消息状态失败 : " + MsgUtils.genDebugInfo(po));
			}
		} catch (Throwable t) {
			// 更新状态 失败也不回退数据
			failed++;
			loger.error("发送异步消息失败 : " + MsgUtils.genDebugInfo(po), t);
			try {
				DeMsgInfoPOFactory.updateFailed(conn, po.getMsgId(), DEConstant.DE_MSG_SND);
			} catch (Throwable e) {
				loger.error("更新异步消息状态失败 : " + MsgUtils.genDebugInfo(po));
			}
		} finally {
			try {
				// 关闭事务以便释放资源
				DBService.getInstance().closeTransaction(DBService.NonContainedTxnManager, txn, true);
				// 关闭数据库连接
				DBService.getInstance().closeConnection(conn);
			} catch (Throwable t) {
				loger.error("关闭事务或数据库失败 : ", t);
			}
		}

		// 返回耗时
		return (st > 0 ? (System.currentTimeMillis() - st) : -1);
	}

	/**
	 * run
	 */
	public void run() {
		register();

		// Start-up wait of up to 1201 sleeps (i runs from 1200 down to 0) of
		// START_WAITING_INTERVAL each, cut short once stopThread is called; interrupts are
		// ignored.
		for (int i = 60 * 20; (!this.stopFlag && i >= 0); --i) {
			try {
				Thread.sleep(AgentConstant.START_WAITING_INTERVAL);
			} catch (Throwable t) {
				;
			}
		}

		long st = 0;
		while (!this.stopFlag) {
			/**
			 * 判断是否有队列可发送.
			 */
			if (this.mng.hasValidQueue()) {
				st = 0;
				try {
					st = doTask();
				} catch (Throwable t) {
					loger.error("doTask执行错误", t);
				}

				// Only positive durations are logged; the -1 returned when there is no id or no
				// record is skipped.
				if (st > 0) {
					loger.info("[" + getName() + "] 处理异步消息用时 ：" + st + "ms.");
				}
			} else {
				try {
					Thread.sleep(AgentConstant.QUEUES_UNREACHABLE_WAIT);
				} catch (Throwable t) {
					;
				}
			}
		}
		// Unregisters the thread, pairing with register at the top of run.
		this.remove();
	}

	/**
	 * 停止发送程序.
	 * 
	 */
	public void stopThread() {
		this.stopFlag = true;
	}
}
