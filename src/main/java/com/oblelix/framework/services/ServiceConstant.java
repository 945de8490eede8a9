/*
 * Holds service error codes and message-key names as string constants, and extends the framework
 * constant class so both sets are reachable through one type.
 */
package com.oblelix.framework.services;

import com.oblelix.framework.FrameworkConstant;

public class ServiceConstant extends FrameworkConstant
{

	public static final String EC_SERVICE_CANNOT_BIND = "EC-COM-2001" ;
	public static final String EC_SERVICE_CANNOT_GET_DATASOURCE = "EC-COM-2002" ;
	public static final String MSG_SERVICE_CANNOT_GET_DATASOURCE = "MSG_SERVICE_CANNOT_GET_DATASOURCE" ;
	public static final String EC_SERVICE_CANNOT_LOAD_VALIDATION_CONFIG = "EC-COM-2003" ;
	public static final String MSG_SERVICE_CANNOT_LOAD_VALIDATION_CONFIG = "MSG_SERVICE_CANNOT_LOAD_VALIDATION_CONFIG" ;

}
