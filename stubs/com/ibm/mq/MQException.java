/*
 * Stand-in for IBM MQ's client (com.ibm.mq), which needs a queue manager server that can't be had
 * here: the members MQDriver2 and DEMQDriver call, over in-process queues (see MQQueueManager).
 */
package com.ibm.mq;

/** A failed MQ call, with MQ's reason code. */
public class MQException extends Exception {
    public static final int MQRC_NO_MSG_AVAILABLE = 2033;
    public static final int MQRC_Q_MGR_NAME_ERROR = 2058;
    public static final int MQRC_UNKNOWN_OBJECT_NAME = 2085;
    public static final int MQRC_CONNECTION_BROKEN = 2009;

    /** Where MQ logs its exceptions; the callers switch it off with null. */
    public static Object log = null;

    public int completionCode = 2;
    public int reasonCode;

    public MQException(int completionCode, int reasonCode, Object source) {
        super("MQ reason " + reasonCode);
        this.completionCode = completionCode;
        this.reasonCode = reasonCode;
    }
}
