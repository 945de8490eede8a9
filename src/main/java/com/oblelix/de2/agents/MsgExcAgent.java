/*
 * Runs a worker thread that repeatedly takes a message id from the AgentMng, loads the matching
 * received-message record through a locking lookup, rebuilds the DEMessage from its stored file
 * and executes it through ActExecutor. Loading and the status update each open and close their own
 * transaction and connection, so execution itself runs outside any transaction opened here. The
 * outcome of execution decides whether the record is marked succeeded or failed, and the two
 * counters feed getSummary. stopThread sets a volatile flag that ends both the startup wait and
 * the main loop.
 */
package com.oblelix.de2.agents;

import com.oblelix.de2.DEConstant;
import com.oblelix.de2.DEDriverAdapter;
import com.oblelix.de2.DEMessage;
import com.oblelix.de2.po.DeMsgInfoPO;
import com.oblelix.de2.po.DeMsgInfoPOFactory;
import com.oblelix.fileserver.FileServerService;
import com.oblelix.framework.services.DBService;
import com.oblelix.monitor.BaseThread;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MsgExcAgent extends BaseThread {
    private static Logger loger = LogManager.getLogger(MsgExcAgent.class);
    /**
     * Volatile so that a stopThread call from another thread is seen by the loops in run.
     */
    private volatile boolean stopFlag = false;
    private int success;
    private int failed;
    private DEDriverAdapter driAdapter = null;
    private AgentMng mng = null;

    public String getDesc() {
        return "消息执行代理";
    }

    public String getSummary() {
        return "处理消息成功" + this.success + "条，失败" + this.failed + "条！";
    }

    public MsgExcAgent(DEDriverAdapter driAdapter, AgentMng mng,
            ThreadGroup g, String name) {
        super(g, name);
        setType(AgentConstant.AGENT_TYPE_EXC);
        this.driAdapter = driAdapter;
        this.mng = mng;
    }

    public void run() {
        register();
        // Startup delay: the count goes from 1200 down to 0, so up to 1201 sleeps of
        // START_WAITING_INTERVAL, cut short as soon as stopFlag is set; interruptions are ignored.
        int i = 1200;
        for (; (!this.stopFlag) && (i >= 0); i--)
            try {
                Thread.sleep(AgentConstant.START_WAITING_INTERVAL);
            } catch (Throwable t) {
            }
        long time = 0L;
        // Each pass handles at most one message; doTask returns -1 when nothing was loaded, and
        // only positive durations are logged.
        while (!this.stopFlag) {
            time = 0L;
            try {
                time = doTask();
            } catch (Throwable e) {
                loger.error("doTask执行错误", e);
            }
            if (time > 0L)
                loger.info("处理消息用时 ：" + time + "ms.");
        }
        remove();
    }

    private long doTask() {
        long st = System.currentTimeMillis();
        DEMessage demsg = null;
        try {
            // A null id means the manager had no message to hand out; the cast expects the manager
            // to supply Long values.
            Long id = (Long) this.mng.getExcMsgId();
            if (id == null)
                return -1L;
            loger.debug("获得消息id: " + id);
            demsg = loadMsg(id.longValue());
            if (demsg == null)
                return -1L;
            loger.debug("锁定消息 :" + MsgUtils.genDebugInfo(demsg));
            try {
                ActExecutor.executeAction(demsg);

                loger.info("处理消息成功 :" + MsgUtils.genDebugInfo(demsg));
            } catch (Throwable e) {
                loger.error("处理消息失败 :" + MsgUtils.genDebugInfo(demsg), e);
                // Rethrown so that the outer catch marks the record failed and counts it, while
                // only this inner catch logs the message details.
                throw e;
            }

            updateMsgInfoPO(true, demsg);
            this.success += 1;
        } catch (Throwable e) {
            updateMsgInfoPO(false, demsg);
            this.failed += 1;
        }
        return System.currentTimeMillis() - st;
    }

    public void stopThread() {
        this.stopFlag = true;
    }

    /**
     * Marks the record as succeeded or failed in its own transaction, passing DE_MSG_RCV as the
     * message type on both paths; any error is logged and swallowed, so a failed status update
     * leaves the success and failed counters as doTask set them.
     */
    private void updateMsgInfoPO(boolean success, DEMessage demsg) {
        Object txn = null;
        Connection conn = null;
        try {
            txn = DBService.getInstance().getTransaction(
                    DBService.NonContainedTxnManager);
            conn = DBService.getInstance().getConnection();
            if (success)
                DeMsgInfoPOFactory.updateSuccess(conn, demsg.getMsgId(), DEConstant.DE_MSG_RCV);
            else
                DeMsgInfoPOFactory.updateFailed(conn, demsg.getMsgId(), DEConstant.DE_MSG_RCV);
        } catch (Throwable e) {
            loger.error("更新消息状态失败 ", e);
        } finally {
            // Cleanup runs whether or not the update threw, and closeTransaction is given true in
            // both cases.
            try {
                DBService.getInstance().closeTransaction(
                        DBService.NonContainedTxnManager, txn, true);
                DBService.getInstance().closeConnection(conn);
            } catch (Throwable t) {
                loger.error("关闭事务出错", t);
            }
        }
    }

    /**
     * Reads the record by primary key through the locking lookup, streams its stored file from the
     * file server into memory and converts the bytes back into a DEMessage with the adapter's
     * convertor; returns null when the record is missing or when any step throws, after logging
     * the error.
     */
    private DEMessage loadMsg(long id) {
        Object txn = null;
        Connection conn = null;

        try {
            txn = DBService.getInstance().getTransaction(
                    DBService.NonContainedTxnManager);
            conn = DBService.getInstance().getConnection();
            DeMsgInfoPO msg = DeMsgInfoPOFactory.getMsgInfoByPKAndLockRecord(
                    conn, id, DEConstant.DE_MSG_RCV);
            if (msg == null) {
                return null;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            FileServerService.getInstance().readFile(conn, msg.getMsgFileId(),
                    this.driAdapter.getAdapterName(), msg.getMsgTo(), bos);

            // The finally block still runs after this return, closing the transaction and
            // connection before the message is executed.
            return this.driAdapter.getMsgConvertor().convert(bos.toByteArray());
        } catch (Throwable e) {
            loger.error("读取消息出错", e);

        } finally {
            try {
                DBService.getInstance().closeTransaction(
                        DBService.NonContainedTxnManager, txn, true);
                DBService.getInstance().closeConnection(conn);
            } catch (Throwable t) {
                loger.error("关闭事务出错", t);
            }

        }

        return null;
    }
}
