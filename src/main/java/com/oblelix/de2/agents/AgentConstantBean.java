/*
 * Bean-style accessors whose getters and setters read and write the static settings in
 * AgentConstant, not this bean's own fields. A setter call on any instance changes the value for
 * the whole process. AgentMng reads the agent counts only in its constructor, so those counts must
 * be set before it is created to take effect.
 */
package com.oblelix.de2.agents;

public class AgentConstantBean {

	/**
	 * These instance fields only repeat the defaults; no accessor here reads or writes them.
	 */
	public int agentMngFetchMsgInterval = 15000;
	public int agentMngFetchMsgSize = 300;
	public int agentMngSendAgentNum = 2;
	public int agentMngReceiveAgentNumPerReceiveQueue = 2;
	public int agentMngMsgExcAgentNum = 2;
	public int deRetryInterval = 1000 * 60 * 60;
	public int deRetryTimes = 5;

	public int getAgentMngFetchMsgInterval() {
		return AgentConstant.AGENTMNG_FETCH_MSG_INTERVAL;
	}

	public void setAgentMngFetchMsgInterval(int agentMngFetchMsgInterval) {
		AgentConstant.AGENTMNG_FETCH_MSG_INTERVAL = agentMngFetchMsgInterval;
	}

	public int getAgentMngFetchMsgSize() {
		return AgentConstant.AGENTMNG_FETCH_MSG_SIZE;
	}

	public void setAgentMngFetchMsgSize(int agentMngFetchMsgSize) {
		AgentConstant.AGENTMNG_FETCH_MSG_SIZE = agentMngFetchMsgSize;
	}

	public int getAgentMngSendAgentNum() {
		return AgentConstant.AGENTMNG_SEND_AGENT_NUM;
	}

	public void setAgentMngSendAgentNum(int agentMngSendAgentNum) {
		AgentConstant.AGENTMNG_SEND_AGENT_NUM = agentMngSendAgentNum;
	}

	public int getAgentMngReceiveAgentNumPerReceiveQueue() {
		return AgentConstant.AGENTMNG_RECIVE_AGENT_NUM_PER_RECIVE_QUEUE;
	}

	public void setAgentMngReceiveAgentNumPerReceiveQueue(
			int agentMngReceiveAgentNumPerReceiveQueue) {
		AgentConstant.AGENTMNG_RECIVE_AGENT_NUM_PER_RECIVE_QUEUE = agentMngReceiveAgentNumPerReceiveQueue;
	}

	public int getAgentMngMsgExcAgentNum() {
		return AgentConstant.AGENTMNG_MSG_EXC_AGENT_NUM;
	}

	public void setAgentMngMsgExcAgentNum(int agentMngMsgExcAgentNum) {
		AgentConstant.AGENTMNG_MSG_EXC_AGENT_NUM = agentMngMsgExcAgentNum;
	}

	public int getDeRetryInterval() {
		return AgentConstant.DE_RETRY_INTERVAL;
	}

	public void setDeRetryInterval(int deRetryInterval) {
		AgentConstant.DE_RETRY_INTERVAL = deRetryInterval;
	}

	public int getDeRetryTimes() {
		return AgentConstant.DE_RETRY_TIMES;
	}

	public void setDeRetryTimes(int deRetryTimes) {
		AgentConstant.DE_RETRY_TIMES = deRetryTimes;
	}

}
