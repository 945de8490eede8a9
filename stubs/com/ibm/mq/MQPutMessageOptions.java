/*
 * Stand-in for IBM MQ's client (com.ibm.mq): see MQException.
 */
package com.ibm.mq;

/** Put options: MQPMO_SYNCPOINT (2) keeps the message back until commit. */
public class MQPutMessageOptions {
    public static final int MQPMO_SYNCPOINT = 2;

    public int options = 0;
}
