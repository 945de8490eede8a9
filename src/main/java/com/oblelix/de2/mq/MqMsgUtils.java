/*
 * Converts between the colon-separated six-field queue address used across the MQ driver and
 * either a key/value map or a queue record. The fields are ordered host, port, channel, CCSID,
 * queue manager and queue.
 */
package com.oblelix.de2.mq;

import com.oblelix.de2.mq.po.MqQueueInfoPO;

import java.util.HashMap;
import java.util.Map;


public class MqMsgUtils {
    /**
     * Port and CCSID become Integers; fewer than six fields throw ArrayIndexOutOfBoundsException.
     */
    public static Map parseAddress(String address){
         HashMap adr =new HashMap(6);

         String[] tmp=address.split(":");

         adr.put(MQConstant.ADR_IP,tmp[0]);
         adr.put(MQConstant.ADR_PORT,new Integer(tmp[1]));
         adr.put(MQConstant.ADR_CHANNEL,tmp[2]);
         adr.put(MQConstant.ADR_CCSID,new Integer(tmp[3]));
         adr.put(MQConstant.ADR_MQM,tmp[4]);
         adr.put(MQConstant.ADR_QUEUE,tmp[5]);

         return adr;
    }

    /**
     * Values are stored exactly as the record's getters return them, without conversion.
     */
    public static Map parseAddress(MqQueueInfoPO qpo) {
        HashMap adr = new HashMap(6);

        adr.put(MQConstant.ADR_IP,qpo.getHostIp());
        adr.put(MQConstant.ADR_PORT,qpo.getPort());
        adr.put(MQConstant.ADR_CHANNEL,qpo.getChannel());
        adr.put(MQConstant.ADR_CCSID,qpo.getCcsid());
        adr.put(MQConstant.ADR_MQM,qpo.getMqmName());
        adr.put(MQConstant.ADR_QUEUE,qpo.getQueueName());
        return adr;
    }

    /**
     * Inverse of parseAddress(String). A field containing a colon would shift the later fields
     * when the address is split again.
     */
    public static String buildAddress(MqQueueInfoPO qpo) {
        StringBuilder sbd = new StringBuilder();

        sbd.append(qpo.getHostIp());sbd.append(":");
        sbd.append(qpo.getPort());sbd.append(":");
        sbd.append(qpo.getChannel());sbd.append(":");
        sbd.append(qpo.getCcsid());sbd.append(":");
        sbd.append(qpo.getMqmName());sbd.append(":");
        sbd.append(qpo.getQueueName());

        return sbd.toString();
    }

}
