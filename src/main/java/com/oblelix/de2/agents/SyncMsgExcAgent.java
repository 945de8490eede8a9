/*
 * Runs the action for one synchronous request message and can send back whatever message that
 * action returns. A reply goes out only when the action returned a message and the request has a
 * non-blank REPLY_ADDRESS head. It is sent through a new driver from the adapter, opened toward
 * that address, and it carries the request's message id. Exceptions are logged rather than passed
 * to the caller.
 */
package com.oblelix.de2.agents;

import com.oblelix.de2.DEConstant;
import com.oblelix.de2.DEDriver;
import com.oblelix.de2.DEDriverAdapter;
import com.oblelix.de2.DEMessage;

import java.util.HashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 同步消息执行代理线程.
 */
public class SyncMsgExcAgent implements Runnable {

	private static Logger loger = LogManager.getLogger(SyncMsgExcAgent.class);

	// 同步消息对象
	private DEMessage msg = null;

	private DEDriverAdapter driAdapter = null;

	/**
	 * 同步消息工作线程构造.
	 * 
	 * @param msg
	 * @param driAdapter
	 */
	public SyncMsgExcAgent(DEMessage msg, DEDriverAdapter driAdapter) {
		this.msg = msg;
		this.driAdapter = driAdapter;
	}

	/**
	 * 处理同步消息.
	 */
	public void run() {
		DEMessage back = null;
		try {
			loger.info(" 同步执行 " + MsgUtils.genDebugInfo(this.msg));
			// 执行同步消息的Action
			back = ActExecutor.executeAction(this.msg);

			// 获取返回地址.
			String replyAdr = (String) this.msg.getHeads().get("REPLY_ADDRESS");
			// 判断如果要返回消息则需要回送消息
			if (back == null || replyAdr == null || replyAdr.trim().length() == 0) {
				loger.info(" Action没有回复消息 " + MsgUtils.genDebugInfo(this.msg));
				return;
			}

			loger.info(" Action返回消息 " + MsgUtils.genDebugInfo(back));
			// 回复消息带上请求消息的ID，请求方按该ID等待回复
			back.setMsgId(this.msg.getMsgId());
			DEDriver driver = null;
			try {
				// The same open parameters as the asynchronous sender plus the reply address;
				// source and destination come from the request, not from the reply.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put(DEConstant.DE_DRIVER_PARAM_OPENTYPE, DEConstant.DE_DRIVER_PARAM_OPENTYPE_WRITE);
				map.put(DEConstant.DE_DRIVER_PARAM_COMPONENT, driAdapter.getAdapterName());
				map.put(DEConstant.DE_DRIVER_PARAM_SOURCE, msg.getSource());
				map.put(DEConstant.DE_DRIVER_PARAM_DESTINATION, msg.getDestination());
				map.put(DEConstant.DE_DRIVER_PARAM_APPNAME, msg.getAppName());
				map.put(DEConstant.DE_DRIVER_PARAM_BIZTYPE, msg.getBizType());
				map.put(DEConstant.DE_DRIVER_PARAM_ADDRESS, replyAdr);

				driver = driAdapter.getDriverInstance();
				// No database connection is passed, unlike the asynchronous send path.
				driver.open(null, map);
				driver.sendMessage(null, back);
				driver.commit();
			}catch(Exception t) {
				loger.error("返回同步消息失败 : " + MsgUtils.genDebugInfo(back), t);
				if(driver != null)driver.rollback();
				// Rethrown after rollback so that the outer catch logs the failure of the whole
				// execution; the finally block still closes the driver.
				throw t;
			} finally {
				if(driver != null)driver.close();
			}
		} catch (Exception t) {
			// Only Exception is caught here, so an Error thrown by the action or the driver
			// propagates out of run.
			loger.error(" 同步执行失败 " + MsgUtils.genDebugInfo(this.msg), t);
		}
	}
}
