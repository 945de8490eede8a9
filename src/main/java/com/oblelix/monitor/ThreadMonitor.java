/*
 * A singleton thread that keeps a list of registered BaseThreads and regularly writes each one's
 * status through POFactory. Once started by initialize, run waits up to 60 seconds and calls
 * clean, then loops. Each pass takes a snapshot of the list under its lock, assigns missing ids,
 * updates each record by id or inserts it when no row changed, and then sleeps for the interval.
 * destroyService sets the volatile stop flag and empties the list, and the loop notices the flag
 * within about a second. The monitor registers itself, so it appears in its own report.
 */
package com.oblelix.monitor;

import com.oblelix.framework.Service;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.framework.services.DBService;
import com.oblelix.framework.services.MessageService;
import com.oblelix.monitor.po.FwThreadInfoPO;
import com.oblelix.po.POFactory;

import java.sql.Connection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 
 * 系统线程管理
 * 
 */
public class ThreadMonitor extends BaseThread implements Service {

	private static Logger log = LogManager.getLogger(ThreadMonitor.class);

	/** 刷新状态间隔 单位：毫秒 */
	private static long updateInterval = MonitorConstant.FreshInterval;

	/** 单例对象 */
	private static ThreadMonitor mon = new ThreadMonitor();

	/**
	 * 国际化消息
	 */
	private MessageService msgService = MessageService.getInstance();

	/**
	 * 线程集合
	 */
	private LinkedList<BaseThread> items = new LinkedList<BaseThread>();

	/**
	 * 停止标记
	 */
	private volatile boolean stopFlag = false;

	private ThreadMonitor() {
		super();
		setType(MonitorConstant.THREAD_TYPE_MONITOR);
		// Calls the list overload directly, because BaseThread.register() would go through
		// getInstance(), which still returns null while this constructor runs for the static
		// field.
		register(this);

	}

	public static ThreadMonitor getInstance() {
		return ThreadMonitor.mon;
	}

	/**
	 * 注册线程
	 * 
	 * @param handle
	 */
	public void register(BaseThread handle) {
		// This lock on items is shared by register, remove, flushInfo and destroyService.
		synchronized (this.items) {
			this.items.addLast(handle);
		}
	}

	/**
	 * 删除线程
	 * 
	 * @param handle
	 */
	public void remove(BaseThread handle) {
		synchronized (this.items) {
			this.items.remove(handle);
		}
	}

	/**
	 * 信息刷新
	 */
	private void flushInfo() throws Throwable {
		LinkedList<FwThreadInfoPO> pos = new LinkedList<FwThreadInfoPO>();
		synchronized (this.items) {
			BaseThread t = null;
			for (int i = 0; i < this.items.size(); i++) {
				t = this.items.get(i);
				FwThreadInfoPO po = new FwThreadInfoPO();
				// An id is assigned once and then kept on the thread, so later flushes update the
				// same record; the database call runs while the list is locked.
				if (t.getUniqueID() == null)
					t.setUniqueId(getThreadID());
				po.setId(t.getUniqueID());
				po.setName(t.getName());
				po.setStatus((t.isAlive() ? "LIVE" : "DEAD"));
				po.setType(t.getType());
				po.setSummary(t.getSummary());
				po.setDescription(t.getDesc());
				po.setUpdateDate(new Date());
				pos.addLast(po);
			}
		}
		// Writing happens after the lock is released, so registration does not wait on these
		// database writes.
		flushToDB(pos);
	}

	/**
	 * 
	 * 取线程id
	 * 
	 * @return 线程id
	 * @throws Throwable
	 */
	private Long getThreadID() throws Throwable {
		Connection conn = null;
		Object txn = null;
		try {
			txn = DBService.getInstance().getTransaction(DBService.NonContainedTxnManager);
			conn = DBService.getInstance().getConnection();
			FwThreadInfoPO cond = new FwThreadInfoPO();
			return POFactory.getLongPriKey(conn, cond);
		} catch (Throwable e) {
			throw e;
		} finally {
			// The transaction and connection are closed in finally, whether or not getting the key
			// succeeded.
			DBService.getInstance().closeTransaction(DBService.NonContainedTxnManager, txn, true);
			DBService.getInstance().closeConnection(conn);
		}
	}

	/**
	 * 刷新内存信息到数据库 先执行更新，失败时再执行插入
	 * 
	 * @param pos
	 *            bean
	 * @throws Throwable
	 */
	@SuppressWarnings("deprecation")
	private void flushToDB(List pos) throws Throwable {
		Connection conn = null;
		Object txn = null;
		try {
			txn = DBService.getInstance().getTransaction(DBService.NonContainedTxnManager);
			conn = DBService.getInstance().getConnection();
			FwThreadInfoPO cond = new FwThreadInfoPO();

			for (int i = 0; i < pos.size(); i++) {
				// A single condition object is reused, with its id reset for each record.
				cond.setId(((FwThreadInfoPO) pos.get(i)).getId());
				// Zero updated rows means no record exists yet, as on the first flush after clean,
				// so the record is inserted with a creation date.
				if (POFactory.update(conn, cond, ((FwThreadInfoPO) pos.get(i))) <= 0) {
					((FwThreadInfoPO) pos.get(i)).setCreateDate(new Date());
					POFactory.insert(conn, ((FwThreadInfoPO) pos.get(i)));
				}
			}
		} catch (Throwable e) {
			ThreadMonitor.log.error("monitor刷新进程信息失败!", e);
			// The error is rethrown, so run's catch logs it a second time.
			throw e;
		} finally {
			DBService.getInstance().closeTransaction(DBService.NonContainedTxnManager, txn, true);
			DBService.getInstance().closeConnection(conn);
		}
	}

	/**
	 * 清空表
	 */
	private void clean() {
		Connection conn = null;
		Object txn = null;
		try {
			txn = DBService.getInstance().getTransaction(DBService.NonContainedTxnManager);
			conn = DBService.getInstance().getConnection();
			FwThreadInfoPO cond = new FwThreadInfoPO();
			POFactory.delete(conn, cond);
		} catch (Throwable e) {
			// Failures are logged only, and run continues into its flush loop.
			ThreadMonitor.log.error("monitor删除历史进程信息失败!", e);
		} finally {
			DBService.getInstance().closeTransaction(DBService.NonContainedTxnManager, txn, true);
			DBService.getInstance().closeConnection(conn);
		}
	}

	public void run() {
		try {
			int i = 0;
			// This first wait runs 60 one-second sleeps and ends early on stop; clean still runs
			// afterward, and the loop below then exits.
			while (!stopFlag && i++ < 60)
				Thread.sleep(1000);
			clean();
		} catch (Throwable t) {
		}
		while (true) {
			if (this.stopFlag)
				break;
			try {
				flushInfo();
				log.info("刷新系统进程状态到数据库！");
			} catch (Throwable e) {
				log.error("ThreadMonitor错误", e);
			} finally {
				try {
					// 按秒等待，以便及时响应停止标记
					long i = updateInterval / 1000;
					while (!stopFlag && i-- >= 0)
						Thread.sleep(1000);
				} catch (Throwable t) {
				}
			}
		}// while
	}

	@Override
	public void initialize(Map params) {
		String enable = (String) params.get("StartService");
		// Any other value leaves the thread unstarted, and a second start on the same thread
		// throws IllegalThreadStateException.
		if ("true".equalsIgnoreCase(enable)) {
			setName("ThreadMonitor");
			mon.start();
			log.info("进程监控程序启动成功！");
		}
	}

	@Override
	public void destroyService() throws FrameException {
		// stopFlag is volatile, so the running thread sees the change at its next check.
		this.stopFlag = true;
		synchronized (this.items) {
			// After clearing, later passes find nothing to write.
			this.items.clear();
		}
	}

	public String getSummary() {
		// The count includes the monitor itself, because it registers in its constructor.
		return this.msgService.getMessage("frm.sch.Monitor.Summery", items.size());
	}

	public String getDesc() {
		return this.msgService.getMessage("frm.sch.Monitor.Desc");
	}
}
