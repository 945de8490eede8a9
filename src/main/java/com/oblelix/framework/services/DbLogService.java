/*
 * Background thread that buffers DataBean log records in memory and writes them to the database in
 * batches. writeLog queues records under a lock on logList and sets flushFlag once the queue
 * passes a threshold. run wakes when the flag is set or the interval ends, drains the queue and
 * passes the batch to writeLogToDB. The thread runs only when initialize sees StartService=true,
 * and destroyService ends the loop after the current pass.
 */
package com.oblelix.framework.services;

import com.oblelix.framework.Service;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.po.DataBean;
import com.oblelix.po.POFactory;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 专用记录应用日志的服务
 * 日志定时写入数据库
 * 
 * 可用配置：
 * StartService : true表示启动此服务，否则不启动，默认不启动
 *   
 */
public class DbLogService extends Thread implements Service {
	private static Logger logger = LogManager.getLogger(DbLogService.class);
	
	private static DbLogService service = new DbLogService();
	
	/**
	 * 写入间隔，单位毫秒
	 */
	private int flushInterval = 3000;
	
	/**
	 * 队列占用超过此比例时触发写入
	 */
	private float flushTrigger = 0.2f;
	
	/**
	 * 保存日志的队列最大记录数
	 */
	private int logBuffer = 100;
	
	/**
	 * 日志队列
	 */
	private LinkedList logList = new LinkedList();
	
	/**
	 * 服务关闭标志
	 */
	private volatile boolean stopFlag = false;
	
	/**
	 * 本次写入标志
	 */
	private volatile boolean flushFlag = false;
	
	/**
	 * 睡眠间隔，用于检测是否需要写入
	 */
	private int checkInterval = 100;
	
	private DbLogService() {
		super("DBLogService");
	}

	/**
	 * 单例模式
	 * @return
	 */
	public static DbLogService getInstance() {
		return service;
	}
	
	/* （非 Javadoc）
	 * @see com.oblelix.framework.Service#destroyService()
	 */
	public void destroyService() throws FrameException {
		stopFlag = true;
	}

	/* （非 Javadoc）
	 * @see com.oblelix.framework.Service#initialize(java.util.Map)
	 */
	public void initialize(Map params) throws FrameException {
		String st = (String)params.get("StartService");
		// Any value other than "true", ignoring case, leaves the thread unstarted, and writeLog
		// then drops every record because isAlive is false.
		if(st == null || !"true".equalsIgnoreCase(st)) 
			return;
		
		// A Thread can be started only once, so a second initialize with StartService=true throws
		// IllegalThreadStateException.
		service.start();
	}
	
	public void writeLog(Object obj) {
		if(obj == null)
			return;
		
		//记录当前线程是否不运行了，如果是就不需要线程处理
		if(!isAlive()) {
			return;
		}
		
		if(obj instanceof DataBean) {
			logger.debug("\u6dfb\u52a0\u65e5\u5fd7\uff1a " + obj.toString()); //记录所有的日志
			synchronized(logList) {
				// The queue holds at most logBuffer records; once it is full, new records are
				// dropped rather than blocking the caller.
				if(logList.size() < logBuffer) { //可以继续往里面写
					logList.addLast(obj);
				} else { //丢弃
					logger.debug("\u65e5\u5fd7\u961f\u5217\u6ee1,\u5ffd\u7565\u8be5\u8bb0\u5f55\uff1a" + obj.toString());
				}
				// With the defaults of 100 and 0.2, a flush is requested as soon as the queue
				// holds more than 20 records.
				if(logList.size() > logBuffer * flushTrigger) { //超过比率，引发写入
					flushFlag = true;
				}
			}
		} else {
			logger.warn("\u975ePO\u5bf9\u8c61\u4e0d\u5199\u5165\u6570\u636e\u5e93!" + obj.toString());
		}
		
	}

	/* （非 Javadoc）
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		logger.info("DBLogService \u542f\u52a8!");
		while(!stopFlag) {
			// Each pass waits in checkInterval steps, up to flushInterval/checkInterval+1 sleeps
			// (31 sleeps of 100 ms with the defaults), and stops waiting early once flushFlag is
			// set.
			try {
				//检测队列
				for(int i=flushInterval/checkInterval;!flushFlag&&i>=0;i--)
					Thread.sleep(checkInterval);
				
				//创建临时队列
				LinkedList tmp = new LinkedList();
				// Records are moved to a local list under the lock and written after the lock is
				// released, so writeLog callers never wait on database work; flushFlag is cleared
				// together with the drain.
				synchronized(logList) {
					while(logList.size() > 0) {
						tmp.addLast(logList.removeFirst());
					}
					flushFlag = false;
				}
				if(tmp.size() > 0) { 
					writeLogToDB(tmp);
				}
			}catch(Throwable t) {
				logger.error("DBLogService ERROR!", t);
			}
		}	
		
		logger.info("DBLogService \u5173\u95ed!");
	}

	/**
	 * 写入数据库
	 * @param logs
	 */
	private void writeLogToDB(LinkedList logs) {
		Object txn = null;
		Connection conn = null;
		int succ = 0;
		int fail = 0;
		Object obj = null;
		try {
			txn = DBService.getInstance().getTransaction(DBService.NonContainedTxnManager);
			conn = DBService.getInstance().getConnection();
			// Each record is inserted separately; a failing insert is counted and logged at debug
			// level, and the rest of the batch continues.
			while(logs.size() > 0) {
				obj = logs.removeFirst();
				try {
					POFactory.insert(conn, (DataBean)obj);
					succ++;
				}catch(Throwable e) {
					fail++;
					logger.debug("\u65e5\u5fd7\u8bb0\u5f55\u5199\u5165\u6570\u636e\u5e93\u5931\u8d25", e);
				}
			}
		}catch(Throwable e) {
			logger.error("\u65e5\u5fd7\u5199\u5165\u6570\u636e\u5e93\u5931\u8d25!", e);
		}finally {
			try {
				// Runs whether or not the inserts succeeded: it closes the transaction and
				// connection, then logs the success and failure counts. An error while closing is
				// logged, not thrown.
				DBService.getInstance().closeTransaction(DBService.NonContainedTxnManager, txn, true);
				DBService.getInstance().closeConnection(conn); 
				logger.info("\u672c\u6b21\u5199\u5165" + (succ + fail) + "\u6761! \u6210\u529f:" + succ + " \u5931\u8d25" + fail);
			}catch(Throwable t) {
				logger.error("\u5173\u95ed\u4e8b\u52a1\u6216\u6570\u636e\u5e93\u5931\u8d25 : ", t);
			}
		}
	}
	
	
}
