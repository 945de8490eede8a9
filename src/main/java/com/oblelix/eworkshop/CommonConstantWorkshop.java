/*
 * Holds package-private string constants for the update install path, application name and user
 * key.
 */
package com.oblelix.eworkshop;

public class CommonConstantWorkshop {

	//自定义更新文件存放路径
	static final String UPDATE_INSTALL_PATH = "C:\\EWORKSHOP\\UPDATE_INSTALL\\";
	//自定义软件名称
	static final String appName = "EWORKSHOP";    
	//当前用户的KEY值
	static final String WORKSHOP_USER = "WORKSHOP_USER";    
	
}
