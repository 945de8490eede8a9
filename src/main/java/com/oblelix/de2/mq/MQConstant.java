/*
 * Names shared by the MQ driver classes: queue type codes, address map keys, the reply-address
 * header key and the synchronous message lifetime.
 */
package com.oblelix.de2.mq;


public class MQConstant {


    public static final String QTYPE_RECIVE ="RECIVE";
    public static final String QTYPE_REPLY ="REPLY";
    public static final String QTYPE_REMOTE ="REMOTE";

    public static final String ADR_IP="hostname";
    public static final String ADR_PORT="port";
    public static final String ADR_CHANNEL="channel";
    public static final String ADR_MQM="mqm";
    public static final String ADR_QUEUE="que";
    public static final String ADR_CCSID="CCSID";

    /**
     * Used as MQMessage.expiry, which MQ counts in tenths of a second, so 6000 gives 600 seconds.
     */
    public static final int MSG_LIVETIME=6000;

    public static final String REPLY_ADDRESS="REPLY_ADDRESS";


}
