/*
 * Converts messages to and from UTF-8 XML text. Fixed attributes go under attr, one field per
 * header under head, and VO elements under body, with VOUtil writing and reading the VOs. Each
 * field element has a name attribute and a val attribute that is omitted for null. Header values
 * are read back as strings.
 */
package com.oblelix.de2.convertor;

import com.oblelix.de2.DEException;
import com.oblelix.de2.DEMessage;
import com.oblelix.de2.vo.VO;
import com.oblelix.de2.vo.VOUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 通过XML技术进行DEMessage对象与字节数组的转换 转换器.
 */
public class XmlConvertor implements DEMessageConvertor {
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
			StringBuffer sbuf = DEMsg2Xml(msg);
			// No XML declaration is written, so the parser falls back to its UTF-8 default, which
			// matches this encoding.
			return sbuf.toString().getBytes("UTF-8");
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
		DEMessage msg = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(msgBinary);
		try {
			msg = Xml2DEMsg(bais);
		} catch (Throwable t) {
			throw new DEException("frm.msg.DEException.DEMessageConvertorError", t);
		}

		return msg;
	}

	/**
	 * DEMessage消息对象转xml.
	 * 
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	private static StringBuffer DEMsg2Xml(DEMessage msg) throws Exception {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("<msg>\n");
		sbuf.append("<attr>\n");
		// Reading matches fields by name, so the order written here does not matter.
		sbuf.append(field2Xml("msgid", msg.getMsgId()));
		sbuf.append(field2Xml("priority", msg.getPriority()));
		sbuf.append(field2Xml("appname", msg.getAppName()));
		sbuf.append(field2Xml("biztype", msg.getBizType()));
		sbuf.append(field2Xml("source", msg.getSource()));
		sbuf.append(field2Xml("destination", msg.getDestination()));
		sbuf.append("</attr>\n");

		sbuf.append("<head>\n");
		for (String key : msg.getHeads().keySet()) {
			// Values are written with toString, so a header that is not a String comes back as a
			// String.
			sbuf.append(field2Xml(key, msg.getHeads().get(key)));
		}
		sbuf.append("</head>\n");

		sbuf.append("<body>\n");
		List li = msg.getContent();
		for (int i = 0; i < li.size(); ++i) {
			// Every content element must be a VO, or this cast fails.
			sbuf.append(VOUtil.vo2Xml((VO) li.get(i)));
		}
		sbuf.append("</body>\n");
		sbuf.append("</msg>\n");
		return sbuf;
	}

	// 值为null时不写val属性, 读回时仍为null
	private static String field2Xml(String name, Object val) {
		// Example: name k with a null val gives <field name="k"/>, and val a<b gives val="a&lt;b".
		return new StringBuilder("\t<field name=\"").append(escapeXml(name)).append("\"")
				.append(val == null ? "" : " val=\"" + escapeXml(val.toString()) + "\"").append("/>\n").toString();
	}

	// 转义XML属性值中的特殊字符, 换行和制表符写成字符引用, 否则解析时变为空格
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		// & is replaced first so that the entities added by the later replacements are not escaped
		// again; < becomes &lt;, not &amp;lt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
	}

	/**
	 * xml转DEMessage消息对象.
	 * 
	 * @param in
	 * @return
	 * @throws Exception
	 */
	public static DEMessage Xml2DEMsg(InputStream in) throws Exception {
		DEMessage msg = new DEMessage();
		Element root = getDocRoot(in);
		String name = null, val = null; // 从子节点获取个元素 节点名
		NodeList nl = root.getElementsByTagName("attr");
		// Only the first attr element is read; a document without one fails here, and convert
		// reports that as a DEException.
		nl = ((Element) nl.item(0)).getElementsByTagName("field");
		for (int i = 0; i < nl.getLength(); ++i) {
			name = ((Element) nl.item(i)).getAttribute("name");
			val = ((Element) nl.item(i)).hasAttribute("val") ? ((Element) nl.item(i)).getAttribute("val") : null;

			// Unknown field names are ignored; msgid stays null when val is absent.
			if ("msgid".equals(name))
				msg.setMsgId(val == null ? null : Long.valueOf(val));
			// parseInt throws on an absent val, and convert wraps the error as a DEException.
			if ("priority".equals(name))
				msg.setPriority(Integer.parseInt(val));
			if ("appname".equals(name))
				msg.setAppName(val);
			if ("biztype".equals(name))
				msg.setBizType(val);
			if ("source".equals(name))
				msg.setSource(val);
			if ("destination".equals(name))
				msg.setDestination(val);
		}

		nl = root.getElementsByTagName("head");
		nl = ((Element) nl.item(0)).getElementsByTagName("field");
		// Duplicate header names keep the last value read.
		HashMap<String, Serializable> map = new HashMap<String, Serializable>();
		for (int i = 0; i < nl.getLength(); ++i) {
			name = ((Element) nl.item(i)).getAttribute("name");
			val = ((Element) nl.item(i)).hasAttribute("val") ? ((Element) nl.item(i)).getAttribute("val") : null;
			map.put(name, val);
		}
		msg.setHeads(map);

		nl = root.getElementsByTagName("body");
		// Child nodes include the whitespace text nodes left by the newlines, so only element
		// nodes become VOs.
		nl = ((Element) nl.item(0)).getChildNodes();
		LinkedList<VO> list = new LinkedList<VO>();
		for (int i = 0; i < nl.getLength(); ++i) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				VO vo = VOUtil.xml2VO((Element) nl.item(i));
				list.addLast(vo);
			}
		}
		msg.setContent(list);
		return msg;
	}

	/**
	 * 通过输入流获取文档根结点
	 * 
	 * @param is
	 *            XMLInputStream
	 * @return 根结点
	 * @throws Exception
	 */
	private static Element getDocRoot(InputStream is) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE声明, 防止外部实体注入
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder build = factory.newDocumentBuilder();
		Document doc = build.parse(is);
		return doc.getDocumentElement();
	}
}
