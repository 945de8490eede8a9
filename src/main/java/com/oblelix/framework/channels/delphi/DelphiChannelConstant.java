/*
 * Holds the string flags, the single-space placeholder for empty fields and the duplicate-logon
 * error code used by the Delphi channels, on top of the framework's shared constants.
 */
package com.oblelix.framework.channels.delphi;

import com.oblelix.framework.FrameworkConstant;

/**
 * 定义Delphi Channel用到的常量定义
 *
 */
public class DelphiChannelConstant extends FrameworkConstant {
    public static String RETURN_XML = "return_xml";    //返回结果是XML的标记
    public static String NULL_VALUE = " ";      //空字段对应的值, 缺省是一个空格
    public static String TAG_ARRAY = "ARRAY";   

    /**
     * 异常代码定义
     */
    public static final int RC_HTTP_DOUBLE_LOGON      = -1010;  //发生重复登录

  
    public static String MSG_FRM_ARRAY = "MSG_FRM_ARRAY";
}
