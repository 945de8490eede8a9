/*
 * Stand-in for IBM MQ's client (com.ibm.mq): see MQException. Connection pooling and tracing have
 * nothing to do in process, so these calls only keep what they are given.
 */
package com.ibm.mq;

public class MQEnvironment {
    private static MQSimpleConnectionManager defaultConnectionManager;

    public static void disableTracing() {
    }

    public static void setDefaultConnectionManager(MQSimpleConnectionManager manager) {
        defaultConnectionManager = manager;
    }

    public static MQPoolToken addConnectionPoolToken() {
        return new MQPoolToken();
    }

    public static void removeConnectionPoolToken(MQPoolToken token) {
    }
}
