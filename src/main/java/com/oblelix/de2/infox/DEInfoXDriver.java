/*
 * Moves DEMessage objects through an InfoX queue client. open resolves a node in one of two ways:
 * from the source user in write mode, or from a colon-separated address. readMessage then pulls
 * one message filtered by that node's domain, queue and component. sendMessage and sendSyncMessage
 * route a converted message to a node picked at random for the destination user. host, openMap and
 * infox come from open and must be set before any read or send, and infoxMsg holds the latest
 * message so commit and rollback can acknowledge or return it.
 */
package com.oblelix.de2.infox;

import com.oblelix.de2.DEConstant;
import com.oblelix.de2.DEDriver;
import com.oblelix.de2.DEException;
import com.oblelix.de2.DEMessage;
import com.oblelix.de2.convertor.DEMessageConvertor;
import com.oblelix.de2.infox.po.IxNodeInfoPO;
import com.oblelix.infox.client.InfoX;
import com.oblelix.infox.client.InfoXFactory;
import com.oblelix.infox.client.InfoXMessage;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 基于InfoX消息队列框架的驱动实现
 * 
 * 
 */
public class DEInfoXDriver implements DEDriver {

    private static Logger logger = LogManager.getLogger(DEInfoXDriver.class);

    /**
     * Shared singleton whose node and user lookups are cached application-wide.
     */
    private static InfoXCache cache = InfoXCache.getInstance();

    private DEMessageConvertor msgConvertor = null;

    /**
     * Set true by readMessage and cleared by close; while it is false, commit and rollback do
     * nothing, so a driver used only for sending never acknowledges anything.
     */
    private boolean isRcv = false;

    private IxNodeInfoPO host = null;

    private InfoX infox = null;

    /**
     * The message last received or built by this driver; commit and rollback act on whatever this
     * holds at the time.
     */
    private InfoXMessage infoxMsg = null;

    /**
     * Parameters given to open, kept so later reads and sends can take the component name from
     * them.
     */
    private Map openMap = null;

    /**
     * Domain:NodeCode:QueueName:host:port form of the opened node.
     */
    private String url = null;

    /**
     * Only drops references; nothing is called on the InfoX client, and open must run again before
     * the driver is reused.
     */
    public void close() throws DEException {
        infox = null;
        infoxMsg = null;
        isRcv = false;
        host = null;
        openMap = null;
    }

    /**
     * Acknowledges the received message asynchronously; any failure, including a null client,
     * becomes a CommitError DEException.
     */
    public void commit() throws DEException {
        try {
            if (isRcv && (infoxMsg != null)) {
                infox.AsyncCommit(infoxMsg);
            }
        } catch (Throwable t) {
            throw new DEException("frm.msg.DEException.CommitError", t);
        }
    }

    public void rollback() throws DEException {
        rollback(null);
    }

    public void rollback(String err) throws DEException {
        try {
            // A received message whose rollback count already exceeds MSG_MAX_ROLLBACK goes to the
            // dead-letter queue instead of being rolled back again; for example, with a limit of 3
            // a count of 4 is dead-lettered while a count of 3 is rolled back once more.
            if (isRcv && (infoxMsg != null)&&infoxMsg.getRollbackcount()>DEConstant.MSG_MAX_ROLLBACK.intValue()) {    
                try {
                    // A null or blank reason uses the dead-letter call without a reason text.
                    if (err == null || err.trim().length() == 0) {
                        infox.RemoveToDeadLetter(infoxMsg.getId());
                    } else {
                        //UTF-8编码，最大支持200个字节。
                        if (err.getBytes("UTF-8").length > 200) {
                            // The reason is capped at 200 UTF-8 bytes by decoding only the first
                            // 200 bytes; a multi-byte character cut at that edge is dropped, so the
                            // reason stays within 200 bytes.
                            infox.RemoveToDeadLetter(infoxMsg.getId(), StandardCharsets.UTF_8.newDecoder()
                                    .onMalformedInput(CodingErrorAction.IGNORE)
                                    .decode(ByteBuffer.wrap(err.getBytes("UTF-8"), 0, 200)).toString());
                        } else {
                            infox.RemoveToDeadLetter(infoxMsg.getId(), err);
                        }
                    }
                    logger.warn("将消息放入死信队列:"+infoxMsg.getId()+" rollbackCount:"+infoxMsg.getRollbackcount());
                } catch (Exception e) {
                    // Dead-letter failures get their own error key, and the outer catch then wraps
                    // this DEException again as RollbackError.
                    throw new DEException("frm.msg.DEException.RemoveToDeadQueue", e);
                } 
                // Returning here keeps a dead-lettered message from also being handed back to the
                // queue.
                return;
            }
            //InfoX没有记录消息处理失败的原因，可在业务系统中自行处理
            if (isRcv && (infoxMsg != null)) {
                infox.AsyncRollback(infoxMsg);
            }
        } catch (Throwable t) {
            throw new DEException("frm.msg.DEException.RollbackError", t);
        }
    }

    public String getURL() {
        return this.url;
    }

    public void open(Connection conn, Map params) throws DEException {
        openMap = params;
        try {
            // Write mode takes the sending user's id and picks one of that user's nodes at random,
            // and the node must be of type LOCAL; any other open type treats the address parameter
            // as an already chosen node.
            if (params.get(DEConstant.DE_DRIVER_PARAM_OPENTYPE) == DEConstant.DE_DRIVER_PARAM_OPENTYPE_WRITE) {
                String source = (String) params.get(DEConstant.DE_DRIVER_PARAM_SOURCE);
                host = cache.getRandomIfxNodeByUsrId(conn, source);
                if (host == null)
                    throw new DEException("frm.msg.DEException.NotFoundUserLocateNode", null, source);
                if (!"LOCAL".equals(host.getNodeType()))
                    throw new DEException("frm.msg.DEException.SouceNodeTypeNotLocal", null, source);
                // Builds the same five-part form that the other branch parses, e.g.
                // D:N:Q:host:9000.
                url = host.getDomain() + ":" + host.getNodeCode() + ":" + host.getQueueName() + ":" + host.getHost() + ":"
                        + host.getPort();
                infox = InfoXFactory.getInfoX(host.getHost(), host.getPort());
            } else {
                // Expects the order Domain:NodeCode:QueueName:host:port; fewer parts or a
                // non-numeric port fail and are wrapped as OpenConnError.
                String[] tmp = ((String) params.get(DEConstant.DE_DRIVER_PARAM_ADDRESS)).split(":");
                host = new IxNodeInfoPO();
                host.setDomain(tmp[0]);
                host.setNodeCode(tmp[1]);
                host.setQueueName(tmp[2]);
                host.setHost(tmp[3]);
                host.setPort(Integer.parseInt(tmp[4]));
                url = (String) params.get(DEConstant.DE_DRIVER_PARAM_ADDRESS);
                infox = InfoXFactory.getInfoX(host.getHost(), host.getPort());
            }
            logger.info("打开InfoX连接：" + InfoxMsgUtils.genDebugInfo(host));
        } catch (DEException e) {
            throw e;
        } catch (Throwable t) {
            throw new DEException("frm.msg.DEException.OpenConnError", t);
        }
    }

    public DEMessage readMessage(Connection conn, Map params) throws DEException {
        try {
            // Marking the driver as a receiver is what lets commit and rollback act on the message
            // fetched next.
            this.isRcv = true;
            logger.debug("接收过滤条件 ：Domain=" + host.getDomain() + " QueueName(BizCode1)=" + host.getQueueName() + " ComponentName(BizCode2)="
                    + openMap.get(DEConstant.DE_DRIVER_PARAM_COMPONENT).toString());
            // Filters by this node's domain, its queue name as business code 1 and the open-time
            // component as business code 2, the values sendMessage writes into those codes; the
            // other filters stay null.
            infoxMsg = infox.AsyncReceive(host.getDomain(), null, null, host.getQueueName(), openMap.get(DEConstant.DE_DRIVER_PARAM_COMPONENT).toString(), null, null, null);
            // With nothing received, infoxMsg is now null, so a following commit or rollback does
            // nothing.
            if (infoxMsg == null)
                return null;
            logger.info("InfoX异步接收：" + InfoxMsgUtils.genDebugInfo(infoxMsg));
            // The same convertor that createInfoXMsg uses to build content turns it back into a
            // DEMessage.
            return msgConvertor.convert(infoxMsg.getContent());
        } catch (Throwable t) {
            throw new DEException("frm.msg.DEException.ReadMsgError", t);
        }
    }

    public Object sendMessage(Connection conn, DEMessage msg) throws DEException {
        try {
            // Rejects an incomplete message before any lookup.
            InfoxMsgUtils.checkMsg(msg);
            infoxMsg = createInfoXMsg(msg);
            infoxMsg.setDomain(host.getDomain());
            infoxMsg.setSource(host.getNodeCode());
            // The destination is a user id; each call picks one of that user's queue nodes at
            // random, so repeated sends may go to different nodes.
            IxNodeInfoPO node = cache.getRandomIfxNodeByUsrId(conn, msg.getDestination());
            if (node == null)
                throw new DEException("frm.msg.DEException.NotFoundUserLocateNode", null, msg.getDestination());
            infoxMsg.setDestination(node.getNodeCode());
            // Business codes 1 and 2 are what receivers filter on; codes 3 to 5 carry the message
            // id and the source and destination user ids.
            infoxMsg.setBusinessCode1(node.getQueueName());
            infoxMsg.setBusinessCode2(openMap.get(DEConstant.DE_DRIVER_PARAM_COMPONENT).toString());
            infoxMsg.setBusinessCode3(msg.getMsgId().toString());
            infoxMsg.setBusinessCode4(msg.getSource());
            infoxMsg.setBusinessCode5(msg.getDestination());
            logger.info("InfoX异步发送：" + InfoxMsgUtils.genDebugInfo(infoxMsg));
            // Returns whatever AsyncSend returns, unchanged.
            return infox.AsyncSend(infoxMsg);
        } catch (DEException e) {
            throw e;
        } catch (Throwable t) {
            throw new DEException("frm.msg.DEException.SendMsgError", t);
        }
    }

    /**
     * Same routing as sendMessage, but waits for a reply and converts the reply's content into the
     * returned DEMessage.
     */
    public DEMessage sendSyncMessage(Connection conn, DEMessage msg) throws DEException {
        try {
            InfoxMsgUtils.checkMsg(msg);
            infoxMsg = createInfoXMsg(msg);
            infoxMsg.setDomain(host.getDomain());
            infoxMsg.setSource(host.getNodeCode());
            IxNodeInfoPO node = cache.getRandomIfxNodeByUsrId(conn, msg.getDestination());
            if (node == null)
                throw new DEException("frm.msg.DEException.NotFoundUserLocateNode", null, msg.getDestination());
            infoxMsg.setDestination(node.getNodeCode());
            infoxMsg.setBusinessCode1(node.getQueueName());
            infoxMsg.setBusinessCode2(openMap.get(DEConstant.DE_DRIVER_PARAM_COMPONENT).toString());
            infoxMsg.setBusinessCode3(msg.getMsgId().toString());
            infoxMsg.setBusinessCode4(msg.getSource());
            infoxMsg.setBusinessCode5(msg.getDestination());
            logger.info("InfoX同步发送：" + InfoxMsgUtils.genDebugInfo(infoxMsg));
            // The destination node's queue name is passed along with the message.
            InfoXMessage ret = infox.SyncSend(node.getQueueName(), infoxMsg);
            logger.info("接收到回应：" + InfoxMsgUtils.genDebugInfo(ret));
            return msgConvertor.convert(ret.getContent());
        } catch (DEException e) {
            throw e;
        } catch (Throwable t) {
            throw new DEException("frm.msg.DEException.SendMsgError", t);
        }
    }

    public void setMsgConvertor(DEMessageConvertor msgConvertor) {
        this.msgConvertor = msgConvertor;
    }

    public DEMessageConvertor getMsgConvertor() {
        return this.msgConvertor;
    }

    private InfoXMessage createInfoXMsg(DEMessage deMsg) throws Exception {
        InfoXMessage xmsg = new InfoXMessage();
        // Priority is scaled by PRI_RATIO, so a DEMessage priority of 3 becomes 30, and a null
        // priority throws here.
        xmsg.setPriority(deMsg.getPriority().intValue() * InfoXConstant.PRI_RATIO);
        xmsg.setApplication(deMsg.getAppName());
        xmsg.setAppType(deMsg.getBizType());
        xmsg.setContent(msgConvertor.convert(deMsg));
        return xmsg;
    }
}
