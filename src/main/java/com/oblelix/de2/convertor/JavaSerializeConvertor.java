package com.oblelix.de2.convertor;

import com.oblelix.de2.DEException;
import com.oblelix.de2.DEMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 通过Java序列化机制进行DEMessage对象与字节数组的转换 转换器.
 */
public class JavaSerializeConvertor implements DEMessageConvertor {
	/**
	 * 把DEMessage对象转换成二进制格式.
	 * 
	 * @param msg
	 *            DEMessage对象
	 * @return 二进制格式DEMessage
	 * @throws DEException
	 */
	public byte[] convert(DEMessage msg) throws DEException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(msg);
			oos.close();
			baos.close();
			return baos.toByteArray();
		} catch (Throwable t) {
			throw new DEException("frm.msg.DEException.DEMessageConvertorError", t);
		}
	}

	/**
	 * 把二进制格式转换成DEMessage对象.
	 * 
	 * @param msgBinary
	 *            二进制格式DEMessage
	 * @return DEMessage对象
	 * @throws DEException
	 */
	public DEMessage convert(byte[] msgBinary) throws DEException {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(msgBinary);
			ObjectInputStream ois = new ObjectInputStream(bais);
			DEMessage msg = null;
			msg = (DEMessage) ois.readObject();
			ois.close();
			bais.close();
			return msg;
		} catch (Throwable t) {
			throw new DEException("frm.msg.DEException.DEMessageConvertorError", t);
		}
	}
}
