/*
 * Stand-in for IBM MQ's client (com.ibm.mq): see MQException. Connection pooling and tracing have
 * nothing to do in process.
 */
package com.ibm.mq;

public class MQEnvironment {
    public static void disableTracing() {
    }

    public static void setDefaultConnectionManager(MQSimpleConnectionManager manager) {
    }

    public static MQPoolToken addConnectionPoolToken() {
        return new MQPoolToken();
    }

    public static void removeConnectionPoolToken(MQPoolToken token) {
    }
}
