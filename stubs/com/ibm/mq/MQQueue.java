/*
 * Stand-in for IBM MQ's client (com.ibm.mq): see MQException.
 */
package com.ibm.mq;

/** A queue opened on a queue manager connection. */
public class MQQueue {
    private final MQQueueManager qmgr;
    private final String name;
    private boolean open = true;

    MQQueue(MQQueueManager qmgr, String name) {
        this.qmgr = qmgr;
        this.name = name;
    }

    /** Puts outside syncpoint: the message is on the queue at once. */
    public void put(MQMessage msg) throws MQException {
        put(msg, new MQPutMessageOptions());
    }

    public void put(MQMessage msg, MQPutMessageOptions pmo) throws MQException {
        qmgr.put(name, msg, (pmo.options & MQPutMessageOptions.MQPMO_SYNCPOINT) != 0);
    }

    /**
     * Gets the message of highest priority, first in first out within a priority, whose id
     * matches msg's id when msg has one; waits up to waitInterval with MQGMO_WAIT, then fails
     * with reason 2033.
     */
    public void get(MQMessage msg, MQGetMessageOptions gmo) throws MQException {
        // A waitInterval of -1 fails at once with 2033 here, unlike MQ, where it waits without
        // limit.
        long wait = (gmo.options & MQGetMessageOptions.MQGMO_WAIT) != 0 ? gmo.waitInterval : 0;
        qmgr.get(name, msg, wait, (gmo.options & MQGetMessageOptions.MQGMO_SYNCPOINT) != 0);
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }
}
