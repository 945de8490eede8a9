/*
 * Holds shared constants: message keys passed to MessageService.getMessage, framework error codes
 * of the form "EC-FRM-nnnn", a numeric return code, key names for entries such as action, return
 * code, error and session data, a service name and a log name. Each MSG_ constant's value equals
 * its own name, so code that passes the literal string, as Framework.initialize does, looks up the
 * same message key as code that uses the constant. APP_CONTEXT_PATH is the one mutable member: it
 * is set at start-up and read afterwards.
 */
package com.oblelix.framework;

/**
 * Description:: This class is very important, don't remove any element and modify the exists element name
 */

public class FrameworkConstant {

	public final static String MSG_FRM_CANNOT_CREATE_ACTION = "MSG_FRM_CANNOT_CREATE_ACTION";

	public final static String MSG_FRM_CONFIG_CORRUPTED = "MSG_FRM_CONFIG_CORRUPTED";

	public final static String MSG_FRM_MISSING_INIT_PARAM = "MSG_FRM_MISSING_INIT_PARAM";

	public final static String MSG_FRM_START_PROCESS_ACTION = "MSG_FRM_START_PROCESS_ACTION";

	public final static String MSG_FRM_START_PROCESS_CHANNEL = "MSG_FRM_START_PROCESS_CHANNEL";

	public final static String MSG_FRM_START_PROCESS_SERVICES = "MSG_FRM_START_PROCESS_SERVICES";

	public final static String MSG_FRM_START_PROCESS_SYSTEMCONTEXT = "MSG_FRM_START_PROCESS_SYSTEMCONTEXT";

	public final static String EC_FRM_ACCESS_DENIED = "EC-FRM-1001";

	public final static String EC_FRM_TRANSACTION_ERROR = "EC-FRM-1002";

	public final static String EC_FRM_TRANSACTION_NOT_FOUND = "EC-FRM-1004";

	public final static String EC_FRM_INVALID_DATA_TYPE = "EC-FRM-1005";

	public final static String EC_FRM_NOT_IN_CONTEXT = "EC-FRM-1006";

	public final static String EC_FRM_PASSWORD_EXPIRE = "EC-FRM-1009";

	public final static String EC_FRM_PASSWORD_WRONG = "EC-FRM-1010";

	public final static String EC_FRM_CANNOT_LOAD_CLASS = "EC-FRM-1101";

	public final static String EC_FRM_CANNOT_CREATE_SERVICE = "EC-FRM-1106";

	public final static String EC_FRM_CONFIG_CORRUPTED = "EC-FRM-1107";

	public final static String EC_FRM_GET_CONN_ERROR = "EC-FRM-1115";

	public final static String EC_FRM_NOT_LOGIN_OR_SESSION_TIMEOUT="EC-FRM-1117";

	/**
	 * The negative of the numeric part of EC_FRM_TRANSACTION_ERROR ("EC-FRM-1002").
	 */
	public final static int RC_FRM_TRANSACTION_ERROR = -1002;

	public final static String ACTION_ID = "action";

	public final static String FORWARD_CODE = "return_code";

	public final static String ERROR_CODE = "error_code";

	public final static String ERROR_MESSAGE = "error_message";

	public final static String EXCEPTION = "exception";

	public final static String TRANSACTION = "transaction";

	public final static String CONNECTION = "connection";

	public final static String USER = "user";

	public final static String SESSION_ID = "session_id";

	public final static String DMS_CONTEXT = "dms_context";

    public final static String SERVICE_DB_SERVICE = "DBService";

    public final static String LOG_INFOFRAME = "DMSLOG.INFOFRAME";

    /**
     * Null until FrameworkInitializer.init stores the part of the configuration file's real path
     * that comes before "WEB-INF".
     */
    public static String APP_CONTEXT_PATH = null;

}
