package com.oblelix.de2;

import com.oblelix.de2.vo.VO;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * 数据交换消息对象信息 <br>
 * <br>
 * 
 *  
 */
public class DEMessage implements Serializable{
	
	/**
	 * 低优先级
	 */	
	public static final int PRIORITY_LOW = 2;	
	
	/**
	 * 普通优先级，发送消息的默认优先级
	 */
	public static final int PRIORITY_NORMAL = 5;
	
	/**
	 * 高优先级
	 */
	public static final int PRIORITY_HIGH = 8;	
	
	/**
	 * 同步优先级
	 */
	public static final int PRIORITY_SYNC = 9;
	
	/**
	 * 消息唯一号
	 */
	private Long msgId;
	
	/**
	 * 优先级，为大于等于0的整数，越大优先级越高
	 *  
	 */
	private Integer priority = PRIORITY_NORMAL;
	
	/**
	 * 消息来源系统名称 
	 */
	private String source;
	
	/**
	 * 消息目的系统名称,消息接受者
	 */
	private String destination;
	
	/**
	 * 业务处理的AppName
	 */
	private String appName;

	/**
	 * 业务处理的BizType
	 */
	private String bizType;

	/**
	 * 消息头内容
	 */
	private HashMap<String,Serializable> heads = new HashMap<String,Serializable>(1);
	
	/**
	 * 业务内容
	 */
	private List<? extends VO> content;

	/**
	 * 获取业务内容，一个业务可以对应多个VO对象
	 * @return
	 */
	public List<? extends VO> getContent() {
		return content;
	}

	/**
	 * 设置业务内容，一个业务可以对应多个VO对象
	 * @param content
	 */
	public void setContent(List<? extends VO> content) {
		this.content = content;
	}

	/**
	 * 返回消息目的地址,消息接受者
	 * @return 消息目的地址
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * 设置消息目的地址,消息接受者
	 * @param destination 消息目的地址
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * 获得消息的唯一编号
	 * @return 获得唯一号
	 */	
	public Long getMsgId() {
		return msgId;
	}

	/**
	 * 设置消息的唯一编号
	 * @param 设置唯一号
	 */	
	public void setMsgId(Long msgId) {
		this.msgId = msgId;
	}

	/**
	 * 获取该消息的优先级
	 * @return 消息优先级
	 */
	public Integer getPriority() {
		return priority;
	}

	/**
	 * 设置消息优先级
	 * 大于高优先级的按同步优先级生效，小于0的按0生效
	 * 
	 * @param priority 消息优先级
	 */
	public void setPriority(Integer priority) {
		// This throws NullPointerException on null. Values above 8 become 9 (sync), so 8 is the
		// highest async priority. Negative values become 0.
		if (priority.intValue() > PRIORITY_HIGH)
			this.priority = PRIORITY_SYNC;
		else if (priority.intValue() < 0)
			this.priority = 0;
		else 
			this.priority = priority;
	}

	/**
	 * 消息来源系统名
	 * @return 消息来源系统名
	 */
	public String getSource() {
		return source;
	}

	/**
	 * 设置消息来源系统名
	 * @param source消息来源系统名
	 */	
	public void setSource(String source) {
		this.source = source;
	}
	
	/**
	 * 获取业务处理的AppName
	 */
	public String getAppName() {
		return appName;
	}
	
	/**
	 * 设置业务处理的AppName
	 * @param appName
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	/**
	 * 获得业务处理的BizType
	 * @return bizType
	 */
	public String getBizType() {
		return bizType;
	}

	/**
	 * 设置业务处理的BizType
	 * @param bizType
	 */
	public void setBizType(String bizType) {
		this.bizType = bizType;
	}


	/**
	 * @return the heads
	 */
	public HashMap<String,Serializable> getHeads() {
		return heads;
	}

	/**
	 * @param heads the heads to set
	 */
	public void setHeads(HashMap<String,Serializable> heads) {
		this.heads = heads;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder sbuf = new StringBuilder();
		sbuf.append("DEMessage(").append(hashCode()).append(") : [");
		sbuf.append("\n\tmsgId=").append(msgId);
		sbuf.append("\n\tpriority=").append(priority);
		sbuf.append("\n\tsource=").append(source);
		sbuf.append("\n\tdestination=").append(destination);
		sbuf.append("\n\tappName=").append(appName);
		sbuf.append("\n\tbizType=").append(bizType);
		sbuf.append("\n\theads=").append(heads);
		sbuf.append("\n\tcontent=").append(content);
		sbuf.append("\n]");
		return sbuf.toString();
	}	
}
