/*
 * Looks up MQ user and queue records through POFactory and keeps each hit in the application-wide
 * DmsCache, so later calls return the cached object without using the connection. Queue entries
 * are keyed by MQ_NODE_ plus the queue name, the receive-queue list by MQ_NODE_LOCAL, and users by
 * MQ_USR_ plus the user id. Misses are not cached, so an unknown name queries the database on
 * every call.
 */
package com.oblelix.de2.mq;

import com.oblelix.de2.mq.po.MqQueueInfoPO;
import com.oblelix.de2.mq.po.MqUserInfoPO;
import com.oblelix.framework.util.DmsCache;
import com.oblelix.po.POFactory;

import java.sql.Connection;
import java.util.List;


public class MQCache {

    /**
     * Eagerly created singleton; the private constructor leaves getInstance as the only access.
     */
    private static MQCache cache = new MQCache();

    private static String nodePrefix="MQ_NODE_";
    private static String usrPrefix="MQ_USR_";

    private MQCache(){}

    public static MQCache getInstance(){
        return cache;
    }

    /**
     * Selects enabled queues of type RECIVE and returns null, not an empty array, when there are
     * none.
     */
    public MqQueueInfoPO[] getAllLocalQueue(Connection conn){
        MqQueueInfoPO[] pos;

        pos = (MqQueueInfoPO[])DmsCache.getInstance().appGet(nodePrefix+"LOCAL");

        if(pos == null){
            MqQueueInfoPO cond=new MqQueueInfoPO();

            cond.setEnable(1);
            cond.setType(MQConstant.QTYPE_RECIVE);

            List ret = POFactory.select(conn,cond);

            if(ret != null && ret.size() > 0){
                // The cached array and the returned array are two separate copies of the query
                // result.
                DmsCache.getInstance().appPut(nodePrefix+"LOCAL",ret.toArray(new MqQueueInfoPO[0]));

                return (MqQueueInfoPO[])ret.toArray(new MqQueueInfoPO[0]);
            }else{
                return null;
            }
        }else
            return  pos;
    }

    public MqUserInfoPO getUserInfoByUsrId(Connection conn,String uid){
        MqUserInfoPO upo;

        upo=(MqUserInfoPO)DmsCache.getInstance().appGet(usrPrefix+uid);
        if( upo == null){
            MqUserInfoPO cond=new MqUserInfoPO();
            cond.setUserId(uid);
            cond.setEnable(1);

            upo=POFactory.getByPriKey(conn,cond);

            if( upo != null){
                DmsCache.getInstance().appPut(usrPrefix+uid,upo);
            }
        }

        return upo;
    }

    public MqQueueInfoPO getQInfoByQName(Connection conn,String qname) throws Exception{
        MqQueueInfoPO qpo;
        qpo=(MqQueueInfoPO)DmsCache.getInstance().appGet(nodePrefix+qname);
        if(qpo == null){
            MqQueueInfoPO cond=new MqQueueInfoPO();
            cond.setQueueName(qname);
            cond.setEnable(1);
            qpo=POFactory.getByPriKey(conn,cond);
            if( qpo != null)
                DmsCache.getInstance().appPut(nodePrefix+qname,qpo);
        }
        return qpo;
    }
}
