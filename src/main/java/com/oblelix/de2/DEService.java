/*
 * Lazily created singleton that loads adapter beans from the classpath configuration, hands
 * adapters out by bean id and drives their lifecycle. initialize may start the daily restart
 * monitor and calls init on each listed adapter. Every adapter handed out by getComponent is
 * remembered by name. destroyService later calls destroy on each of them and collects the names
 * that fail.
 */
package com.oblelix.de2;

import com.oblelix.de2.agents.AgentConstantBean;
import com.oblelix.framework.Service;
import com.oblelix.framework.exceptions.FrameException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * 
 * OA2.0高级数据交换功能应用接口的Service<br>
 * <br>
 * 作用:<br>
 * 获取DriverAdapter对象，启动/停止对数据库取消息线程进行控制
 * <br>
 */
public class DEService implements Service{
	
	public static Logger logger = LogManager.getLogger(DEService.class);
	
	private static Object lock = new Object();
	
	private static volatile DEService factObj = null;
	
	private BeanFactory beans = null;
	
	private AgentConstantBean mngBean = null;
	
	/**
	 * Holds the name of every adapter returned by getComponent; as a set, it keeps a name
	 * requested twice only once, so that adapter is destroyed once.
	 */
	private Set<String> adpterNames = new HashSet<String>();

	private DEService(){
		try {
			// Read from the classpath; a loading failure is only logged.
			Resource resource = new ClassPathResource(DEConstant.DE_CONF_FILE);
			beans = new XmlBeanFactory(resource);
			mngBean = (AgentConstantBean) beans.getBean("AgentConstantBean");
		} catch (Exception e) {
			logger.error("读取配置文件 "+DEConstant.DE_CONF_FILE+" 出错！"
					+"配置中不能出现中文。",e);
		}
	}
	
	/**
	 * 实例化DEService
	 * @return DEService
	 */
	public static DEService getInstance() {
		// factObj is volatile, so this unsynchronized fast path sees a fully built instance.
		if (factObj != null) {
			return factObj;
		}
		synchronized (lock) {
			if (factObj == null) {
				factObj = new DEService();
			}
		}
		return factObj;
	}
	
	/**
	 * 通过配置中的bean ID获取适配器实例
	 * 
	 * @return 适配器实例，不存在时返回null
	 */
	public DEDriverAdapter getComponent(String compName) {
		if (compName == null ||	!beans.containsBean(compName)){
			return null;
		}
		
		DEDriverAdapter adp = (DEDriverAdapter)beans.getBean(compName);
		// The bean id becomes the adapter name used in the adapter's log lines and file storage.
		adp.setAdapterName(compName);
		adpterNames.add(compName);
		return adp;
	}

	/* (non-Javadoc)
	 * @see com.oblelix.framework.Service#getName()
	 */
	public String getName() {
		return "DEService";
	}

	/* (non-Javadoc)
	 * @see com.oblelix.framework.Service#initialize(java.util.Map)
	 */
	public void initialize(Map params) throws FrameException {
		// "restart" holds the daily restart time in HH:mm form.
		String str = (String)params.get("restart");
		//是否重启线程
		if (str != null && DEMonitor.isRunning == false) {
			try{
			   DEMonitor mon = new DEMonitor(str,params);
			   mon.start();	
			}catch(Exception e) {
				throw new FrameException("de.error", e.getMessage(), e);
			}
		}
		
		//是否自动初始化
		str = (String)params.get("AdapterNames");
		// AdapterNames is split on ';', so "A; ;B" initializes A and B and skips the blank entry.
		if (str != null) {
			//初始化Adapter
 			String[] tmps = str.split(";");
 			// Names are trimmed, and an unknown name fails the initialization with its name.
 			for (int i=0; i<tmps.length; i++) {
 				//不能为空
 				if (tmps[i].trim().length()>0) {
 				    DEDriverAdapter adp = getComponent(tmps[i].trim());
 				    if (adp == null)
 				        throw new FrameException("de.error", "未找到适配器: " + tmps[i].trim(), null);
 				    adp.init();
 				}
 			}
		}
	}

	/* (non-Javadoc)
	 * @see com.oblelix.framework.Service#destroyService()
	 */
	public void destroyService() throws FrameException {
		StringBuilder sbd = new StringBuilder();
		// Each adapter is attempted even when an earlier one fails.
		for (String name : adpterNames) {			
			try{
				DEDriverAdapter adp = (DEDriverAdapter) beans.getBean(name);
				adp.destroy();
			}catch(Throwable t) {
				logger.error("Destroy " + name + " error!" ,t);
				sbd.append(name).append(";");
			}
			
		}
		if (sbd.length() > 0) {
			// Failed names are joined as "A;B;" and reported in a single DEException after the
			// loop.
			throw new DEException("frm.msg.DEException.DestroyAdapterError",null,sbd.toString());
		}
	}

}
