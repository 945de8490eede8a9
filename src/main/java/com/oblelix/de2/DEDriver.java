package com.oblelix.de2;

import com.oblelix.de2.convertor.DEMessageConvertor;

import java.sql.Connection;
import java.util.Map;

/**
 * 
 * 高级数据交换适配器用来发送、接收消息的的驱动程序接口<br>
 * <br>
 * 介绍:<br>
 * 适配器通过getDriverInstance()为每次处理创建新的驱动对象，<br>
 * 调用顺序为：open，发送或接收消息，成功时commit、失败时rollback，最后close。<br>
 * <br>
 *  
 */
public interface DEDriver {

	/**
	 * 接口地址<br>
	 * 接收消息时，用于区分接口地址。
	 * @return 接口地址
	 */
	public String getURL();
	

	/**
	 * 打开对应的DEDriver，根据参数的不同（例如，OPENTYPE不同），准备发送消息或接收消息。<br>
	 * 
	 * @param conn 当前线程数据库连接
	 * @param paramMap Map中应根据情况放入需要用到的参数。<br>
	 * 发送同步消息时提供的参数包括：<br>
	 * DE_DRIVER_PARAM_OPENTYPE，DE_DRIVER_PARAM_COMPONENT，DE_DRIVER_PARAM_SOURCE，DE_DRIVER_PARAM_DESTINATION，<br>
	 * DE_DRIVER_PARAM_APPNAME，DE_DRIVER_PARAM_BIZTYPE，DE_DRIVER_PARAM_TIMEOUT。<br>
	 * 这些参数的详细含义，请参见DEConstant类的相关字段说明。<br>
	 * 对于除此之外的其它参数，由驱动程序实现者根据具体情况进行确定。<br>
	 * @throws DEException
	 */
	public void open(Connection conn, Map paramMap)throws DEException;

	/**
	 * 提交数据库操作，该方法在发送消息或接收消息成功后被调用
	 * @throws DEException
	 */	
	public void commit()throws DEException;
	
	/**
	 * 放弃修改数据库，该方法在发送消息或接收消息失败后被调用
	 * @throws DEException
	 */	
	public void rollback()throws DEException;
	
	/**
	 * 关闭Driver，用于释放使用的资源<br> 
	 * 在commit或rollback之后被调用。
	 * @throws DEException
	 */	
	public void close()throws DEException;


	/**
	 * 接收消息。<br>
	 * @param conn
	 * @param params
	 * @return 返回从接口拿到的消息对象
	 * @throws DEException
	 */
	public DEMessage readMessage(Connection conn, Map params)throws DEException;
	
	/**
	 * 发送消息。<br>
	 * @param conn 当前线程数据库连接
	 * @param msg DEMessage对象,用于读出消息各项属性
	 * @return 返回对该消息的处理结果,由调用者确定具体的返回值。
	 * @throws DEException
	 */
	public Object sendMessage(Connection conn,DEMessage msg)throws DEException;
	
	
	/**
	 * 发送同步消息并返回应答消息。<br>
	 * @param conn 当前线程数据库连接
	 * @param msg DEMessage对象,用于读出消息各项属性
	 * @return 返回同步调用结果
	 * @throws DEException
	 */
	public DEMessage sendSyncMessage(Connection conn,DEMessage msg)throws DEException;
	
	/**
	 * 设置消息与数据库对象间的转换器 
	 * @param msgConvertor 转换器
	 */	

	public void setMsgConvertor(DEMessageConvertor msgConvertor);
	
	/**
	 * 获得消息与数据库对象间的转换器 
	 * @return msgConvertor 转换器
	 */	
	public DEMessageConvertor getMsgConvertor();	
}
