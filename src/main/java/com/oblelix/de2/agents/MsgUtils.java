/*
 * Static helpers shared by the agents: two genDebugInfo overloads build one-line log descriptions
 * of either a stored message record or a live DEMessage, and saveMsgToDB turns a received
 * DEMessage plus its file-server id into a new tracking record.
 */
package com.oblelix.de2.agents;

import com.oblelix.de2.DEMessage;
import com.oblelix.de2.po.DeMsgInfoPO;
import com.oblelix.po.POFactory;

import java.sql.Connection;
import java.util.Date;

public class MsgUtils {
    /**
     * A null record yields an empty builder, so callers can log it without a null check;
     * ReciveAgent depends on this on its sync path, where its record stays null.
     */
    public static StringBuilder genDebugInfo(DeMsgInfoPO po) {
        StringBuilder sbd = new StringBuilder();
        if (po == null)
            return sbd;
        sbd.append(" DeMsgInfoPO : MsgId=").append(po.getMsgId());
        sbd.append(" [").append(po.getMsgFrom()).append(" TO ").append(po.getMsgTo()).append("]");
        sbd.append(" Component=").append(po.getComponent());
        sbd.append(" AppName=").append(po.getAppName());
        sbd.append(" BizType=").append(po.getBizType());
        sbd.append(" MsgType=").append(po.getMsgType());
        sbd.append(" MsgFileId=").append(po.getMsgFileId());
        return sbd;
    }

    public static StringBuilder genDebugInfo(DEMessage msg) {
        StringBuilder sbd = new StringBuilder();
        if (msg == null)
            return sbd;
        sbd.append(" DEMsg: [").append(msg.getSource()).append(" TO ").append(msg.getDestination()).append("]");
        sbd.append(" MsgId=").append(msg.getMsgId());
        sbd.append(" AppName=").append(msg.getAppName());
        sbd.append(" BizType=").append(msg.getBizType());
        sbd.append(" Priority=").append(msg.getPriority());
        // Heads and content are reported only as sizes, with 0 when the collection is null, so the
        // payload itself is not written to the log.
        sbd.append(" Heads=").append(msg.getHeads() == null ? 0 : msg.getHeads().size());
        sbd.append(" Content=").append(msg.getContent() == null ? 0 : msg.getContent().size());
        return sbd;
    }

    /**
     * Creates the tracking record with process and tryTimes at 0. sndORrcv becomes MsgType;
     * ReciveAgent passes DE_MSG_RCV. Inserted on the caller's connection, so it commits or rolls
     * back with the caller's transaction.
     */
    public static DeMsgInfoPO saveMsgToDB(Connection conn, String componentName,
            int sndORrcv, DEMessage msg, Long fid) throws Exception {
        DeMsgInfoPO po = new DeMsgInfoPO();
        po.setMsgId(msg.getMsgId());
        po.setMsgFrom(msg.getSource());
        po.setMsgTo(msg.getDestination());
        po.setMsgPriority(msg.getPriority());
        po.setMsgType(sndORrcv);
        po.setMsgFileId(fid);
        po.setAppName(msg.getAppName());
        po.setBizType(msg.getBizType());
        po.setCreateDate(new Date());
        po.setProcess(0);
        po.setTryTimes(0);
        po.setComponent(componentName);
        // Insert errors propagate to the caller; in ReciveAgent they reach the catch block, which
        // rolls back the driver and closes the transaction with false.
        POFactory.insert(conn, po);
        return po;
    }
}
