/*
 * Carries one MQ_USER_INFO row as a plain bean, with a getter and setter per column and an XML
 * form produced by POFactoryUtil.
 */
package com.oblelix.de2.mq.po;

import com.oblelix.po.DataBean;
import com.oblelix.po.POFactoryUtil;

/**
 * Row of MQ_USER_INFO: the queues a DE user receives on and takes sync replies from.
 */
public class MqUserInfoPO implements DataBean {
	private String userId;
	private String reciveQueue;
	private String replyQueue;
	/**
	 * Integer rather than int, so an unset enable flag stays null, and callers must check for null
	 * before unboxing.
	 */
	private Integer enable;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getReciveQueue() {
		return reciveQueue;
	}

	public void setReciveQueue(String reciveQueue) {
		this.reciveQueue = reciveQueue;
	}

	public String getReplyQueue() {
		return replyQueue;
	}

	public void setReplyQueue(String replyQueue) {
		this.replyQueue = replyQueue;
	}

	public Integer getEnable() {
		return enable;
	}

	public void setEnable(Integer enable) {
		this.enable = enable;
	}

	public String toXMLString() {
		return POFactoryUtil.beanToXmlString(this);
	}
}
