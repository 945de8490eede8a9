/*
 * Plugs MQ into the DE driver adapter. It probes a receive address through
 * DEMQDriver.CheckQueueStatus and lists the addresses of all enabled receive queues known to
 * MQCache.
 */
package com.oblelix.de2.mq;

import com.oblelix.de2.DEDriverAdapter;
import com.oblelix.de2.mq.po.MqQueueInfoPO;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;


public class DEMQDriverAdapter extends DEDriverAdapter{

    private static Logger logger = LogManager.getLogger(DEMQDriverAdapter.class);


    @Override
    public boolean checkRecivePort(String url) {
        boolean ret;
        try{
            DEMQDriver d = new DEMQDriver();
            ret =d.CheckQueueStatus(url);
            logger.info("服务可用："+url);
            return ret;
        }catch(Throwable t){
            logger.error("服务不可用: " + url,t);
            return false;
        }
    }

    @Override
    public List loadRecivePort(Connection conn)  {
        MqQueueInfoPO[] pos=MQCache.getInstance().getAllLocalQueue(conn);
        LinkedList li=new LinkedList();
        if(pos != null)
            for(int i=0; i < pos.length; i++)
                li.addLast(MqMsgUtils.buildAddress(pos[i]));
        return li;
    }
}
