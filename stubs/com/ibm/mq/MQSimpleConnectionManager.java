/*
 * Stand-in for IBM MQ's client (com.ibm.mq): see MQException. In process there is no connection
 * to pool, so the pool's settings change nothing.
 */
package com.ibm.mq;

public class MQSimpleConnectionManager {
    public void setActive(int active) {
    }

    public void setTimeout(long timeout) {
    }

    public void setHighThreshold(int highThreshold) {
    }
}
