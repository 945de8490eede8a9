/*
 * Converts VO objects to and from a text XML form by reflection. vo2Xml writes a VO element naming
 * the class, with one child element per public get method other than getClass, except that a null
 * nested VO writes none. Each child is named after the property and has a T attribute holding the
 * one-letter code from getFieldType; lists and nested VOs recurse. xml2VO reverses this from a DOM
 * Element: it loads the named class and creates it. For each child element, getVal parses the
 * value by its code and getSetMethod finds the setter. A round trip therefore needs a public
 * setter whose parameter type matches each getter's return type.
 */
package com.oblelix.de2.vo;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Title: VOUtil</p>
 * <p>Description: VO虚机工具类，提供VO和XML相互转换的方法
 * </p>
 */

public class VOUtil {
	private static Logger loger = LogManager.getLogger(VOUtil.class);
	
	/**
	 * 将一个VO对象转换为xml字符串
	 * @param obj 消息VO对象
	 * @return null 转换失败
	 */
	public static String vo2Xml(VO obj) {
		if (obj == null)
			return "";
		try {
			StringBuffer sbuf = new StringBuffer();
			// getMethods includes inherited public methods in no fixed order, so child order
			// varies; xml2VO does not depend on that order.
			Method[] methods = obj.getClass().getMethods();
			Object val = null;
			String fieldName = null;
			Class retType = null;

			sbuf.append("<VO class=\"").append(obj.getClass().getName()).append("\">\n");

			// 开始解析
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().startsWith("get") && !"getClass".equalsIgnoreCase(methods[i].getName())) {
					// For example getErrCode yields the element ErrCode, which xml2VO turns back
					// into setErrCode.
					fieldName = methods[i].getName().substring(3);
					val = methods[i].invoke(obj);
					retType = methods[i].getReturnType();

					sbuf.append("\t");
					if ("C".equals(getFieldType(retType))) {
						//集合对象
						List cols = (List) val;
						// A null list is written like an empty one, with S="0", so it reads back
						// as an empty LinkedList.
						if (cols != null && cols.size() > 0) {

							sbuf.append("<").append(fieldName).append(" T=\"C\" S=\"").append(cols.size()).append("\">\n");
							Iterator ite = cols.iterator();
							while (ite.hasNext()) {
								sbuf.append(vo2Xml((VO) ite.next()));
							}
							sbuf.append("</").append(fieldName).append(">\n");
						}
						else {
							sbuf.append("<").append(fieldName).append(" T=\"C\" S=\"0\" />\n");
						}
					}
					else if ("V".equals(getFieldType(retType))) {
						// A null VO property writes no element, so on reading its setter is never
						// called.
						if (val != null) {
							sbuf.append("<").append(fieldName).append(" T=\"V\">\n");
							sbuf.append(vo2Xml((VO) val));
							sbuf.append("</").append(fieldName).append(">\n");
						}
					}
					else {
						//基础对象
						String t = getFieldType(retType);
						sbuf.append("<").append(fieldName).append(" T=\"").append(t).append("\">");
						if("S".equals(t)){
							// Real strings sit in CDATA, so the bare text null can stand for a
							// null value without clashing with the string "null".
							sbuf.append(val == null ? "null" : "<![CDATA[" + val + "]]>");
						}else if("T".equals(t)){
							// Dates go out as epoch milliseconds, e.g. 1000; a null Date appends
							// the text null.
							sbuf.append(val != null ? String.valueOf(((Date)val).getTime()) : null);
						}else{
							sbuf.append(val);
						}
						sbuf.append("</").append(fieldName).append(">\n");
					}
				}
			}
			sbuf.append("</VO>\n");

			return sbuf.toString();
		}
		catch (Exception e) {
			loger.error("VO转换成XML格式出错", e);
			return null;
		}
	}

	/**
	 * 将DOM树节点转换为对应的VO对象
	 * @param ele DOM树节点（org.w3c.dom.Element类型)
	 * @return VO对象
	 * @throws Exception 转换失败
	 */
	public static VO xml2VO(Element ele) throws Exception {
		try {
			String clsName = ele.getAttribute("class");
			Class voClass = Class.forName(clsName);
			//只实例化实现了VO接口的类
			if (!VO.class.isAssignableFrom(voClass)) {
				throw new ClassCastException(clsName);
			}
			// Reached only for classes implementing VO, and the class needs a public no-argument
			// constructor.
			VO vo = (VO) voClass.newInstance();

			NodeList nl = ele.getChildNodes();
			Element el = null;
			String name = null;
			Object val = null;
			String type = null;
			Method method = null;
			for (int i = 0; i < nl.getLength(); i++) {
				// Only elements are read, so whitespace text between them is skipped.
				if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
					//node为Element节点
					el = (Element) nl.item(i);
					type = el.getAttribute("T");
					name = "set" + el.getNodeName();
					val = getVal(type, el);
					method = getSetMethod(name, type, vo, el);

					method.invoke(vo, val);
				}
			}

			return vo;
		}
		catch (Exception e) {
			loger.error("将xml转换成VO对象出错", e);
			throw e;
		}

	}

	private static Object getVal(String type, Element el) throws Exception {
		if ("S".equals(type)) {
			//字符串
			NodeList nl = el.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				// A text node holding the literal null stands for null.
				if (nl.item(i).getNodeType() == Node.TEXT_NODE && "null".equalsIgnoreCase(nl.item(i).getNodeValue())) {
					return null;
				}
				if (nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
					//CDATA section，使用document.createCdataSection创建的
					return ((CDATASection) nl.item(i)).getData();
				}
			}
			return null;
		}
		else if ("I".equals(type)) {
			//整形
			String str = el.getFirstChild().getNodeValue();
			if ("null".equals(str)) {
				return null;
			}
			else {
				return new Integer(str);
			}
		}
		else if ("L".equals(type)) {
			//长整形
			String str = el.getFirstChild().getNodeValue();
			if ("null".equals(str)) {
				return null;
			}
			else {
				return new Long(str);
			}
		}
		else if ("F".equals(type)) {
			//浮点型
			String str = el.getFirstChild().getNodeValue();
			if ("null".equals(str))
				return null;
			else
				return new Float(str);
		}
		else if ("D".equals(type)) {
			//浮点型
			String str = el.getFirstChild().getNodeValue();
			if ("null".equals(str))
				return null;
			else
				return new Double(str);
		}
		else if ("T".equals(type)) {
			String str = el.getFirstChild().getNodeValue();
			if ("null".equals(str))
				return null;
			else{
				long t = Long.parseLong(str);
				// A stored time of 0 or less reads back as null, so a Date at or before the epoch
				// does not survive a round trip.
				return t > 0 ? new Date(t) : null;
			}
		}
		else if ("V".equals(type)) {
			//VO对象
			NodeList nl = el.getElementsByTagName("VO");
			// getElementsByTagName searches all descendants in document order, so item 0 is the
			// directly nested VO, which comes before its own children.
			return xml2VO((Element) nl.item(0));
		}
		else if ("C".equals(type)) {
			//列表对象
			LinkedList list = new LinkedList();
			NodeList nl = el.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				// Only direct VO children are read, in document order; the S count attribute is
				// not used.
				if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && "VO".equals(nl.item(i).getNodeName())) {
					//VO节点
					list.addLast(xml2VO((Element) nl.item(i)));
				}
			}

			return list;
		}
		return null;
	}

	private static Method getSetMethod(String name, String type, VO vo, Element el) throws Exception {
		Class[] cls = new Class[1];
		if ("S".equals(type)) {
			//字符串
			cls[0] = String.class;
		}
		if ("I".equals(type)) {
			//整形
			cls[0] = Integer.class;
		}
		if ("L".equals(type)) {
			//整形
			cls[0] = Long.class;
		}
		if ("F".equals(type)) {
			//浮点型
			cls[0] = Float.class;
		}
		if ("D".equals(type)) {
			//浮点型
			cls[0] = Double.class;
		}
		if ("T".equals(type)) {
			cls[0] = Date.class;
		}
		// A list setter must take exactly LinkedList, since getMethod matches parameter types
		// exactly.
		if ("C".equals(type)) {
			//列表对象
			cls[0] = LinkedList.class;
		}
		if ("V".equals(type)) {
			//VO对象: setter的参数类型即vo2Xml所用getter的返回类型, 可以是所存对象的父类或接口
			cls[0] = vo.getClass().getMethod("get" + el.getNodeName()).getReturnType();
		}
		return vo.getClass().getMethod(name, cls);
	}

	/**
	 * Matching is by exact class, so a getter returning List, ArrayList or a primitive int gets
	 * null unless the type is a VO type.
	 */
	private static String getFieldType(Class retType) {
		if (retType.equals(String.class)) {
			return "S";
		}
		else if (retType.equals(Integer.class)) {
			return "I";
		}
		else if (retType.equals(Long.class)) {
			return "L";
		}
		else if (retType.equals(Float.class)) {
			return "F";
		}
		else if (retType.equals(Double.class)) {
			return "D";
		}
		else if (retType.equals(Date.class)) {
			return "T";
		}
		else if (retType.equals(LinkedList.class)) {
			return "C";
		}
		else {
			// Any VO type counts, also a subclass of a VO class such as VOAttachFile, or a
			// sub-interface of VO.
			if (VO.class.isAssignableFrom(retType)) {
				return "V";
			}
			return null;
		}
	}
}
