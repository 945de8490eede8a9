/*
 * Runs one driver adapter's message agents and feeds them message ids. The constructor starts this
 * manager's own thread, loads the receive ports and starts a QueueDetector with those ports
 * enabled. It then starts receive agents for each port, send agents and execution agents, each
 * kind in its own thread group. run refills two shared id lists from the database whenever they
 * are empty, and agents take ids from them through getOutMsgId and getExcMsgId. stopThread sets
 * the stop flag, then stops and joins the detector, execution, send and receive threads in that
 * order.
 */
package com.oblelix.de2.agents;

import com.oblelix.de2.DEDriverAdapter;
import com.oblelix.de2.po.DeMsgInfoPOFactory;
import com.oblelix.framework.services.DBService;
import com.oblelix.monitor.BaseThread;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AgentMng extends BaseThread {
	private static Logger loger = LogManager.getLogger(AgentMng.class);
	private DEDriverAdapter driAdapter = null;

	/**
	 * Used only to pick which queued id an agent gets next.
	 */
	private Random rnd = new Random(System.currentTimeMillis());
	private ThreadGroup snds = new ThreadGroup(AgentConstant.AGENT_TYPE_SND);
	private ThreadGroup rcvs = new ThreadGroup(AgentConstant.AGENT_TYPE_RCV);
	private ThreadGroup exec = new ThreadGroup(AgentConstant.AGENT_TYPE_EXC);

	private ThreadGroup mons = new ThreadGroup("MON");
	private QueueDetector mon = null;

	/**
	 * Ids of messages to send, guarded by its own monitor; run fills it and notifies, getOutMsgId
	 * removes from it.
	 */
	private LinkedList outMsgIds = new LinkedList();
	private LinkedList excMsgIds = new LinkedList();
	private List recivePorts = null;
	/**
	 * Set by stopThread on another thread and polled by every sleep step in run, so the loop ends
	 * within about 200 ms.
	 */
	private volatile boolean stopFlag = false;

	@Override
	public String getDesc() {
		return getName() + " agents manager!";
	}

	/**
	 * Running totals of ids loaded since start, reported by getSummary.
	 */
	private int sendCount;
	private int execCount;

	private Connection conn = null;
	private Object txn = null;

	public String getSummary() {
		return "共读取需要发送的消息" + sendCount + "条；" + "需要执行的消息" + execCount
				+ "条";
	}

	public AgentMng(DEDriverAdapter driAdapter) {
		this.driAdapter = driAdapter;
		setName(driAdapter.getAdapterName() + "-AgentMng");
		setType("AgentMng");

		// 启动线程循环
		start();
		loger.info(getName() + " 代理管理启动成功！");

		// 启动队列监测代理
		recivePorts = loadRecivePort();
		mon = new QueueDetector(mons, this.driAdapter.getAdapterName() + "-DCT-0", this.driAdapter);
		for (int i = 0; i < recivePorts.size(); i++) {
			mon.enableService((String) recivePorts.get(i));
		}
		mon.start();
		loger.info("DE消息接受代理[" + mon.getName() + "]启动成功！");

		// 为每一个地址发布一定数量的消息接受代理
		for (int i = 0; i < recivePorts.size(); i++) {
			for (int j = 0; j < AgentConstant.AGENTMNG_RECIVE_AGENT_NUM_PER_RECIVE_QUEUE; j++) {
				// Gives each receive agent a unique number: with 2 agents per port, the second
				// agent of port 1 gets 1 × 2 + 1 = 3.
				int id = i
						* AgentConstant.AGENTMNG_RECIVE_AGENT_NUM_PER_RECIVE_QUEUE
						+ j;
				Thread t = new ReciveAgent(driAdapter, this,
						(String) recivePorts.get(i), rcvs,
						driAdapter.getAdapterName() + "-" + AgentConstant.AGENT_TYPE_RCV + "-" + id);
				t.start();
				loger.info("DE消息接受代理[" + t.getName() + "]启动成功！");
			}
		}

		// 发布一定数量的存储队列消息代理
		for (int i = 0; i < AgentConstant.AGENTMNG_SEND_AGENT_NUM; i++) {
			Thread t = new SendAgent(this, this.driAdapter, snds,
					driAdapter.getAdapterName() + "-" + AgentConstant.AGENT_TYPE_SND + "-" + i);
			t.start();
			loger.info("DE消息发送代理[" + t.getName() + "]启动成功！");
		}

		// 发布一定数量的消息执行代理
		for (int i = 0; i < AgentConstant.AGENTMNG_MSG_EXC_AGENT_NUM; i++) {
			Thread t = new MsgExcAgent(driAdapter, this, exec,
					driAdapter.getAdapterName() + "-" + AgentConstant.AGENT_TYPE_EXC + "-" + i);
			t.start();
			loger.info("DE消息执行代理[" + t.getName() + "]启动成功！");
		}

		loger.info(driAdapter.getAdapterName() + " DE启动完成！");
	}

	private List loadRecivePort() {
		try {
			// Uses the txn and conn fields; the finally block closes them with true whether
			// loading succeeded or not.
			txn = DBService.getInstance().getTransaction(
					DBService.NonContainedTxnManager);
			conn = DBService.getInstance().getConnection();
			return driAdapter.loadRecivePort(conn);
		} catch (Throwable t) {
			loger.error("读取本地接收信息出错", t);
			// No receive port is served rather than failing the manager on a null list.
			return new LinkedList();
		} finally {
			try {
				DBService.getInstance().closeTransaction(
						DBService.NonContainedTxnManager, txn, true);
				DBService.getInstance().closeConnection(conn);
			} catch (Throwable t) {
				loger.error("关闭事务或数据库出错!", t);
			}
		}
	}

	/**
	 * A failed query is logged and yields an empty list, so that pass simply adds nothing.
	 */
	private List loadOutMsgIds(Connection conn) {
		try {
			return DeMsgInfoPOFactory.queryMsgIdsForSendMsg(conn,
					driAdapter.getAdapterName(),
					AgentConstant.AGENTMNG_FETCH_MSG_SIZE);
		} catch (Throwable t) {
			loger.error(t);
		}
		return new LinkedList();
	}

	private List loadExcMsgIds(Connection conn) {
		try {
			return DeMsgInfoPOFactory.queryMsgIdsForExcMsg(conn,
					driAdapter.getAdapterName(),
					AgentConstant.AGENTMNG_FETCH_MSG_SIZE);
		} catch (Throwable t) {
			loger.error(t);
		}
		return new LinkedList();
	}

	public void run() {
		StringBuilder sbuf = new StringBuilder();
		register();
		int i = 0;
		// Counts down from 250 to 0, 251 sleeps of 200 ms, about 50.2 s, ended early once stopFlag
		// is set.
		for (i = 250; !stopFlag && i >= 0; i--) {
			try {
				Thread.sleep(200);
			} catch (Throwable e) {
			}
		}

		while (!stopFlag) {
			// Cleared first, so a failure below does not leave the last pass's closed handles.
			txn = null;
			conn = null;
			try {
				txn = DBService.getInstance().getTransaction(
						DBService.NonContainedTxnManager);
				conn = DBService.getInstance().getConnection();
			} catch (Throwable e) {
				loger.error("取事务或者数据库连接失败", e);
			}
			synchronized (outMsgIds) {
				// Refills only a fully drained list, so ids already queued are not added again;
				// notifyAll wakes agents waiting in getOutMsgId.
				if (txn != null && conn != null && outMsgIds.size() == 0) {
					List li = loadOutMsgIds(conn);
					outMsgIds.addAll(li);
					// The list was empty before addAll, so this adds exactly the number of ids
					// just loaded.
					sendCount += outMsgIds.size();
					outMsgIds.notifyAll();
				}
			}
			synchronized (excMsgIds) {
				if (txn != null && conn != null && excMsgIds.size() == 0) {
					List li = loadExcMsgIds(conn);
					excMsgIds.addAll(li);
					execCount += excMsgIds.size();
					excMsgIds.notifyAll();
				}
			}
			try {
				DBService.getInstance().closeTransaction(
						DBService.NonContainedTxnManager, txn, true);
				DBService.getInstance().closeConnection(conn);
			} catch (Throwable t) {
				loger.error("关闭事务或者数据库连接失败", t);
			}
			sbuf.setLength(0);
			// Status line of live against configured thread counts, e.g. RCV[3/4] with two ports
			// and two agents per port, plus the ids still queued.
			sbuf.append(driAdapter.getAdapterName()).append(" AgentMng ")
					.append("RCV[").append(rcvs.activeCount()).append("/")
					.append(recivePorts.size() * AgentConstant.AGENTMNG_RECIVE_AGENT_NUM_PER_RECIVE_QUEUE).append("] ")
					.append("SND[").append(snds.activeCount()).append("/")
					.append(AgentConstant.AGENTMNG_SEND_AGENT_NUM).append("] ")
					.append("EXC[").append(exec.activeCount()).append("/")
					.append(AgentConstant.AGENTMNG_MSG_EXC_AGENT_NUM).append("] ")
					.append("SndQueue[").append(outMsgIds.size()).append("] ")
					.append("ExcQueue[").append(excMsgIds.size()).append("] ");

			loger.info(sbuf.toString());

			// Sleeps in 200 ms steps rather than one long sleep so a stop request is seen quickly.
			for (i = AgentConstant.AGENTMNG_FETCH_MSG_INTERVAL / 200; !stopFlag
					&& i >= 0; i--) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}
		}
		// Runs only after stopFlag ends the loop.
		remove();
	}

	public Object getOutMsgId() {
		Object id = null;
		synchronized (outMsgIds) {
			// Takes a random element, not the head; on an empty list it waits up to
			// QUEUES_UNREACHABLE_WAIT or until a refill's notifyAll, then returns null even if ids
			// arrived, so callers must ask again.
			if (outMsgIds.size() > 0)
				id = outMsgIds.remove(rnd.nextInt(outMsgIds.size()));
			try {
				if (id != null)
					return id;
				outMsgIds.wait(AgentConstant.QUEUES_UNREACHABLE_WAIT);
			} catch (Exception e) {
				loger.error(Thread.currentThread().getName() + " get msg id error! ", e);
			}
		}
		return null;
	}

	public Object getExcMsgId() {
		Object id = null;
		synchronized (excMsgIds) {
			if (excMsgIds.size() > 0)
				id = excMsgIds.remove(rnd.nextInt(excMsgIds.size()));
			try {
				if (id != null)
					return id;
				excMsgIds.wait(AgentConstant.QUEUES_UNREACHABLE_WAIT);
			} catch (Exception e) {
				loger.error(Thread.currentThread().getName() + " get msg id error! ", e);
			}
		}
		return null;
	}

	public void stopThread() throws Exception {
		stopFlag = true;
		// Only threads alive at enumeration are seen; threads of any other class are just logged.
		Thread[] mon = new Thread[mons.activeCount()];
		mons.enumerate(mon);
		for (int i = 0; i < mon.length; i++) {
			if (mon[i] instanceof QueueDetector) {
				loger.info("\t正在停止子进程 " + mon[i].toString() + " ...");
				((QueueDetector) mon[i]).stopThread();
				((QueueDetector) mon[i]).join();
				loger.info("\t子进程 " + mon[i].toString() + " 已经停止.");
			} else {
				loger.info("\t" + mon[i].toString() + " " + mon[i].getClass().getName());
			}
		}
		Thread[] exc = new Thread[exec.activeCount()];
		exec.enumerate(exc);
		// An exception while stopping a detector, execution or send agent propagates and leaves
		// later groups running; receive agent failures are only logged at debug.
		for (int i = 0; i < exc.length; i++) {
			if (exc[i] instanceof MsgExcAgent) {
				loger.info("\t正在停止子进程 " + exc[i].toString() + " ...");
				((MsgExcAgent) exc[i]).stopThread();
				((MsgExcAgent) exc[i]).join();
				loger.info("\t子进程 " + exc[i].toString() + " 已经停止.");
			} else {
				loger.info("\t" + exc[i].toString() + " " + exc[i].getClass().getName());
			}
		}
		Thread[] snd = new Thread[snds.activeCount()];
		snds.enumerate(snd);
		for (int i = 0; i < snd.length; i++) {
			if (snd[i] instanceof SendAgent) {
				loger.info("\t正在停止子进程 " + snd[i].toString() + " ...");
				((SendAgent) snd[i]).stopThread();
				((SendAgent) snd[i]).join();
				loger.info("\t子进程 " + snd[i].toString() + " 已经停止.");
			} else {
				loger.info("\t" + snd[i].toString() + " " + snd[i].getClass().getName());
			}
		}
		Thread[] rcv = new Thread[rcvs.activeCount()];
		rcvs.enumerate(rcv);
		for (int i = 0; i < rcv.length; i++) {
			if (rcv[i] instanceof ReciveAgent) {
				try {
					loger.info("\t正在停止子进程 " + rcv[i].toString() + " ...");
					((ReciveAgent) rcv[i]).stopThread();
					((ReciveAgent) rcv[i]).join();
					loger.info("\t子进程 " + rcv[i].toString() + " 已经停止.");
				} catch (Throwable t) {
					loger.debug(t);
				}
			} else {
				loger.info("\t" + rcv[i].toString() + " " + rcv[i].getClass().getName());
			}
		}
	}

	public void changeQueueStatus(String url, boolean isActive) {
		// A null or blank address is ignored rather than passed to the detector.
		if (url == null || url.trim().length() == 0)
			return;
		if (isActive)
			mon.enableService(url);
		else
			mon.disableService(url);
	}

	public boolean checkQueueStatus(String url) {
		return mon.checkService(url);
	}

	public boolean hasValidQueue() {
		// True when the detector currently reports some service address.
		return mon.getServiceURL() != null;
	}
}
