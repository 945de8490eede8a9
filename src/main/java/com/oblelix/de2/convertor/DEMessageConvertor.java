package com.oblelix.de2.convertor;

import com.oblelix.de2.DEException;
import com.oblelix.de2.DEMessage;

/**
 * DEMessage对象和二进制之间的转换器接口.
 */
public interface DEMessageConvertor {
	/**
	 * 把DEMessage对象转换成二进制格式.
	 * @param msg DEMessage对象
	 * @return 二进制格式DEMessage
	 * @throws DEException
	 */
	public byte[] convert(DEMessage msg) throws DEException;
	
	/**
	 * 把二进制格式转换成DEMessage对象.
	 * @param msgBinary 二进制格式DEMessage
	 * @return DEMessage对象
	 * @throws DEException
	 */
	public DEMessage convert(byte[] msgBinary) throws DEException;
}
