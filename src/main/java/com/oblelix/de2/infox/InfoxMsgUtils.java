/*
 * Builds one-line log descriptions of node records and InfoX messages, and checks that a DEMessage
 * has the fields the driver needs before sending.
 */
package com.oblelix.de2.infox;

import com.oblelix.de2.DEException;
import com.oblelix.de2.DEMessage;
import com.oblelix.de2.infox.po.IxNodeInfoPO;
import com.oblelix.infox.client.InfoXMessage;

public class InfoxMsgUtils {
    public static StringBuilder genDebugInfo(IxNodeInfoPO po) {
        StringBuilder sbd = new StringBuilder();
        // A null record gives an empty builder, so the caller's log line still prints its own
        // prefix.
        if (po == null)
            return sbd;
        sbd.append(" IxNodeInfoPO : id=" + po.getId());
        sbd.append(" QueueName=" + po.getQueueName());
        sbd.append(" Domain=" + po.getDomain());
        sbd.append(" NodeCode=" + po.getNodeCode());
        sbd.append(" Host=" + po.getHost());
        sbd.append(" Port=" + po.getPort());
        return sbd;
    }

    public static StringBuilder genDebugInfo(InfoXMessage msg) {
        StringBuilder sbd = new StringBuilder();
        if (msg == null)
            return sbd;
        // Content is left out; only identifiers and routing codes are written.
        sbd.append(" InfoXMessage : id=" + msg.getId());
        sbd.append(" Source=" + msg.getSource());
        sbd.append(" Destination=" + msg.getDestination());
        sbd.append(" Application=" + msg.getApplication());
        sbd.append(" AppType=" + msg.getAppType());
        sbd.append(" BizCode1=" + msg.getBusinessCode1());
        sbd.append(" BizCode2=" + msg.getBusinessCode2());
        sbd.append(" BizCode3=" + msg.getBusinessCode3());
        sbd.append(" BizCode4=" + msg.getBusinessCode4());
        sbd.append(" BizCode5=" + msg.getBusinessCode5());
        return sbd;
    }

    public static void checkMsg(DEMessage deMsg) throws DEException {
        // Source, destination, application name and business type must be non-null, though empty
        // strings pass. Priority and message id are not checked here, so a null in either fails
        // later in the driver and is wrapped as SendMsgError.
        if (deMsg == null || deMsg.getSource() == null || deMsg.getDestination() == null || deMsg.getAppName() == null
                || deMsg.getBizType() == null) {
            throw new DEException("frm.msg.DEException.MsgNotIntegrity", null);
        }
    }
}
