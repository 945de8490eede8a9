package com.oblelix.de2.vo;

import com.oblelix.po.DataBean;

/**
 * <p>Title: VO</p>
 * <p>Description: VO接口，值对象接口，所有消息的VO对象应实现该接口，每个实现该接口的子类必须考虑到序列化和反序列化后的兼容问题<br> 
 * 					VO的每个域必须为内置对象类型或者其它实现该接口的类，不可以包含InputStream和OutputStream类型</p>
 */

public interface VO extends DataBean {

}
