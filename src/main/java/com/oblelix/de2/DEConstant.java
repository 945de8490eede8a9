/*
 * Shared constants: the classpath location of the bean configuration that DEService loads, message
 * direction codes, and the keys and values of the parameter map passed to DEDriver.open.
 */
package com.oblelix.de2;

/**
 * OA2.0高级应用开发接口常量定义
 * <br>DE_DRIVER_PARAM_*用于定义Driver的参数。<br>
 * <br>DE_ACTION_VAR_*用于定义Action的参数。<br>
 * <br>其它常量，供DE内部使用。<br>
 *  
 */ 

public class DEConstant {	
	//定义配置文件相对与程序运行目录的位置
	public static final String DE_CONF_FILE = "/com/oblelix/de2/de_conf.xml";
	
	//定义消息类型，取值为发送消息与接收消息
	public static final int DE_MSG_SND = 1;
	/**
	 * DE_MSG_SND is the direction sendMessage records for outgoing messages.
	 */
	public static final int DE_MSG_RCV = 2;

	//DEConstant.DE_DRIVER_PARAM_COMPONENT的值来自于配置文件中当前DriverAdapter的ID。
	public static final String DE_DRIVER_PARAM_COMPONENT = "COMPONENT";
	
	//OPENTYPE的值不是任意的。例如,发送消息使用Integer 1，接收消息使用Integer 2。
	public static final String DE_DRIVER_PARAM_OPENTYPE = "OPENTYPE";
	/**
	 * sendSyncMessage puts WRITE under OPENTYPE.
	 */
	public static final Integer DE_DRIVER_PARAM_OPENTYPE_WRITE = 1;
	public static final Integer DE_DRIVER_PARAM_OPENTYPE_READ = 2;

	public static final String DE_DRIVER_PARAM_SOURCE = "SOURCE";
	
	public static final String DE_DRIVER_PARAM_DESTINATION = "DESTINATION";
	
	public static final String DE_DRIVER_PARAM_APPNAME = "APPNAME";
	
	public static final String DE_DRIVER_PARAM_BIZTYPE = "BIZTYPE";
	
	public static final String DE_DRIVER_PARAM_ADDRESS = "ADDRESS";
	
	/**
	 * sendSyncMessage stores this key even when the timeout is null.
	 */
	public static final String DE_DRIVER_PARAM_TIMEOUT = "TIMEOUT";
	
	public static final String DE_ACTION_VAR_IN = "DEMSGIN";
	
	public static final String DE_ACTION_VAR_OUT = "DEMSGOUT";
	
	public static final Integer MSG_MAX_ROLLBACK = 3;
}
