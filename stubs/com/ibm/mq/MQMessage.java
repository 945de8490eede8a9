/*
 * Stand-in for IBM MQ's client (com.ibm.mq): see MQException.
 */
package com.ibm.mq;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.Arrays;

/** A message: its descriptor fields and a body written, then read, as bytes. */
public class MQMessage {
    /** No message id: 24 zero bytes, matching any message on a get. */
    public byte[] messageId = new byte[24];
    /**
     * Defaults to 0 here, whereas MQ defaults to MQPRI_PRIORITY_AS_Q_DEF, the queue's default
     * priority.
     */
    public int priority = 0;
    public int persistence = 0;
    public int expiry = -1;
    public int messageType = 8;
    public int characterSet = 0;
    public int backoutCount = 0;
    public String replyToQueueManagerName;
    public String replyToQueueName;

    private ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int readPos = 0;

    public void write(byte[] b) {
        data.write(b, 0, b.length);
    }

    /** The bytes not read yet. */
    public int getDataLength() {
        return data.size() - readPos;
    }

    public void readFully(byte[] b) throws EOFException {
        if (b.length > getDataLength()) {
            throw new EOFException();
        }
        System.arraycopy(data.toByteArray(), readPos, b, 0, b.length);
        readPos += b.length;
    }

    boolean hasMessageId() {
        for (byte b : messageId) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }

    /** Copies what a get hands back: the descriptor and the body, to be read from the start. */
    void copyFrom(MQMessage m) {
        messageId = m.messageId.clone();
        priority = m.priority;
        persistence = m.persistence;
        expiry = m.expiry;
        messageType = m.messageType;
        characterSet = m.characterSet;
        backoutCount = m.backoutCount;
        replyToQueueManagerName = m.replyToQueueManagerName;
        replyToQueueName = m.replyToQueueName;
        data = new ByteArrayOutputStream();
        write(m.data.toByteArray());
        readPos = 0;
    }

    public String toString() {
        return "MQMessage[id=" + new String(messageId).trim() + ", priority=" + priority
                + ", backoutCount=" + backoutCount + ", length=" + data.size() + "]";
    }

    boolean idEquals(byte[] id) {
        return Arrays.equals(messageId, id);
    }
}
