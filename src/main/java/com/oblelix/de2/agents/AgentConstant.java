/*
 * Holds the agent type codes, which AgentMng uses as thread-group names and in thread names, plus
 * timing and sizing settings. The final values are fixed. The non-final statics below can be
 * rewritten at run time through AgentConstantBean.
 */
package com.oblelix.de2.agents;

public class AgentConstant {
	public final static String AGENT_TYPE_MNG = "MNG";
	public final static String AGENT_TYPE_SND = "SND";
	public final static String AGENT_TYPE_RCV = "RCV";
	public final static String AGENT_TYPE_EXC = "EXC";
	public final static String AGENT_TYPE_DCT = "DCT";

	/**
	 * 启动服务时的最大等待时间
	 */
	public final static long START_WAITING_TIME = 120000;
	public final static long START_WAITING_INTERVAL = 100;
	public final static long QUEUES_UNREACHABLE_WAIT = 1000;
	public final static long QUEUE_DECTECT_INTERVAL = 10000;

	/**
	 * 如果本地处理器没有可以处理的队列，则离开处理器的休眠时间；
	 */
	public final static long RCV_AGENT_SLEEP = 5000;
	public final static long RCV_AGENT_SLEEP_INTERVAL = 100;

	/**
	 * AgentMng.run divides this by 200 to count 200 ms sleeps: 15000 gives 75, so the loop sleeps
	 * 76 times, about 15.2 s, between fetches.
	 */
	public static int AGENTMNG_FETCH_MSG_INTERVAL = 15000;
	/**
	 * Upper bound passed to each database query for send and execute message ids.
	 */
	public static int AGENTMNG_FETCH_MSG_SIZE = 300;
	public static int AGENTMNG_SEND_AGENT_NUM = 2;
	public static int AGENTMNG_RECIVE_AGENT_NUM_PER_RECIVE_QUEUE = 2;
	public static int AGENTMNG_MSG_EXC_AGENT_NUM = 2;
	/**
	 * 1000 × 60 × 60 = 3,600,000, one hour if read as milliseconds.
	 */
	public static int DE_RETRY_INTERVAL = 1000 * 60 * 60;
	public static int DE_RETRY_TIMES = 5;
}
