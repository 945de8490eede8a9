/*
 * Groups the framework's shared string constants: message keys, error codes, exception type names
 * and a request-context key. Each MSG_ constant's value equals its own name, while each EC_
 * constant holds a code of the form COM-nnnn, numbered by area: 00xx for general and upload
 * errors, 01xx for authentication, and 0120 onward for CSV and acl errors. The constants carry no
 * behaviour, so changing a value changes what any code comparing or looking up that string sees.
 */
package com.oblelix.framework;

public class CommonConstant {

    //公共消息
    public final static String MSG_COM_EXCEPTION_OCCUR = "MSG_COM_EXCEPTION_OCCUR";
    /**
     * Many MSG_ keys here share a suffix with an EC_ code below, e.g. MSG_COM_PARM_NOT_FOUND
     * beside EC_COM_PARM_NOT_FOUND, which is COM-0003.
     */
    public final static String MSG_COM_ORGINAL_EXCEPTION_OCCUR = "MSG_COM_ORGINAL_EXCEPTION_OCCUR";
    public final static String MSG_COM_LOG_INIT_FAILED = "MSG_COM_LOG_INIT_FAILED";
    public final static String MSG_COM_LOG_CONFIG_NOD_NOT_FOUND = "MSG_COM_LOG_CONFIG_NOD_NOT_FOUND";
    public final static String MSG_COM_LOG_CONFIG_NOD_IS_NULL = "MSG_COM_LOG_CONFIG_NOD_IS_NULL";
    public final static String MSG_COM_NO_ACCESS_RIGHT = "MSG_COM_NO_ACCESS_RIGHT";
    public final static String MSG_COM_PARM_NOT_VALID = "MSG_COM_PARM_NOT_VALID";
    public final static String MSG_COM_PARM_NOT_FOUND = "MSG_COM_PARM_NOT_FOUND";
    public final static String MSG_COM_ACTION_NOT_FOUND = "MSG_COM_ACTION_NOT_FOUND";
    public final static String MSG_COM_OBJ_NOT_FOUND = "MSG_COM_OBJ_NOT_FOUND";
    public final static String MSG_COM_METHOD_ENTER = "MSG_COM_METHOD_ENTER";
    public final static String MSG_COM_METHOD_EXIT = "MSG_COM_METHOD_EXIT";
    public final static String MSG_COM_INPUT_XML = "MSG_COM_INPUT_XML";
    public final static String MSG_COM_OUTPUT_XML = "MSG_COM_OUTPUT_XML";

    //文件上传处理消息
    public final static String MSG_UPLOAD_CONFIG_NOD_IS_NULL = "MSG_UPLOAD_CONFIG_NOD_IS_NULL";
    public final static String MSG_INIT_UPLOAD_ERROR = "MSG_INIT_UPLOAD_ERROR";
    public final static String MSG_ERROR_READ_FILE = "MSG_ERROR_READ_FILE";
    public final static String MSG_ERROR_WRITE_FILE = "MSG_ERROR_WRITE_FILE";

    //公共代码
    public final static String EC_COM_LOG_INIT_FAILED = "COM-0000";
    /**
     * Codes in this block run consecutively from COM-0000 to COM-0009, each value distinct.
     */
    public final static String EC_COM_NO_ACCESS_RIGHT = "COM-0001";
    public final static String EC_COM_PARM_NOT_VALID = "COM-0002";
    public final static String EC_COM_PARM_NOT_FOUND = "COM-0003";
    public final static String EC_COM_ACTION_NOT_FOUND = "COM-0004";
    public final static String EC_COM_OBJ_NOT_FOUND = "COM-0005";
    /**
     * The upload-related codes sit in the general block as COM-0006 to COM-0009, named
     * EC_COM_UPLOAD_CFG_NOT_FOUND through EC_COM_ERROR_WRITE_FILE.
     */
    public final static String EC_COM_UPLOAD_CFG_NOT_FOUND = "COM-0006";
    public final static String EC_COM_ERROR_INIT_UPLOAD = "COM-0007";
    public final static String EC_COM_ERROR_READ_FILE = "COM-0008";
    public final static String EC_COM_ERROR_WRITE_FILE = "COM-0009";

    //Authentication
    public final static String MSG_COM_USER_NOT_FOUND = "MSG_COM_USER_NOT_FOUND";
    public final static String MSG_COM_PASSWORD_EXPIRE = "MSG_COM_PASSWORD_EXPIRE";
    public final static String MSG_COM_PASSWORD_WRONG = "MSG_COM_PASSWORD_WRONG";
    public final static String MSG_COM_AUTH_SERVICE_NOT_AVAILABLE = "MSG_COM_AUTH_SERVICE_NOT_AVAILABLE";
    public final static String MSG_COM_USER_DISABLE = "MSG_COM_USER_DISABLE";
    public final static String MSG_COM_MULTI_LOGIN = "MSG_COM_MULTI_LOGIN";
    public final static String MSG_COM_AUTH_CONFIG_ERROR = "MSG_COM_AUTH_CONFIG_ERROR";
    public final static String MSG_COM_WEBUSER_CONFIG_ERROR = "MSG_COM_WEBUSER_CONFIG_ERROR";
    public final static String MSG_COM_WEBUSER_ALREADY_LOADED = "MSG_COM_WEBUSER_ALREADY_LOADED";
    public final static String MSG_COM_AUDIT_CONFIG_ERROR = "MSG_COM_AUDIT_CONFIG_ERROR";

    /**
     * Authentication codes run from COM-0100 to COM-0110 in declaration order.
     */
    public final static String EC_COM_USER_NOT_FOUND = "COM-0100";
    public final static String EC_COM_PASSWORD_EXPIRE = "COM-0101";
    public final static String EC_COM_PASSWORD_WRONG = "COM-0102";
    public final static String EC_COM_AUTH_SERVICE_NOT_AVAILABLE = "COM-0103";
    public final static String EC_COM_USER_DISABLE = "COM-0104";
    public final static String EC_COM_MULTI_LOGIN = "COM-0105";
    public final static String EC_COM_AUTH_CONFIG_ERROR = "COM-0106";
    public final static String EC_COM_WEBUSER_CONFIG_ERROR = "COM-0107";
    /**
     * COM-0108 has no MSG_ key of the same suffix among the authentication messages above.
     */
    public final static String EC_COM_LOGON_SESSION_OBJECT_ERROR = "COM-0108";
    public final static String EC_COM_WEBUSER_ALREADY_LOADED = "COM-0109";
    public final static String EC_COM_AUDIT_CONFIG_ERROR = "COM-0110";

    //CSV Utility
    public final static String MSG_COM_CSV_PARSE_ERROR = "MSG_COM_CSV_PARSE_ERROR";
    /**
     * CSV parse and conversion codes, COM-0120 and COM-0121, continue straight into the acl code
     * COM-0122.
     */
    public final static String EC_COM_CSV_PARSE_ERROR = "COM-0120";

    public final static String MSG_COM_CONVERT_CSV_ERROR = "MSG_COM_CONVERT_CSV_ERROR";
    public final static String EC_COM_CONVERT_CSV_ERROR = "COM-0121";

    //acl
    public final static String MSG_COM_ACL_SQL_ERROR = "MSG_COM_ACL_SQL_ERROR";
    public final static String EC_COM_ACL_SQL_ERROR = "COM-0122";


    //Exception Type
    public final static String ET_APPLICATION_ERROR = "Application";
    /**
     * Values are plain words, Application, System and Config, unlike the coded EC_ constants.
     */
    public final static String ET_SYSTEM_ERROR = "System";
    public final static String ET_CONFIG_ERROR = "Config";


    //上下文（request）相关
    public final static String CTX_PAGING_OBJECT = "PAGE";

}
