/*
 * Stand-in for the InfoX messaging product's client (see InfoXMessage). The server's queues are
 * kept in this process, one store for every node: AsyncSend queues a message, AsyncReceive takes
 * the first one (highest priority first) whose domain and business codes match the non-null
 * filters and holds it until AsyncCommit drops it, AsyncRollback puts it back with rollbackcount
 * + 1, or RemoveToDeadLetter moves it to the dead letters. SyncSend posts the message over HTTP to
 * the InfoX channel on this client's host:port, at the path set by infox.channel.path in the
 * classpath resource /infox.properties, and returns the channel's answer.
 */
package com.oblelix.infox.client;

import com.oblelix.infox.util.ServiceUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public class InfoX {
    private static final LinkedList<InfoXMessage> QUEUE = new LinkedList<InfoXMessage>();
    private static final Map<String, InfoXMessage> IN_FLIGHT = new HashMap<String, InfoXMessage>();
    private static final List<InfoXMessage> DEAD_LETTERS = new ArrayList<InfoXMessage>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    private final String host;
    private final int port;

    InfoX(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String AsyncSend(InfoXMessage msg) {
        msg.setId(String.valueOf(IDS.incrementAndGet()));
        enqueue(msg);
        return msg.getId();
    }

    private static void enqueue(InfoXMessage msg) {
        synchronized (QUEUE) {
            int i = QUEUE.size();
            while (i > 0 && QUEUE.get(i - 1).getPriority() < msg.getPriority()) {
                i--;
            }
            QUEUE.add(i, msg);
        }
    }

    /** Returns null when no message matches. */
    public InfoXMessage AsyncReceive(String domain, String source, String destination, String businessCode1,
            String businessCode2, String businessCode3, String businessCode4, String businessCode5) {
        String[] filter = {domain, source, destination, businessCode1, businessCode2, businessCode3, businessCode4, businessCode5};
        synchronized (QUEUE) {
            for (InfoXMessage m : QUEUE) {
                String[] vals = {m.getDomain(), m.getSource(), m.getDestination(), m.getBusinessCode1(),
                        m.getBusinessCode2(), m.getBusinessCode3(), m.getBusinessCode4(), m.getBusinessCode5()};
                boolean match = true;
                for (int i = 0; i < filter.length && match; i++) {
                    match = filter[i] == null || filter[i].equals(vals[i]);
                }
                if (match) {
                    QUEUE.remove(m);
                    IN_FLIGHT.put(m.getId(), m);
                    return m;
                }
            }
        }
        return null;
    }

    public void AsyncCommit(InfoXMessage msg) {
        synchronized (QUEUE) {
            IN_FLIGHT.remove(msg.getId());
        }
    }

    public void AsyncRollback(InfoXMessage msg) {
        InfoXMessage m;
        synchronized (QUEUE) {
            m = IN_FLIGHT.remove(msg.getId());
        }
        if (m != null) {
            m.setRollbackcount(m.getRollbackcount() + 1);
            enqueue(m);
        }
    }

    public void RemoveToDeadLetter(String id) {
        RemoveToDeadLetter(id, null);
    }

    public void RemoveToDeadLetter(String id, String reason) {
        synchronized (QUEUE) {
            InfoXMessage m = IN_FLIGHT.remove(id);
            if (m == null) {
                throw new IllegalStateException("no message " + id + " received");
            }
            DEAD_LETTERS.add(m);
        }
    }

    public InfoXMessage SyncSend(String queueName, InfoXMessage msg) throws Exception {
        msg.setId(String.valueOf(IDS.incrementAndGet()));
        Properties props = new Properties();
        try (InputStream in = InfoX.class.getResourceAsStream("/infox.properties")) {
            props.load(in);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL("http", host, port,
                props.getProperty("infox.channel.path")).openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(ServiceUtil.toBytes(msg));
        }
        try (InputStream in = conn.getInputStream()) {
            return ServiceUtil.fromBytes(in.readAllBytes());
        } finally {
            conn.disconnect();
        }
    }
}
