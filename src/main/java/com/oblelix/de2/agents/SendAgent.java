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

	private volatile boolean stopFlag = false;

	private int success = 0;
	private int failed = 0;

	public String getDesc() {
		return "消息发送代理";
	}

	public String getSummary() {
		return new StringBuilder("发送消息成功").append(success).append("条，失败").append(failed).append("条！").toString();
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
		this.setType("SND");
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
			if (poId == null) {
				return -1;
			}
		} catch (Throwable t) {
			loger.error(new StringBuilder("[").append(getName()).append("] 取消息ID出错").toString(), t);
			return -1;
		}

		// 开始事务处理
		st = System.currentTimeMillis();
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
				po = DeMsgInfoPOFactory.getMsgInfoByPKAndLockRecord(conn, poId, 1);
				// 记录没有读取到不进行处理.
				if (po == null) {
					return -1;
				}

				loger.debug(new StringBuilder("读取异步消息记录 ").append(MsgUtils.genDebugInfo(po)).toString());

				/**
				 * 通过文件服务读取状态为未发送的异步消息.
				 */
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				FileServerService.getInstance().readFile(conn, po.getMsgFileId(), driAdapter.getAdapterName(), po.getMsgFrom(), bos);

				msg = driAdapter.getMsgConvertor().convert(bos.toByteArray());
				loger.info(new StringBuilder("读取异步DEMsg : ").append(MsgUtils.genDebugInfo(msg)).toString());
			} catch (Throwable t) {
				loger.error(new StringBuilder("读取异步消息失败 : DeMsgId=").append(poId).toString(), t);
				throw t;
			}

			/*******************************************************************
			 * 发送异步消息.
			 ******************************************************************/
			try {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("OPENTYPE", DEConstant.DE_DRIVER_PARAM_OPENTYPE_WRITE);
				map.put("COMPONENT", driAdapter.getAdapterName());
				map.put("SOURCE", msg.getSource());
				map.put("DESTINATION", msg.getDestination());
				map.put("APPNAME", msg.getAppName());
				map.put("BIZTYPE", msg.getBizType());

				driver = driAdapter.getDriverInstance();
				driver.open(conn, map);
				driver.sendMessage(conn, msg);
				driver.commit();
			} catch (Throwable t) {
				loger.error(new StringBuilder("发送异步消息失败 : ").append(MsgUtils.genDebugInfo(po)).toString(), t);
				this.mng.changeQueueStatus(driver!=null? driver.getURL() :null, false);
				if (driver != null)
					driver.rollback();
				throw t;
			} finally {
				if (driver != null)
					driver.close();
			}
			// 记录发送成功日志.
			loger.info(new StringBuilder("发送异步消息成功 : ").append(MsgUtils.genDebugInfo(msg)).toString());
			success++;

			/*******************************************************************
			 * 更新异步消息记录状态为" 已发送." 失败也不回退数据
			 ******************************************************************/
			try {
				DeMsgInfoPOFactory.updateSuccess(conn, po.getMsgId(), 1);
			} catch (Throwable t) {
				loger.error(new StringBuilder("更新异步消息状态失败 : ").append(MsgUtils.genDebugInfo(po)).toString());
			}
		} catch (Throwable t) {
			// 更新状态 失败也不回退数据
			failed++;
			loger.error(new StringBuilder("发送异步消息失败 : ").append(MsgUtils.genDebugInfo(po)).toString(), t);
			try {
				DeMsgInfoPOFactory.updateFailed(conn, po.getMsgId(), 1);
			} catch (Throwable e) {
				loger.error(new StringBuilder("更新异步消息状态失败 : ").append(MsgUtils.genDebugInfo(po)).toString());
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

		for (int i = 60 * 20; (!this.stopFlag && i >= 0); --i) {
			try {
				Thread.sleep(100);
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

				if (st > 0) {
					loger.info(new StringBuilder("[").append(getName()).append("] 处理异步消息用时 ：").append(st)
							.append("ms.").toString());
				}
			} else {
				try {
					Thread.sleep(1000);
				} catch (Throwable t) {
					;
				}
			}
		}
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
