/*
 * Stand-in for IBM MQ's client (com.ibm.mq): see MQException. Queue managers and their queues live
 * in this process; each is declared in the classpath resource /mq-queues.properties as
 * <queue manager>=<queue>,<queue>,... and every queue manager also has SYSTEM.DEAD.LETTER.QUEUE.
 * An instance is one connection: its puts and gets under syncpoint take effect at commit, backout
 * puts the gotten messages back with backoutCount + 1, and disconnect commits what is pending.
 */
package com.ibm.mq;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MQQueueManager {
    public static final String DEAD_LETTER_QUEUE = "SYSTEM.DEAD.LETTER.QUEUE";

    /** queue manager name -> queue name -> messages in arrival order */
    private static final Map<String, Map<String, LinkedList<MQMessage>>> QMGRS = load();

    private final Map<String, LinkedList<MQMessage>> queues;
    private final List<Object[]> pendingPuts = new ArrayList<Object[]>();
    private final List<Object[]> pendingGets = new ArrayList<Object[]>();
    private boolean open = true;
    private boolean connected = true;

    /**
     * The properties table is ignored and no connection is made: the name alone picks an
     * in-process queue manager, unlike IBM MQ, which takes connection details such as host, port
     * and channel from these properties.
     */
    public MQQueueManager(String name, Hashtable properties) throws MQException {
        queues = QMGRS.get(name);
        if (queues == null) {
            throw new MQException(2, MQException.MQRC_Q_MGR_NAME_ERROR, this);
        }
    }

    private static Map<String, Map<String, LinkedList<MQMessage>>> load() {
        Map<String, Map<String, LinkedList<MQMessage>>> qmgrs = new HashMap<String, Map<String, LinkedList<MQMessage>>>();
        Properties props = new Properties();
        try (InputStream in = MQQueueManager.class.getResourceAsStream("/mq-queues.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read /mq-queues.properties", e);
        }
        for (String qm : props.stringPropertyNames()) {
            Map<String, LinkedList<MQMessage>> queues = new HashMap<String, LinkedList<MQMessage>>();
            queues.put(DEAD_LETTER_QUEUE, new LinkedList<MQMessage>());
            for (String q : props.getProperty(qm).split(",")) {
                if (q.trim().length() > 0) {
                    queues.put(q.trim(), new LinkedList<MQMessage>());
                }
            }
            qmgrs.put(qm.trim(), queues);
        }
        return qmgrs;
    }

    /**
     * openOptions is ignored here, so any opened queue can be both put to and got from, unlike IBM
     * MQ, which rejects a get or put the queue was not opened for.
     */
    public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
        checkConnected();
        if (!queues.containsKey(queueName)) {
            throw new MQException(2, MQException.MQRC_UNKNOWN_OBJECT_NAME, this);
        }
        return new MQQueue(this, queueName);
    }

    void put(String queueName, MQMessage msg, boolean syncpoint) throws MQException {
        checkConnected();
        MQMessage copy = new MQMessage();
        copy.copyFrom(msg);
        copy.backoutCount = 0;
        if (syncpoint) {
            synchronized (pendingPuts) {
                pendingPuts.add(new Object[] {queueName, copy});
            }
        } else {
            enqueue(queueName, copy);
        }
    }

    private void enqueue(String queueName, MQMessage msg) {
        LinkedList<MQMessage> q = queues.get(queueName);
        synchronized (q) {
            // after every message of the same or higher priority
            int i = q.size();
            while (i > 0 && q.get(i - 1).priority < msg.priority) {
                i--;
            }
            q.add(i, msg);
            q.notifyAll();
        }
    }

    void get(String queueName, MQMessage msg, long wait, boolean syncpoint) throws MQException {
        checkConnected();
        LinkedList<MQMessage> q = queues.get(queueName);
        long end = System.currentTimeMillis() + wait;
        MQMessage found = null;
        synchronized (q) {
            while (found == null) {
                // Expiry is never checked, so a message whose expiry has passed is still handed
                // out, whereas IBM MQ discards expired messages instead of returning them.
                for (MQMessage m : q) {
                    if (!msg.hasMessageId() || m.idEquals(msg.messageId)) {
                        found = m;
                        break;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (found == null) {
                    if (left <= 0) {
                        throw new MQException(2, MQException.MQRC_NO_MSG_AVAILABLE, this);
                    }
                    try {
                        q.wait(left);
                    } catch (InterruptedException e) {
                        throw new MQException(2, MQException.MQRC_CONNECTION_BROKEN, this);
                    }
                }
            }
            q.remove(found);
        }
        if (syncpoint) {
            synchronized (pendingGets) {
                pendingGets.add(new Object[] {queueName, found});
            }
        }
        msg.copyFrom(found);
    }

    public synchronized void commit() throws MQException {
        checkConnected();
        List<Object[]> puts;
        synchronized (pendingPuts) {
            puts = new ArrayList<Object[]>(pendingPuts);
            pendingPuts.clear();
        }
        for (Object[] p : puts) {
            enqueue((String) p[0], (MQMessage) p[1]);
        }
        synchronized (pendingGets) {
            pendingGets.clear();
        }
    }

    public synchronized void backout() throws MQException {
        checkConnected();
        synchronized (pendingPuts) {
            pendingPuts.clear();
        }
        List<Object[]> gets;
        synchronized (pendingGets) {
            gets = new ArrayList<Object[]>(pendingGets);
            pendingGets.clear();
        }
        for (Object[] g : gets) {
            MQMessage m = (MQMessage) g[1];
            m.backoutCount++;
            enqueue((String) g[0], m);
        }
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        open = false;
    }

    public void disconnect() throws MQException {
        if (connected) {
            commit();
            connected = false;
            open = false;
        }
    }

    private void checkConnected() throws MQException {
        if (!connected) {
            throw new MQException(2, MQException.MQRC_CONNECTION_BROKEN, this);
        }
    }
}
