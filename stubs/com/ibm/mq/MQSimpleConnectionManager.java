/*
 * Stand-in for IBM MQ's client (com.ibm.mq): see MQException. The pool's settings are kept and
 * nothing else: in process there is no connection to pool.
 */
package com.ibm.mq;

public class MQSimpleConnectionManager {
    private int active;
    private long timeout;
    private int highThreshold;

    public void setActive(int active) {
        this.active = active;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setHighThreshold(int highThreshold) {
        this.highThreshold = highThreshold;
    }
}
