/*
 * Parallel lists pairing each stream-output bean name with its DefBeanField layout, matched by
 * index.
 */
package com.oblelix.framework.channels.delphi;

import java.util.LinkedList;

/**
 * 定义一个Action下的流输出数据配置
 *
 */
class DefAction { 
    /**
     * beanName[i]和defBeans[i]是一组配置, 
     * 用来描述一个流输出PO对象
     */
    LinkedList beanName = new LinkedList();    
    LinkedList defBeans = new LinkedList();
}
