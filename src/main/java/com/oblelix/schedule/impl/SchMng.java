/*
 * A singleton manager thread feeds a queue of plans, guarded by its own lock, that worker threads
 * drain. The constructor starts the manager and WORKER_COUNT workers, but only when START_SERVICE
 * is set. After a startup delay, run repeatedly opens a transaction and a connection, loads due
 * plans at the back of the queue when it is empty, closes both, and sleeps for MNG_QUERY_INTERVAL.
 * addTaskPlan puts manual runs at the front, workers poll with getTaskPlanItem, and stopThread
 * sets the shared stop flag and joins the workers.
 */
package com.oblelix.schedule.impl;

import com.oblelix.framework.services.DBService;
import com.oblelix.framework.services.MessageService;
import com.oblelix.monitor.BaseThread;
import com.oblelix.monitor.MonitorConstant;
import com.oblelix.po.DynaBean;
import com.oblelix.schedule.SchConstant;
import com.oblelix.schedule.po.TsTaskPlanPOFactory;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 计划任务管理进程
 * 功  能：定时扫描数据库计划任务表，将满足执行条件的计划任务加入任务队列，
 *        由计划任务执行进程取出执行
 */
public class SchMng extends BaseThread {
    /** 日志对象 */
    private static Logger log                 = LogManager.getLogger(SchConstant.LOG_SCH);
    /**
     * Supplies the texts for getSummary and getDesc.
     */
    private static MessageService msgService   = MessageService.getInstance();  
    
    /** 单体实例 */
    private static SchMng mng = null;
    /**
     * 返回管理器特定实例，采用单体模式，
     * 保证范围管理器唯一性
     * 
     * @return 特定实例
     */
    public synchronized static SchMng getInstance(){
        // getInstance is synchronized, so only one instance is ever built, and only one set of
        // threads.
        if(mng==null) {
            mng = new SchMng();
        }
        return mng;
    }

    // 计划任务队列
    private LinkedList<SchParams> taskQueue    = new LinkedList<SchParams>();
    // 计划任务工作队列
    private ThreadGroup           workers      = new ThreadGroup("SchWorker");
    // 退出标志
    private volatile boolean      stopFlag     = false;
    
    /**
     * Total plans ever queued, shown by getSummary. It is updated under the taskQueue lock.
     */
    private int                   count        = 0;
    
    /** 构造函数：单体模式 */
    private SchMng() {
        // If the service is off, the instance is built without starting any thread; because
        // getInstance caches it, later calls will not start threads either.
        if(!SchConstant.START_SERVICE) return;
        
        setName("SchMng");
        setType(MonitorConstant.THREAD_TYPE_SCHMANAGER);
        
        // 启动计划任务管理线程
        start();
        log.info("计划任务管理进程启动！");
        
        // 设置并启动计划任务执行进程
        for(int i=0; i<SchConstant.WORKER_COUNT; i++) {
            Thread t = new Worker(workers, SchConstant.WORKER_PREFIX + "-" + i);
            t.start();
            log.info("计划任务执行进程[" + t.getName() + "]启动!");
        }
        
        log.info("计划任务管理进程及计划任务执行进程启动完成。");
    }
    
    public void run() {
        // 加入守护程序
        register();
        
        // 延时60秒，等等其他服务正常启动
        Object txn = null;
        Connection conn = null;
        try {
            try {
                // The wait is at most 60 one-second sleeps, checking the flag each second, so a
                // stop request ends it within about a second. An interrupt is swallowed and ends
                // the wait early.
                for(int i=0;!stopFlag && (i++<60);) {
                    Thread.sleep(1000);
                }
            } catch(Throwable e) {
            }
            
            while(!stopFlag) {
                // Cleared first, so a failure below does not leave the last pass's closed handles.
                txn = null;
                conn = null;
                try {
                    txn = DBService.getInstance().getTransaction(DBService.NonContainedTxnManager);
                    conn = DBService.getInstance().getConnection();
                } catch(Throwable e) {
                    log.error("取事务或者数据库连接失败", e);
                }
                
                // If either resource could not be obtained, this pass does not scan, but the close
                // below still runs.
                if(txn!=null && conn!=null) {
    	            // 查询数据库计划任务表，将满足执行条件的计划任务加入
    	            synchronized(taskQueue) {
    	                // The scan runs only when the queue is empty, so a due plan still waiting
    	                // from the last pass is not queued twice. Workers are blocked on the lock
    	                // while it loads, and notifyAll wakes them afterwards.
    	                if(taskQueue.size()==0) {
    	                    log.info("计划任务管理进程扫描数据库计划任务表！");
    	                    loadTaskPlan(conn);
    	                    taskQueue.notifyAll();
    	                }
    	            }
                }

	            try {
	                // The transaction is always committed (true) here, because the scan itself
	                // only reads.
	                DBService.getInstance().closeTransaction(DBService.NonContainedTxnManager, txn, true);
	                DBService.getInstance().closeConnection(conn);
	            } catch(Throwable e) {
	                log.error("关闭事务或者数据库连接失败", e);
	            }

	            try {
	                // The interval is turned into one-second sleeps; (i--)>=0 runs i+1 times, so
	                // 300000 ms gives 301 sleeps, each followed by a check of the flag.
	                long i = SchConstant.MNG_QUERY_INTERVAL / 1000;
	                while(!stopFlag && (i--)>=0) {
	                    Thread.sleep(1000);
	                    if(stopFlag) break;
	                }
	            } catch(Throwable e) {
	            }
            }
        } catch (Throwable e) {
        	log.fatal("计划任务管理进程错误！", e);
        }
        
        remove();
    }
    
    /**
     * 加载计划任务表中所有计划任务，加入到计划任务队列
     * @param conn
     */
    private void loadTaskPlan(Connection conn) {
        try {
            // A null id is passed here, whereas addTaskPlan passes a specific plan id.
            List result = TsTaskPlanPOFactory.queryAllTaskPlan(conn, null);
            SchParams param = null;
            for(int i=0; i<result.size(); i++) {
                param = getSchParams((DynaBean)result.get(i));
                // Only plans that SchUtil finds due from their repeat type, execute time and last
                // run are queued. The caller holds the taskQueue lock, which also covers count.
                if(SchUtil.canBeExecute(param.getRepeatType() ,param.getExecuteTime(), param.getLastExecute())) {
                    param.setInvokeType(SchConstant.EXEC_TYPE_SYSTEM);
                    taskQueue.addLast(param);
                    count ++;
                    
                    log.info("计划任务管理进程添加 [id=" + param.getPlanId() + ";owner=" + param.getPlanOwner() + ";name=" + param.getPlanName() + "] 到任务队列。");
                }
            }
        } catch(Throwable t) {
            // Failures are only logged, and plans already added in this pass stay in the queue.
            log.error("读取计划任务出错", t);
        }
    }

    /**
     * 根据查询结果对象形成执行参数封装类对象
     * @param bean
     * @return
     */
    private SchParams getSchParams(DynaBean bean) {
        // Copies one row's columns onto a new SchParams. The invoke type and the result fields are
        // left unset for the caller and the executor.
        SchParams pm = new SchParams();
        pm.setPlanId(bean.getLong("PLAN_ID"));
        pm.setTaskId(bean.getLong("TASK_ID"));
        pm.setActionId(bean.getString("ACTION_ID"));
        pm.setActionName(bean.getString("ACTION_NAME"));
        pm.setTaskType(bean.getString("TASK_TYPE"));
        pm.setTaskDuration(bean.getLong("TASK_DURATION"));
        pm.setP1Name(bean.getString("P1_NAME"));
        pm.setP2Name(bean.getString("P2_NAME"));
        pm.setP3Name(bean.getString("P3_NAME"));
        pm.setP4Name(bean.getString("P4_NAME"));
        pm.setP5Name(bean.getString("P5_NAME"));
        pm.setPlanOwner(bean.getString("PLAN_OWNER"));
        pm.setPlanName(bean.getString("PLAN_NAME"));
        pm.setRepeatType(bean.getString("REPEAT_TYPE"));
        pm.setExecuteTime(bean.getString("EXECUTE_TIME"));
        pm.setLastExecute(bean.getDate("LAST_EXECUTE"));
        pm.setExecuteCount(bean.getLong("EXECUTE_COUNT"));
        pm.setP1Value(bean.getString("P1_VALUE"));
        pm.setP2Value(bean.getString("P2_VALUE"));
        pm.setP3Value(bean.getString("P3_VALUE"));
        pm.setP4Value(bean.getString("P4_VALUE"));
        pm.setP5Value(bean.getString("P5_VALUE"));
		return pm;
	}

    /**
     * 将计划任务按照标识加入计划任务队列，由系统管理器调用
     * @param planId 计划任务标识
     * @throws Exception
     */
    public void addTaskPlan(Connection conn, Long planId) throws Exception {
        try {
            // A null id returns silently, without querying or raising an error.
            if(planId==null) return;
            
            List result = TsTaskPlanPOFactory.queryAllTaskPlan(conn, planId);
            SchParams param = null;
            for(int i=0; i<result.size(); i++) {
                param = getSchParams((DynaBean)result.get(i));
                // Manual runs skip the due check and are queued whatever their schedule.
                param.setInvokeType(SchConstant.EXEC_TYPE_MANUAL);
                // 立即执行，加入队列首部
                synchronized(taskQueue) {
                    // Each row takes the lock separately and goes to the front, so if the query
                    // returns A then B, the queue starts B, A, ahead of any system plans.
                    taskQueue.addFirst(param);
                    taskQueue.notifyAll();
                    count ++;
                }
                
                log.info("用户手工添加任务 [id=" + param.getPlanId() + ";owner=" + param.getPlanOwner() + ";name=" + param.getPlanName() + "] 到任务队列。");
            }
        } catch(Exception t) {
            log.error("手工添加计划任务出错", t);
            // The error is logged and then passed back to ScheduleService.addTaskPlan's caller.
            throw t;
        }
    }
    
    /**
     * 取下一个计划任务项，由计划任务执行进程调用
     * @return
     */
    public SchParams getTaskPlanItem() {
        // Returns the head of the queue, or null after waiting up to 1 s, even when woken by
        // notifyAll, so callers must poll in a loop. wait releases the lock while it waits.
        try {
            synchronized(taskQueue) {
                if(taskQueue.size()>0)
                    return taskQueue.removeFirst();
                
                taskQueue.wait(1000);
            }
            return null;
        } catch(Throwable t) {
            log.error("任务执行进程取任务项错误", t);
            return null;
        }
    }

    /**
     * 停止计划任务管理进程及所有计划任务执行进程，由ScheduleService销毁服务时调用
     */
    public void stopThread() throws Exception {
        // The flag is set first so the manager stops scanning. activeCount is only an estimate, so
        // enumerate may leave trailing null slots, which the branches below skip.
        stopFlag = true;
        Thread[] ths = new Thread[workers.activeCount()];
        workers.enumerate(ths);
        for(int i=0; i<ths.length; i++) {
            if(ths[i] instanceof Worker){
                log.info("\t正在停止子进程 " + ths[i].toString() + " ...");
                ((Worker)ths[i]).stopThread();
                // Workers are joined one at a time, and the manager thread itself is not joined
                // here.
                ths[i].join();
                log.info("\t子进程 " + ths[i].toString() + " 已停止");
            }
            else if(ths[i]!=null)
                log.info("\t" + ths[i].toString() + " : "+ ths[i].getClass().getName());
        }
    }
    
    public String getSummary() {
        // count includes both scanned and manual plans and is never reset.
        return msgService.getMessage("frm.sch.Manager.Summery", Integer.valueOf(count));
    }

    public String getDesc() {
        return msgService.getMessage("frm.sch.Manager.Desc");
    }
}
