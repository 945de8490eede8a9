/*
 * Holds one message record of the kind DeMsgInfoPOFactory reads from and writes to DE_MSG_INFO, as
 * plain properties with getters and setters. Every field is a boxed or reference type, so each can
 * be null. The factory builds some instances with only the key set and others with only the
 * changed values set, and passes them to POFactory.update as condition and values. toXMLString
 * hands the bean to POFactoryUtil for its XML form.
 */
package com.oblelix.de2.po;

import com.oblelix.po.DataBean;
import com.oblelix.po.POFactoryUtil;

import java.util.Date;

public class DeMsgInfoPO implements DataBean {
				//来源
				private String msgFrom;
				//目的地
				private String msgTo;
				//消息优先级
				private Integer msgPriority;
				//应用名称
				private String appName;
				//业务类型
				private String bizType;
				//消息类型
				private Integer msgType;
				//消息附件引用地址
				private Long msgFileId;
				//消息状态
				private Integer process;
				//尝试次数
				private Integer tryTimes;
				//最后一次尝试的时间
				private Date lastTryTime;
				//消息创建时间
				private Date createDate;
				//消息创建者
				private String createBy;
				//自增主键
				private Long msgId;
				//本地发送响应或者发送的组件名称
				private String component;
				
				
				public void setMsgFrom(String msgFrom) {
					this.msgFrom = msgFrom;
				}
				public void setMsgTo(String msgTo) {
					this.msgTo = msgTo;
				}
				public void setMsgPriority(Integer msgPriority) {
					this.msgPriority = msgPriority;
				}
				public void setAppName(String appName) {
					this.appName = appName;
				}
				public void setBizType(String bizType) {
					this.bizType = bizType;
				}
				/**
				 * The factory matches this against DEConstant.DE_MSG_RCV or DEConstant.DE_MSG_SND
				 * to tell received messages from sent ones.
				 */
				public void setMsgType(Integer msgType) {
					this.msgType = msgType;
				}
				public void setMsgFileId(Long msgFileId) {
					this.msgFileId = msgFileId;
				}
				/**
				 * The factory treats 1 as finished: updateSuccess writes 1, and both the id
				 * queries and the locking read skip rows holding 1.
				 */
				public void setProcess(Integer process) {
					this.process = process;
				}
				/**
				 * updateFailed raises this by one, counting null as zero, and the id queries
				 * compare it with AgentConstant.DE_RETRY_TIMES.
				 */
				public void setTryTimes(Integer tryTimes) {
					this.tryTimes = tryTimes;
				}
				/**
				 * Stamped by each successful lock, success and failure, and read to space retries
				 * apart.
				 */
				public void setLastTryTime(Date lastTryTime) {
					this.lastTryTime = lastTryTime;
				}
				public void setCreateDate(Date createDate) {
					this.createDate = createDate;
				}
				public void setCreateBy(String createBy) {
					this.createBy = createBy;
				}
				public void setMsgId(Long msgId) {
					this.msgId = msgId;
				}
				
				/**
				 * Both id queries filter on this, so a component only sees its own rows.
				 */
				public void setComponent(String component) {
					this.component = component;
				}
				
				
				
				public String getMsgFrom() {
					return msgFrom;
				}
				public String getMsgTo() {
					return msgTo;
				}
				public Integer getMsgPriority() {
					return msgPriority;
				}
				public String getAppName() {
					return appName;
				}
				public String getBizType() {
					return bizType;
				}
				public Integer getMsgType() {
					return msgType;
				}
				public Long getMsgFileId() {
					return msgFileId;
				}
				public Integer getProcess() {
					return process;
				}
				public Integer getTryTimes() {
					return tryTimes;
				}
				public Date getLastTryTime() {
					return lastTryTime;
				}
				public Date getCreateDate() {
					return createDate;
				}
				public String getCreateBy() {
					return createBy;
				}
				public Long getMsgId() {
					return msgId;
				}
				public String getComponent() {
					return component;
				}
				
	public String toXMLString() {
							return POFactoryUtil.beanToXmlString(this);
						}


}
