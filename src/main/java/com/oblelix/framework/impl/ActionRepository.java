package com.oblelix.framework.impl;

import com.oblelix.framework.Action;
import com.oblelix.framework.conf.ActionInfo;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * <h1>Action定义仓库</h1>
 * <p>管理<code>Action</code>的定义，其中以<code>Action.getId()</code>为关键字
 * <p> 
 * 内部将<code>ActionInfo</code>结构以<code>HashMap</code>保存
 * 其中作为键值的<code>Action.getId()</code>对大小写敏感
 * <p>
 * Action定义保存在一个单独的xml配置文件中，具体参考如下
 * 其中的注释语句为属性项的描述
 * <pre>
 * &lt;?xml version='1.0' encoding='GBK'?>
 * 
 * &lt;!-- Action 定义
 * id : 是一个Action的唯一标识
 * type : 暂时没有意义,保留项
 * class : 为执行此Action的具体类
 * properties : 给予Action类调整执行的参数
 *  -->
 * &lt;actionlist>
 * 
 * &lt;!-- 具体Action的定义项 -->
 * &lt;action id='refreshDB' type='SystemAction'  class='com.oblelix.framework.example.RefreshDBAction'>
 * &lt;property name='tableName' value='SYS_MENU' />
 * &lt;/action>
 * 
 * &lt;action id='refreshDB2' type='SystemAction'  class='com.oblelix.framework.example.RefreshDBAction'>
 * &lt;property name='tableName' value='TF_TICKET_CARRIER' />
 * &lt;property name='keepPer' value='0.54' />
 * &lt;/action>
 * 
 * &lt;/actionlist>
 * </pre>
 * 
 * <p>
 * <code>ActionManage</code>配置ActionRepository[@file='配置文件名', @default='Y']描述
 * 其中的file属性为配置ActionRepository实例所用到的配置文件，
 * default表示当找不到Action定义时从此库中加载
 * 如果需要使用多个ActionRepository，建议将default输入到N
 * <p>
 * <code>ActionManage</code>由ApplicationContext直接管理
 * ActionRepositroy由ActionManage直接管理
 * config.xml中的FRM_REF_CONFIG节点的CONFIG定义了配置文件
 * <p>
 * <code>Action</code>对象的获取方法：
 * <li> <code>ApplicaitonContext.getActionManage().getAction(String actionId)</code> <--获取一个默认仓库中的对象
 * <li> <code>ApplicaitonContext.getActionManage().getAction(String xFile, String actionId)</code> <--指定仓库名
 * 
 *  
 */
public class ActionRepository {

	private static Logger logger = LogManager.getLogger(ActionRepository.class);
	
	/**
	 * Keys are the ids exactly as given, so lookups are case-sensitive. A definition added later
	 * with the same id replaces the earlier one.
	 */
	private HashMap actDefMap = new HashMap();
	
	/**
	 * 加入一个Action定义 
	 * Id是Action的唯一标识
	 * @param adef
	 */
	public void addActionDef(ActionInfo adef) {
		actDefMap.put(adef.getId(), adef);
	}
	
	/**
	 * 加入批量Action定义
	 * @param actDefs
	 */
	public void addActionDefs(Map actDefs) {
		// Entries are copied as given and their keys are not checked against getId(). The values
		// must be ActionInfo, because getAction and getActionDef cast them.
		actDefMap.putAll(actDefs);
	}
	
	/**
	 * 根据Id查找相应的Action对象
	 * @param id
	 * @return
	 */
	public Action getAction(String id) {
		//定义Action
		ActionInfo obj = (ActionInfo) actDefMap.get(id);
		// Every call builds a new Action instance. An unknown id returns null.
		Action actIns = null;
		try {
			if(obj != null) { //存在此Action
				//创建实例
				actIns = (Action)obj.getActionClass().newInstance();
				//注入Action定义类
				Method mth = obj.getActionClass().getMethod("setActionDef", new Class[]{ActionInfo.class});
				// getMethod only finds a public setActionDef(ActionInfo), declared or inherited,
				// on the concrete class.
				mth.invoke(actIns, new Object[]{obj});
			}
		}catch(Exception e) {
			//ERROR
			logger.error(e);
		}
		// If creating the instance fails, null is returned. If only the setActionDef lookup or
		// call fails, the instance is still returned, but without its definition. Either failure
		// is only logged.
		return actIns;
	}
	
	/**
	 * 获取Action的定义
	 * @param id
	 * @return
	 */
	public ActionInfo getActionDef(String id) {
		ActionInfo actionDef = null;
		
		Object obj = actDefMap.get(id);
		if(obj != null) { //找到
			actionDef = (ActionInfo)obj;
		}
		
		return actionDef;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		String st = null;
		sb.append("ActionDefRepository:\n");
		Iterator keyIterator = actDefMap.keySet().iterator();
		while(keyIterator.hasNext()) {
			st = (String)keyIterator.next();
			if(st != null) {
				sb.append("Definition of Action[").append(st).append("] is:\n")
					.append(actDefMap.get(st));
			}
		}
		return sb.toString();
	}

    /**
     * This is the live map, so changes made through it change the repository.
     */
    public HashMap getRepositoryMap() {
        return actDefMap;
    }

}
