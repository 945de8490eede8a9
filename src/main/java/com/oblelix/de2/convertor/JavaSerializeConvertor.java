/*
 * Converts messages to and from bytes with Java serialization. Decoding goes through an
 * ObjectInputFilter. Every failure in either direction is wrapped in a DEException with the same
 * key.
 */
package com.oblelix.de2.convertor;

import com.oblelix.de2.DEException;
import com.oblelix.de2.DEMessage;
import com.oblelix.de2.vo.VO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * 通过Java序列化机制进行DEMessage对象与字节数组的转换 转换器.
 */
public class JavaSerializeConvertor implements DEMessageConvertor {
	/**
	 * 反序列化时只接受DEMessage、VO及java.lang、java.util、java.math包中的类型
	 */
	private static final List<String> PACKAGES = Arrays.asList("java.lang", "java.util", "java.math");

	/**
	 * Arrays are unwrapped to their innermost component type, so a String[][] is judged as String.
	 * serialClass is null when the filter is asked about stream limits rather than a class, and
	 * those calls are allowed.
	 */
	private static final ObjectInputFilter FILTER = info -> {
		Class<?> c = info.serialClass();
		while (c != null && c.isArray()) {
			c = c.getComponentType();
		}
		// The package check is an exact match, so a subpackage such as java.util.concurrent is
		// rejected.
		if (c == null || c.isPrimitive() || DEMessage.class.equals(c) || VO.class.isAssignableFrom(c)
				|| PACKAGES.contains(c.getPackageName())) {
			return ObjectInputFilter.Status.ALLOWED;
		}
		return ObjectInputFilter.Status.REJECTED;
	};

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
			// Closing the object stream flushes its buffered data into baos before toByteArray
			// reads it.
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
			// The filter has to be set before readObject; setting it after reading has begun
			// throws IllegalStateException.
			ois.setObjectInputFilter(FILTER);
			// If the top-level object is not a DEMessage the cast throws, and the catch wraps that
			// as a DEException.
			DEMessage msg = (DEMessage) ois.readObject();
			ois.close();
			bais.close();
			return msg;
		} catch (Throwable t) {
			throw new DEException("frm.msg.DEException.DEMessageConvertorError", t);
		}
	}
}
