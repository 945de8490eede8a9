/*
 * Singleton that maps class names or package prefixes to log4j categories. initialize treats each
 * parameter key as a category and its value as semicolon-separated names. getLogger matches a
 * class name by its longest dotted prefix and returns that category's logger, created and cached
 * on first use. It returns the root logger when nothing matches or the class is null.
 */
package com.oblelix.framework.services;

import com.oblelix.framework.Service;
import com.oblelix.framework.exceptions.FrameException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class BAK_LogService implements Service {
	
	private static Logger log = LogManager.getRootLogger();

	private static BAK_LogService instance = new BAK_LogService();
	
	private String name;
	
	/**
	 * key = logclass[.ClassName], value = logcat
	 */
	private HashMap clsMap = new HashMap();
	
	/**
	 * key = logcat, value = Logger
	 */
	private HashMap logMap = new HashMap();	

	private BAK_LogService() {
		
	}
	
	public static BAK_LogService getInstance() {
		return instance;
	}
	
	/* （非 Javadoc）
	 * @see com.oblelix.framework.Service#getName()
	 */
	public String getName() {
		return name;
	}

	/* （非 Javadoc）
	 * @see com.oblelix.framework.Service#initialize(java.util.Map)
	 */
	public void initialize(Map params) throws FrameException {
		Iterator ite = params.keySet().iterator();
		String key = null;
		String val = null;
		String vals[] = null;
		while(ite.hasNext()) {
			key = (String)ite.next();
			val = (String)params.get(key);
			// Entries with a null key or a blank value are skipped.
			if(key == null || val == null || val.trim().length() == 0) {
				//ingore
				log.debug("BAK_LogService ingore logMappingEntry : ["+key+"="+val+"]");
				continue;
			}
			
			//class=logcat
			vals = val.split(";");
			for(int i=0;i<vals.length;i++) {
				if(vals[i].trim().length() == 0) //ingore
					continue;
				
				// A name listed under two categories keeps whichever entry is processed last.
				clsMap.put(vals[i].trim(), key.trim());
				// A null value marks a category whose Logger getLogger creates on first use.
				logMap.put(key.trim(), null); //待初始化的log
				log.debug("BAK_LogService add logMapingEntry : ["+key+"="+vals[i]+"]");
			}
		} 
	}
	
	public Logger getLogger(Class cls) {
		if(cls == null) {
			log.debug("Class is null and return Root Logger!");
			return log;
		}
		
		String key = cls.getName();
		String[] keys = key.split("\\."); //获取类名称，解析
		String temp = null;
		String logcat = null;
		// Prefixes are tried longest first: com.a.B is checked as "com.a.B", then "com.a", then
		// "com", so the most specific mapping wins.
		for(int i=keys.length;i>0;i--) {
			temp = getSearchName(keys, i);
			if(!clsMap.containsKey(temp)) 
				continue;
			
			//装入类
			logcat = (String)clsMap.get(temp);
			if(logMap.get(logcat)==null) { //初始化
				logMap.put(logcat, LogManager.getLogger(logcat));
			}
			log.debug(cls.getName() + " Use ["+logcat+"] log category!");
			return (Logger)logMap.get(logcat);
		}
		
		//或者未找到
		log.debug(cls.getName() + " Use [Root] log category!");
		return log;
	}
	
	
	/**
	 * 根据长度返回名称
	 * @param names
	 * @param len
	 * @return
	 */
	private String getSearchName(String[] names, int len) {
		// len is at least 1 here, so a trailing dot always exists to delete; {"com","a","B"} with
		// len 2 gives "com.a".
		StringBuffer sbuf = new StringBuffer();
		for(int i=0;i<len;i++) {
			sbuf.append(names[i]);
			sbuf.append(".");
		}
		
		sbuf.deleteCharAt(sbuf.length()-1);
		return sbuf.toString();
	}
	

	/* （非 Javadoc）
	 * @see com.oblelix.framework.Service#destroyService()
	 */
	public void destroyService() throws FrameException {
		name = null;
		clsMap = null;
		logMap = null;
	}

}
