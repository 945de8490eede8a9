/*
 * Moves business messages between the DE messaging layer and IBM MQ queues, turning DEMessage
 * objects into MQ messages and back through a pluggable DEMessageConvertor. open resolves a queue
 * address and creates an MQDriver2 for it without connecting; the address is either given directly
 * or looked up through MQCache from a destination user's receive queue. readMessage and
 * sendMessage open the queue on that driver, and commit, rollback and close then act on the same
 * driver. sendSyncMessage instead uses MQDriver2's one-shot static send and receive, sending to
 * the opened address and waiting on the source user's reply queue. The converter must be set and
 * open must succeed before any read or send.
 */
package com.oblelix.de2.mq;

import com.ibm.mq.MQMessage;
import com.oblelix.de2.DEConstant;
import com.oblelix.de2.DEDriver;
import com.oblelix.de2.DEException;
import com.oblelix.de2.DEMessage;
import com.oblelix.de2.agents.MsgUtils;
import com.oblelix.de2.convertor.DEMessageConvertor;
import com.oblelix.de2.mq.po.MqQueueInfoPO;
import com.oblelix.de2.mq.po.MqUserInfoPO;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DEMQDriver implements DEDriver {

    private static Logger logger = LogManager.getLogger(DEMQDriver.class);

    /**
     * Shared by every driver instance, so user and queue lookups hit one cache.
     */
    private static MQCache cache = MQCache.getInstance();

    private DEMessageConvertor msgConvertor = null;

    /**
     * Parameters passed to open, kept so sendSyncMessage can read the source user id from them;
     * cleared by close.
     */
    private Map openMap = null;

    /**
     * Colon-separated six-field queue address resolved by open; sendSyncMessage sends its request
     * to it.
     */
    private String url = null;

    /**
     * Created by open but only connected when readMessage or sendMessage opens it. It is null
     * before open and after close, so commit, rollback, close, read and send then fail with a
     * NullPointerException that is reported as a DEException.
     */
    private MQDriver2 MQDriver = null;

    public String getURL() {
        return url;
    }

    /**
     * Probes an address by connecting, opening the queue for output and committing. It returns
     * true on success, otherwise throws, and always closes the driver. It touches no instance
     * state, so it works on a fresh instance.
     */
    public boolean CheckQueueStatus(String url) throws Exception{
        MQDriver2 driver = null;
        try{
            driver= new MQDriver2(url);
            driver.open(MQDriver2.OPEN_TYPE_OUTPUT);
            driver.commit();

        }catch(Exception t){
            throw t;
        }finally{
            if(driver != null){
                driver.close();
            }
        }
        return true;
    }

    /**
     * A non-empty address parameter wins; otherwise the destination user id is mapped to that
     * user's receive queue, and a missing user or queue raises NotFoundUserLocateNode. Lookup
     * DEExceptions pass through unchanged, while any other failure, including a malformed address,
     * becomes OpenConnError.
     */
    public void open(Connection conn, Map params) throws DEException{
        this.openMap = params;
        MqQueueInfoPO qpo;
        try {
            String tmp = (String)openMap.get(DEConstant.DE_DRIVER_PARAM_ADDRESS);
            if(tmp != null && tmp.length()>0)
                url = tmp;
            else{
                String dest=(String)params.get(DEConstant.DE_DRIVER_PARAM_DESTINATION);
                MqUserInfoPO destPO = cache.getUserInfoByUsrId(conn,dest);
                if( destPO == null){
                    throw new DEException("frm.msg.DEException.NotFoundUserLocateNode", null ,dest);
                }
                qpo=cache.getQInfoByQName(conn,destPO.getReciveQueue());
                if(qpo==null) throw new DEException("frm.msg.DEException.NotFoundUserLocateNode", null ,dest);

                url=MqMsgUtils.buildAddress(qpo);
            }
            logger.info("打开MQ连接："+url);
            // Only parses the address; no connection is made here.
            MQDriver = new MQDriver2(url);
        }catch(DEException e){
            throw e;
        }catch(Throwable t) {
            throw new DEException("frm.msg.DEException.OpenConnError", t);
        }
    }

    public void commit() throws DEException{
        try {
            MQDriver.commit();
        }catch(Throwable e) {
            throw new DEException("frm.msg.DEException.CommitError", e);
        }
    }

    public void rollback() throws DEException{
        try {
            MQDriver.rollback();
        }catch(Throwable e) {
            throw new DEException("frm.msg.DEException.RollbackError", e);
        }
    }

    /**
     * The fields are cleared even when closing fails, so the instance must be opened again before
     * reuse.
     */
    public void close() throws DEException{
        try {
            MQDriver.close();
        }catch(Throwable t) {
            throw new DEException("frm.msg.DEException.CloseConnError", t);
        }finally{
            openMap = null;
            url = null;
            MQDriver = null;
        }
    }

    /**
     * Opens the queue for input and waits up to MQDriver2.WAIT_ON_QUEUE_TIME for one message. It
     * returns null when none arrives or when the message was moved to the dead-letter queue, and
     * it logs and wraps any failure as ReadMsgError.
     */
    public DEMessage readMessage(Connection conn, Map params) throws DEException{
        try{
            MQDriver.open(MQDriver2.OPEN_TYPE_INPUT);
            MQMessage msg=new MQMessage();

            msg=MQDriver.recive(msg);
            if(msg == null)
                return null;

            try {
                // With FAIL_COUNT_TO_DEADQUEUE at 5, a message backed out six or more times is put
                // on the default dead-letter queue and skipped instead of converted.
                if(msg.backoutCount > MQDriver2.FAIL_COUNT_TO_DEADQUEUE){
                    MQDriver.putToDeadLetterQueue(null,msg);
                    logger.fatal("将不能处理的消息放入死信队列:"+msg.toString());
                    return null;
                }
            }catch (Throwable t) {
                logger.fatal("消息放入死信队列失败:"+msg.toString(),t);
                throw t;
            }

            logger.debug("接收MQ消息id: "+ (new String(msg.messageId).trim()));

            // The whole body is copied out and handed to the converter as raw bytes.
            int len =msg.getDataLength();
            byte tmp[]=new byte[len];
            msg.readFully(tmp);

            DEMessage demsg = msgConvertor.convert(tmp);

            int pri= msg.priority;
            // Rejoins the address that sendSyncMessage split over the two reply-to fields. Here it
            // only tests whether a reply address exists, because the reply target set below comes
            // from the source user's configured reply queue.
            String replyAddress = msg.replyToQueueManagerName;
            if(replyAddress != null && msg.replyToQueueName != null)
                replyAddress = replyAddress + msg.replyToQueueName;

            // highest priority with a reply address marks a synchronous request
            if(pri == DEMessage.PRIORITY_SYNC
               && replyAddress != null){
                logger.debug("将消息标记为同步消息："+MsgUtils.genDebugInfo(demsg));
                if(demsg.getHeads() == null)
                    demsg.setHeads(new HashMap());

                String dest=demsg.getSource();

                MqUserInfoPO destPO = cache.getUserInfoByUsrId(conn,dest);
                if( destPO == null){
                    throw new DEException("frm.msg.DEException.NotFoundUserLocateNode", null ,dest);
                }
                MqQueueInfoPO qpo = cache.getQInfoByQName(conn,destPO.getReplyQueue());
                if(qpo == null)
                    throw new DEException("frm.msg.DEException.NotFoundUserLocateNode", null ,dest);

                demsg.getHeads().put(MQConstant.REPLY_ADDRESS, MqMsgUtils.buildAddress(qpo));

                // Keeps the sync priority so that the reply path treats this message as
                // synchronous as well.
                demsg.setPriority(DEMessage.PRIORITY_SYNC);
            }


            return demsg;
        }catch(Throwable t) {
            logger.error("接收MQ消息出错：",t);
            throw new DEException("frm.msg.DEException.ReadMsgError", t);
        }
    }

    /**
     * Opens the queue for output and puts one message, returning the DEMessage id. No commit is
     * made here; commit and rollback are left to the caller's calls on this driver.
     */
    public Object sendMessage(Connection conn, DEMessage msg) throws DEException{

        try {
            MQDriver.open(MQDriver2.OPEN_TYPE_OUTPUT);
            MQMessage m=new MQMessage();

            m.characterSet= 1208;
            m.priority= msg.getPriority();
            // Ordinary messages are persistent and never expire. Synchronous messages are
            // non-persistent and expire after MSG_LIVETIME.
            if( m.priority != DEMessage.PRIORITY_SYNC){
                m.persistence= 1;
            }else{
                m.expiry= MQConstant.MSG_LIVETIME;
            }
            m.messageType= 8;

            // The id bytes come from the id's string form in the platform default charset.
            m.messageId=msg.getMsgId().toString().getBytes();

            m.write(msgConvertor.convert(msg));

            MQDriver.send(m);

            return msg.getMsgId();
        }catch(Throwable t) {
            logger.error("发送消息失败:"+MsgUtils.genDebugInfo(msg));
            throw new DEException("frm.msg.DEException.SendMsgError", t);
        }
    }

    /**
     * Sends a request marked synchronous and blocks for its reply. The reply queue comes from the
     * source user id given to open. The request goes through a separate one-shot connection to the
     * opened address and is committed before waiting. recive1 then waits on the reply queue and
     * returns null on timeout, and all failures become SendMsgError.
     */
    public DEMessage sendSyncMessage(Connection conn,DEMessage msg) throws DEException{
        try {
            String from = (String)openMap.get(DEConstant.DE_DRIVER_PARAM_SOURCE);
            MqUserInfoPO sourPO;
            MqQueueInfoPO qpo;

            sourPO= cache.getUserInfoByUsrId(conn,from);
            if( sourPO == null){
                throw new DEException("frm.msg.DEException.NotFoundUserLocateNode", null ,from);
            }
            qpo = cache.getQInfoByQName(conn,sourPO.getReplyQueue());
            if(qpo == null)
                throw new DEException("frm.msg.DEException.NotFoundUserLocateNode", null ,from);

            String replyAddr = MqMsgUtils.buildAddress(qpo);

            msg.setPriority(DEMessage.PRIORITY_SYNC);
            MQMessage m = new MQMessage();

            // the reply address is spread over both 48-character reply-to fields
            if(replyAddr.length() > 48){
                m.replyToQueueManagerName = replyAddr.substring(0,48);
                m.replyToQueueName = replyAddr.substring(48);
            }else{
                m.replyToQueueManagerName = replyAddr;
            }

            m.characterSet= 1208;
            m.messageType= 8;
            m.messageId=msg.getMsgId().toString().getBytes();
            m.priority= msg.getPriority();
            m.expiry= MQConstant.MSG_LIVETIME;
            m.write(msgConvertor.convert(msg));

            logger.debug("发送同步MQ消息: "+MsgUtils.genDebugInfo(msg));
            MQDriver2.send1(url, m);

            MQMessage ret=new MQMessage();
            // Presetting the request's message id lets the get, under MQ's default match options,
            // take the reply carrying that id rather than any message on the queue.
            ret.messageId=msg.getMsgId().toString().getBytes();

            ret=MQDriver2.recive1(replyAddr, ret);
            if(ret == null)
                return null;

            DEMessage demsg = null;
            try{
                int len =ret.getDataLength();
                byte tmp[]=new byte[len];
                ret.readFully(tmp);
                demsg = msgConvertor.convert(tmp);
                logger.debug("接收同步MQ返回消息: "+MsgUtils.genDebugInfo(demsg));

                return demsg;
            }catch(Exception e){
                logger.error("消息转换出错:",e);
                throw e;
            }
        }catch(Throwable t) {
            throw new DEException("frm.msg.DEException.SendMsgError", t);
        }
    }

    public void setMsgConvertor(DEMessageConvertor msgConvertor)
    {
        this.msgConvertor = msgConvertor;
    }

    public DEMessageConvertor getMsgConvertor()
    {
        return msgConvertor;
    }

}
