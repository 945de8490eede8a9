/*
 * Carries one MQ_QUEUE_INFO row as a plain bean, with one field and a getter and setter per
 * column. toXMLString calls POFactoryUtil to render the current field values as XML.
 */
package com.oblelix.de2.mq.po;

import com.oblelix.po.DataBean;
import com.oblelix.po.POFactoryUtil;

/**
 * Row of MQ_QUEUE_INFO: one queue and the queue manager that holds it; type is RECIVE, REPLY or REMOTE.
 */
public class MqQueueInfoPO implements DataBean {
	private String queueName;
	private String hostIp;
	private Integer port;
	private String channel;
	private Integer ccsid;
	private String mqmName;
	/**
	 * Held as free text, and nothing here limits it to the three values named above, so callers
	 * comparing it must match the stored spelling exactly.
	 */
	private String type;
	/**
	 * Integer rather than int, so an unset flag reads back as null rather than 0.
	 */
	private Integer enable;

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public Integer getCcsid() {
		return ccsid;
	}

	public void setCcsid(Integer ccsid) {
		this.ccsid = ccsid;
	}

	public String getMqmName() {
		return mqmName;
	}

	public void setMqmName(String mqmName) {
		this.mqmName = mqmName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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
