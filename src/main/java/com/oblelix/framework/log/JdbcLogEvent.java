package com.oblelix.framework.log;

import java.io.Serializable;

/**
 * <h1>Jdbc写日志专用对象</h1>
 * <p>
 * 使用此对象分工Log的填写和实际处理，其中对应于一条日志记录
 * 用户需要提供getParams方法用于获取参数，isValid方法进行数据检验
 * toString方法用于打印输出
 * <p>
 * 对于性能上需要注意，应该尽可能减少此类对象，并减少字段的数据量.
 *  
 */
public abstract class JdbcLogEvent implements Serializable {
	
	/**
	 * 用于构造Sql
	 * @return Sql语句所用的参数
	 */
	public abstract Object[] getParams();

	/**
	 * 有效性检查
	 * @return 是否有效的日志
	 */
	public abstract boolean isValid();

	/**
	 * 默认的toString输出
	 * @return
	 */
	public abstract String toString();
	

}
