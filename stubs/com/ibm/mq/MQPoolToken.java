/*
 * Stand-in for IBM MQ's client (com.ibm.mq): see MQException. A token of the connection pool.
 */
package com.ibm.mq;

public class MQPoolToken {
}
