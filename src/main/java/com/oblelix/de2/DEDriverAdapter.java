/*
 * Base class for a configured adapter that sends messages in one of two ways. An asynchronous send
 * converts the message to bytes, stores them on the file server and records the message in the
 * database. A synchronous send goes through a fresh DEDriver built from the configured prototype
 * driver. DEService sets the adapter name, then calls init, which creates the AgentMng, and later
 * destroy, which stops it. Subclasses supply loading and checking of receive ports.
 */
package com.oblelix.de2;

import com.oblelix.de2.agents.AgentMng;
import com.oblelix.de2.agents.MsgUtils;
import com.oblelix.de2.convertor.DEMessageConvertor;
import com.oblelix.de2.po.DeMsgInfoPO;
import com.oblelix.fileserver.FileServerService;
import com.oblelix.po.POFactory;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 
 * 适配器定义<br>
 * <br>
 * 介绍:<br>
 * 适配器在配置文件中定义为bean，适配器名称由DEService设置为该bean的ID。<br>
 *  
 */
public abstract class DEDriverAdapter {
	private static Logger logger = LogManager.getLogger(DEDriverAdapter.class);
	
	/**
	 * 该适配器的名称，一般是业务需要连接的"系统名"。
	 */
	private String adapterName = null;

	
	/**
	 * Serializes messages for sendMessage; drivers made by getDriverInstance use the prototype
	 * driver's convertor instead, not this one.
	 */
	private DEMessageConvertor msgConvertor = null;
	
	
	/**
	 * 机制类
	 */
	private DEDriver deDriver = null;
	
	/**
	 * Created by init and stopped by destroy, so init has to run first; destroy without init only
	 * logs an error.
	 */
	private AgentMng mng = null;
	
	/**
	 * 初始化
	 *
	 */
	void init() {
		logger.info(adapterName + " 初始化！");
		mng = new AgentMng(this);
	}

	/**
	 * 终止进程
	 *
	 */
	void destroy() {
		try {
			// Errors are logged rather than thrown, so a stop failure never reaches the failure
			// list of DEService.destroyService.
			mng.stopThread();
		} catch (Throwable t) {			
			logger.error("停止DE进程出错",t);
		}
	}	

	
	/**
	 * 发送消息
	 * @param msg 消息转换成的TO对象及其他属性
	 * @return 返回消息的唯一编号
	 * @throws DEException 若保存失败抛出异常
	 */
	public final Long sendMessage(Connection conn, DEMessage msg) throws DEException {
		// Filled once the priority is fixed, so failures in conversion, file writing or saving are
		// logged with the adapter name and message details.
		StringBuilder sbd = new StringBuilder();
		try {
			//取一个唯一的ID
			Long id = POFactory.getLongPriKey(conn, new DeMsgInfoPO());
			// Set before saving, so the stored record and the returned value carry the same id.
			msg.setMsgId(id);
			
			//检查优先级
			if (msg.getPriority() != null && msg.getPriority().intValue() > DEMessage.PRIORITY_HIGH)
				msg.setPriority(DEMessage.PRIORITY_HIGH);
			// setPriority already clamps above PRIORITY_HIGH to PRIORITY_SYNC and below 0 to 0;
			// these checks apply first, so 12 becomes 8 and -3 becomes 2.
			if (msg.getPriority() != null && msg.getPriority().intValue() < 0)
				msg.setPriority(DEMessage.PRIORITY_LOW);
		
			//产生调试信息字符串
			sbd.append(adapterName).append(MsgUtils.genDebugInfo(msg));
			//转换消息并保存到文件中
			byte[] data = msgConvertor.convert(msg);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			// The bytes are filed under the adapter name and message source, and the returned file
			// id links the message record to that content.
			Long fid = FileServerService.getInstance().
							writeFile(conn, adapterName, 
										msg.getSource(), 
										"DeSndMsg.dat", bais,null);

			//保存信息到消息记录
			MsgUtils.saveMsgToDB(conn, adapterName,  DEConstant.DE_MSG_SND, msg, fid);

			logger.info("保存消息成功： " + sbd.toString());
			return msg.getMsgId();
		} catch (DEException e) {
			logger.error("保存消息失败： " + sbd.toString(),e);
			// Rethrown unchanged so callers keep the original key; any other failure is wrapped
			// under SaveMsgToDBError below.
			throw e;
		} catch (Throwable t) {
			logger.error("保存消息失败：" + sbd.toString(),t);
			throw new DEException("frm.msg.DEException.SaveMsgToDBError",t);
		}		
	}	
	
	/**
	 * 发送同步消息并等待返回值
	 * @param msg 消息转换成的TO对象及其他属性
	 * @return 返回同步调用结果
	 * @throws DEException 若保存失败抛出异常
	 */
	public final DEMessage sendSyncMessage(Connection conn, DEMessage msg) throws DEException {
		// The null timeout is still put into the driver's parameter map under TIMEOUT.
		return sendSyncMessage(conn, msg, null);
	}
	
	
	/**
	 * 发送限时同步消息并等待返回值
	 * @param msg 消息转换成的TO对象及其他属性
	 * @param timeout 超时时间
	 * @return 返回同步调用结果
	 * @throws DEException 若保存失败抛出异常
	 */
	public final DEMessage sendSyncMessage(Connection conn, DEMessage msg, Integer timeout) throws DEException {
        // Declared outside the try so the rollback and close steps reach the same driver.
        DEDriver driver = null;
		try {
			//取一个唯一的ID
			Long id = POFactory.getLongPriKey(conn, new DeMsgInfoPO());
			msg.setMsgId(id);
			// Sync messages always carry PRIORITY_SYNC, 9, whatever the caller set.
			msg.setPriority(DEMessage.PRIORITY_SYNC);
			
			// These are the open parameters DEDriver lists for sync sends; COMPONENT is this
			// adapter's name.
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.put(DEConstant.DE_DRIVER_PARAM_OPENTYPE, DEConstant.DE_DRIVER_PARAM_OPENTYPE_WRITE);
			map.put(DEConstant.DE_DRIVER_PARAM_COMPONENT, this.getAdapterName());
			map.put(DEConstant.DE_DRIVER_PARAM_SOURCE, msg.getSource());
			map.put(DEConstant.DE_DRIVER_PARAM_DESTINATION, msg.getDestination());
			map.put(DEConstant.DE_DRIVER_PARAM_APPNAME, msg.getAppName());
			map.put(DEConstant.DE_DRIVER_PARAM_BIZTYPE, msg.getBizType());
			map.put(DEConstant.DE_DRIVER_PARAM_TIMEOUT, timeout);
			
			try {
				// A new driver per call, so concurrent sync sends share no driver state.
				driver = this.getDriverInstance();
				driver.open(conn, map);
			
				DEMessage ret = driver.sendSyncMessage(conn, msg);
				// Commit follows a successful send; any throwable from open, send or commit
				// triggers rollback and is rethrown, and close runs in every case.
				driver.commit();
				logger.info("发送同步消息成功："+MsgUtils.genDebugInfo(msg));
				return ret;
			}catch(Throwable t) {
				driver.rollback();
				throw t;
			}finally {
				driver.close();
			}	
		} catch (DEException e) {
			// DEException passes through after logging; any other throwable is wrapped under
			// SendMsgError.
			logger.error("发送同步消息失败： "+MsgUtils.genDebugInfo(msg),e);
			throw e;
		} catch (Throwable t) {
			logger.error("发送同步消息失败： "+MsgUtils.genDebugInfo(msg),t);
			throw new DEException("frm.msg.DEException.SendMsgError",t);
		}		
	}
	
	
	/**
	 * 加载接收端口
	 * @param conn 数据库连接
	 * @return 返回的是接口地址
	 */	
	public abstract List loadRecivePort(Connection conn);
	
	/**
	 * 检查接收端口
	 * @param port 端口地址
	 * @return 检查结果
	 */	
	public abstract boolean checkRecivePort(String port);	

	/**
	 * 获取适配器中对应的DeDrivre的新对象<br>
	 * 一条业务消息的处理，只使用一个Driver对象
	 *
	 */
	public synchronized DEDriver getDriverInstance() {
		try {
			// Requires a public no-argument constructor; the new object gets none of the
			// prototype's configured state except the convertor set below.
			DEDriver driver = (DEDriver) deDriver.getClass().newInstance();
			// Copies the prototype's convertor reference, so every driver made here shares that
			// one object.
			driver.setMsgConvertor(deDriver.getMsgConvertor());
			return driver;
		} catch (Exception e) {
			// Any reflection failure turns into null; the cause is logged here.
			logger.error("创建Driver实例出错", e);
			return null;
		}
	}	


	/**
	 * 返回适配器固定名称(系统名)
	 * @return 适配器名称
	 */	
	public final String getAdapterName() {
		return adapterName;
	}

	/**
	 * 设置适配器固定名称(系统名)
	 * @param 适配器名称
	 */	
	public final void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}


	/**
	 * 获得DeDrivre的对象
	 */	
	public final DEDriver getDeDriver() {
		return deDriver;
	}

	/**
	 * 设置DeDrivre的对象
	 */	
	public final void setDeDriver(DEDriver deDriver) {
		this.deDriver = deDriver;
	}

	/**
	 * 获取消息与数据库间的转换器 
	 */	
	public final DEMessageConvertor getMsgConvertor() {
		return msgConvertor;
	}

	/**
	 * 设置消息与数据库间的转换器 
	 * @param msgConvertor 消息与数据库间的转换器 
	 */	
	public final void setMsgConvertor(DEMessageConvertor msgConvertor) {
		this.msgConvertor = msgConvertor;
	}
}
