/*
 * Stand-in for IBM MQ's client (com.ibm.mq): see MQException.
 */
package com.ibm.mq;

/** Get options: MQGMO_WAIT (1) waits up to waitInterval ms, MQGMO_SYNCPOINT (2) gets under syncpoint. */
public class MQGetMessageOptions {
    public static final int MQGMO_WAIT = 1;
    public static final int MQGMO_SYNCPOINT = 2;

    public int options = 0;
    public int waitInterval = 0;
}
