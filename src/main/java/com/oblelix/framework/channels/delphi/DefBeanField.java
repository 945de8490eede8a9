package com.oblelix.framework.channels.delphi;

import java.util.LinkedList;

/**
 * 描述一个输出流对应的数据字段格式
 *
 */
class DefBeanField {
    /**
     * fieldName[i]和fieldValue[i]是一组配置
     * 描述一个流输出POJO的字段长度定义
     * fieldName[i]: POJO字段名称
     * fieldValue[i]: 字段长度
     */
    LinkedList fieldName = new LinkedList();     
    /**
     * Entry i is an Integer byte width for the field named at the same index; the two lists grow
     * together.
     */
    LinkedList fieldValue = new LinkedList();    
}
