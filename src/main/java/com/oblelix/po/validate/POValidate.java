/*
 * Lazily creates one shared validator whose class-to-checker map is loaded once from
 * /POValidate.xml on the classpath, then validates beans for one operation type at a time. Null
 * beans, and beans with no configured checker, pass without any checks.
 */
package com.oblelix.po.validate;

import com.oblelix.po.DataBean;

import java.util.HashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class POValidate {
	public static final int INSERT = 1;
	public static final int UPDATE = 2;
	public static final int DELETE = 4;
	public static final int SELECT = 8;
	public static final String[] OPTS = {"","INSERT","UPDATE","","DELETE","","","","SELECT"};
	
	private static POValidate instance = null;
	private static Object lock = new Object();
	
	private static String config = "/POValidate.xml";
	
	private static Logger logger = LogManager.getLogger(POValidate.class);
	
	private HashMap<Class,ClassChecker> clsMap;
	
	/**
	 * Double-checked locking on lock creates the instance once, even when several callers arrive
	 * first at the same time.
	 */
	public static POValidate getInstance() throws Exception{
		if(instance==null){
			synchronized (lock) {
				if(instance==null){
					instance = new POValidate();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * A missing config file or any parse failure leaves an empty map, so every later validate call
	 * passes instead of throwing.
	 */
	private POValidate() throws Exception{
		try{
			Object obj = POValidate.class.getResourceAsStream(config);
			if(obj!=null){
				ConfigParser parser = new ConfigParser(config);
				clsMap = parser.parse();
			}else{
				clsMap = new HashMap<Class,ClassChecker>();
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.error("POValidate initial error!",e);
			clsMap = new HashMap<Class,ClassChecker>();
		}
	}
	
	public void validate(DataBean bean,int type) throws Exception{
		if(bean==null)
			return ;
		
		// The lookup uses the bean's exact runtime class, in line with the class check in
		// ClassChecker.
		ClassChecker chk = clsMap.get(bean.getClass());
		if(chk!=null)
			chk.check(bean, type);	
	}
}
