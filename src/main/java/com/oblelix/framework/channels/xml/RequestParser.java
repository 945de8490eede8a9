/*
 * Parses a request XML document held in bytes into a map from variable name to Java value, all in
 * the constructor. Each /msg/body/var becomes an entry typed by its type attribute: scalars are
 * parsed from the value attribute, an object var descends into its vo child, and an array var
 * collects vo or data children. Each vo is resolved to a class and built as a VO or DataBean
 * through reflective set<name> calls, or as a DynaBean, recursing for nested lists. Results are
 * read with keys and getObject.
 */
package com.oblelix.framework.channels.xml;

import com.oblelix.de2.convertor.ClassFinder4YiQiP01;
import com.oblelix.de2.vo.VO;
import com.oblelix.po.DataBean;
import com.oblelix.po.DynaBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RequestParser {
	/**
	 * One entry per distinct var name; a later var with the same name replaces the earlier one.
	 */
	private HashMap<String, Object> map = new HashMap<String, Object>(1, 1.0f);
	/**
	 * SimpleDateFormat is not thread-safe, so each parser, one per request, has its own.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat sdfShort = new SimpleDateFormat("yyyy-MM-dd");

	public RequestParser(byte[] b) throws Exception {
		SAXReader read = new SAXReader();
		read.setIgnoreComments(true);
		read.setValidation(false);
		// 不解析外部实体和外部DTD
		read.setFeature("http://xml.org/sax/features/external-general-entities", false);
		read.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// If the underlying SAX parser does not recognize one of these features, the constructor
		// fails with the parser's exception before reading anything.
		read.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		Document doc = read.read(new ByteArrayInputStream(b));

		parseVar(doc);
	}

	private void parseVar(Document doc) throws Exception {
		List nodes = doc.selectNodes("/msg/body/var");
		Element ele = null;

		String name = null;
		String type = null;
		String value = null;
		Object tmp = null;

		for (Object nd : nodes) {
			ele = (Element) nd;

			name = ele.valueOf("@name");
			type = ele.valueOf("@type");
			value = ele.valueOf("@value");

			// Any scalar with a blank value is stored as null whatever its type, so an unknown
			// type fails only when its value is non-blank; object and array vars are always parsed
			// because their content lies in child elements.
			if (!"object".equals(type) && !"array".equals(type) && (value == null || value.trim().length() == 0)) {
				map.put(name, null);
			} else {
				if (value != null)
					value = value.trim();

				if ("string".equals(type)) {
					tmp = value.trim();
				} else if ("int".equals(type)) {
					// Numbers are parsed from the trimmed value, e.g. value=" 42 " with type int
					// stores Integer 42; a malformed number throws NumberFormatException out of
					// the constructor.
					tmp = Integer.parseInt(value);
				} else if ("long".equals(type)) {
					tmp = Long.parseLong(value);
				} else if ("float".equals(type)) {
					tmp = Float.parseFloat(value);
				} else if ("double".equals(type)) {
					tmp = Double.parseDouble(value);
				} else if ("object".equals(type)) {
					// Only the first vo child is used.
					tmp = parseObject((Element) ele.selectSingleNode("vo"));
				} else if ("array".equals(type)) {
					tmp = parseArray(ele);
				} else {
					throw new Exception("not supported var name=" + name + " type=" + type);
				}

				map.put(name, tmp);
			}
		}
	}

	private Object parseObject(Element ele) throws Exception {
		Class c = null;
		String name = ele.valueOf("@name");
		String cls = ele.valueOf("@class");

		// An explicit class must be a subtype of VO, DataBean or DynaBean; without one, the vo
		// name is looked up as a short class name and an unknown name falls back to a plain
		// DynaBean.
		if ((cls != null) && (cls.trim().length() > 0)) {
			c = loadClass(cls, VO.class, DataBean.class, DynaBean.class);
		} else {
			c = ClassFinder4YiQiP01.getInstance().getClassByShortName(name);

			if (c == null) {
				c = DynaBean.class;
			}
		}

		if (c.equals(DynaBean.class)) {
			return parseDynaBean(ele, c);
		}

		// Any VO, also one through its superclass or a sub-interface; anything else is treated as
		// a DataBean.
		if (VO.class.isAssignableFrom(c)) {
			// parseVO resolves the class again from the same attributes rather than receiving c.
			return parseVO(ele);
		}

		return parseDataBean(ele, c);
	}

	private Object[] parseArray(Element ele) throws Exception {
		// 优先取vo节点，没有时取data节点
		List nodes = ele.selectNodes("vo");

		if (nodes == null || nodes.size() == 0) {
			nodes = ele.selectNodes("data");
		}

		LinkedList<Object> ret = new LinkedList<Object>();
		Element el = null;

		String type = null;
		String value = null;

		// Items are appended in document order; when any vo child exists, data children are
		// ignored.
		for (Object nd : nodes) {
			el = (Element) nd;

			if ("vo".equals(el.getName()))

			{
				ret.addLast(parseObject(el));
			} else {
				type = el.valueOf("@type");
				// Unlike a var, a blank data value is not turned into null: a blank string stays
				// "" and a blank number throws NumberFormatException; date is not accepted here.
				value = el.valueOf("@value");
				if (value != null)
					value = value.trim();

				if ("int".equals(type)) {
					ret.addLast(Integer.parseInt(value));
				} else if ("long".equals(type)) {
					ret.addLast(Long.parseLong(value));
				} else if ("float".equals(type)) {
					ret.addLast(Float.parseFloat(value));
				} else if ("double".equals(type)) {
					ret.addLast(Double.parseDouble(value));
				} else if ("string".equals(type)) {
					ret.addLast(value);
				} else {
					throw new Exception("Not supported data type! [" + type + "]");
				}
			}
		}

		return ret.toArray();
	}

	private VO parseVO(Element ele) throws Exception {
		Class voCls = null;
		VO vo = null;

		String cls = ele.valueOf("@class");
		String cname = ele.valueOf("@name");

		// An explicit class must be a VO subtype here; either way the class needs a public
		// no-argument constructor.
		if ((cls != null) && (cls.trim().length() > 0)) {
			voCls = loadClass(cls, VO.class);
			vo = (VO) voCls.newInstance();
		} else {
			voCls = ClassFinder4YiQiP01.getInstance().getClassByShortName(cname);
			vo = (VO) voCls.newInstance();
		}

		List nodes = ele.selectNodes("field");

		Element tmp = null;
		String key = null;
		String val = null;
		String type = null;

		Method mth = null;

		for (Object node : nodes) {
			tmp = (Element) node;
			key = tmp.valueOf("@name");
			val = tmp.valueOf("@val");
			type = tmp.valueOf("@type");

			// Blank fields are skipped and keep the VO's own value, except list fields, whose
			// content lies in child vo elements.
			if (!"list".equals(type) && (val == null || val.trim().length() == 0)) {
				continue;
			} else {
				if (val != null)
					val = val.trim();

				if ("string".equals(type)) {
					// The setter name is "set" plus the field name exactly as written, e.g.
					// name="Amount" type="string" calls setAmount(String); getMethod needs the
					// exact parameter type, so numeric fields need setters taking the wrapper
					// classes, not primitives.
					mth = voCls.getMethod("set" + key, String.class);
					mth.invoke(vo, val);
				} else if ("int".equals(type)) {
					mth = voCls.getMethod("set" + key, Integer.class);
					mth.invoke(vo, Integer.parseInt(val));
				} else if ("long".equals(type)) {
					mth = voCls.getMethod("set" + key, Long.class);
					mth.invoke(vo, Long.parseLong(val));
				} else if ("float".equals(type)) {
					mth = voCls.getMethod("set" + key, Float.class);
					mth.invoke(vo, Float.parseFloat(val));
				} else if ("double".equals(type)) {
					mth = voCls.getMethod("set" + key, Double.class);
					mth.invoke(vo, Double.parseDouble(val));
				} else if ("date".equals(type)) {
					mth = voCls.getMethod("set" + key, Date.class);
					// A 10-character value is read with the date-only pattern, any other length
					// with the date-and-time pattern.
					mth.invoke(vo, val.trim().length() == 10 ? sdfShort.parse(val) : sdf.parse(val));
				} else if ("list".equals(type)) {
					// The setter must take LinkedList exactly; each vo child is parsed recursively
					// with parseVO, so nested items must resolve to VO classes.
					mth = voCls.getMethod("set" + key, LinkedList.class);

					LinkedList<VO> li = new LinkedList<VO>();
					List chs = tmp.selectNodes("vo");
					VO innVo = null;

					for (Object item : chs) {
						innVo = parseVO((Element) item);
						li.addLast(innVo);
					}

					mth.invoke(vo, li);
				} else {
					throw new Exception("not support type: key=" + key + " type=" + type + " value=" + val);
				}
			}
		}

		return vo;
	}

	/**
	 * Builds an instance of the exact class parseObject chose, through its no-argument
	 * constructor, with the same field rules as parseVO except that list is not supported and
	 * every blank field is skipped.
	 */
	private DataBean parseDataBean(Element ele, Class beanCls) throws Exception {
		DataBean bean;
		bean = (DataBean) beanCls.newInstance();

		List nodes = ele.selectNodes("field");

		Element tmp = null;
		String key = null;
		String val = null;
		String type = null;

		Method mth = null;

		for (Object node : nodes) {
			tmp = (Element) node;
			key = tmp.valueOf("@name");
			val = tmp.valueOf("@val");
			type = tmp.valueOf("@type");

			if ((val == null) || (val.trim().length() == 0)) {
				continue;
			} else {
				if (val != null)
					val = val.trim();

				if ("string".equals(type)) {
					mth = beanCls.getMethod("set" + key, String.class);
					mth.invoke(bean, val);
				} else if ("int".equals(type)) {
					mth = beanCls.getMethod("set" + key, Integer.class);
					mth.invoke(bean, Integer.parseInt(val));
				} else if ("long".equals(type)) {
					mth = beanCls.getMethod("set" + key, Long.class);
					mth.invoke(bean, Long.parseLong(val));
				} else if ("float".equals(type)) {
					mth = beanCls.getMethod("set" + key, Float.class);
					mth.invoke(bean, Float.parseFloat(val));
				} else if ("double".equals(type)) {
					mth = beanCls.getMethod("set" + key, Double.class);
					mth.invoke(bean, Double.parseDouble(val));
				} else if ("date".equals(type)) {
					mth = beanCls.getMethod("set" + key, Date.class);
					mth.invoke(bean, val.trim().length() == 10 ? sdfShort.parse(val) : sdf.parse(val));
				} else {
					throw new Exception("not support type: key=" + key + " type=" + type + " value=" + val);
				}
			}
		}

		return bean;
	}

	private DynaBean parseDynaBean(Element ele, Class beanCls) throws Exception {
		DynaBean bean;

		// The vo name goes to the DynaBean constructor, and fields are added under their names
		// instead of through setters.
		bean = (DynaBean) beanCls.getConstructor(new Class[] { String.class }).newInstance(ele.valueOf("@name"));

		List nodes = ele.selectNodes("field");

		Element tmp = null;
		String key = null;
		String val = null;
		String type = null;

		for (Object node : nodes) {
			tmp = (Element) node;
			key = tmp.valueOf("@name");
			val = tmp.valueOf("@val");
			type = tmp.valueOf("@type");

			if ((val == null) || (val.trim().length() == 0)) {
				continue;
			} else {
				if (val != null)
					val = val.trim();

				if ("string".equals(type)) {
					bean.add(key, val);
				} else if ("int".equals(type)) {
					bean.add(key, Integer.parseInt(val));
				} else if ("long".equals(type)) {
					bean.add(key, Long.parseLong(val));
				} else if ("float".equals(type)) {
					bean.add(key, Float.parseFloat(val));
				} else if ("double".equals(type)) {
					bean.add(key, Double.parseDouble(val));
				} else if ("date".equals(type)) {
					bean.add(key, val.trim().length() == 10 ? sdfShort.parse(val) : sdf.parse(val));
				} else {
					throw new Exception("not support type: key=" + key + " type=" + type + " value=" + val);
				}
			}
		}

		return bean;
	}

	private static Class loadClass(String cls, Class... bases) throws Exception {
		// Loads without running static initializers and returns the class as soon as it is
		// assignable to any one of the given bases.
		Class c = Class.forName(cls, false, RequestParser.class.getClassLoader());
		for (Class base : bases) {
			if (base.isAssignableFrom(c)) {
				return c;
			}
		}
		throw new Exception("not supported class: " + cls);
	}

	public Set<String> keys() {
		return map.keySet();
	}

	/**
	 * Returns null both for a var stored with a blank value and for a name never sent; keys tells
	 * the two apart.
	 */
	public Object getObject(String key) {
		return map.get(key);
	}

	/**
	 * Reads a sample file fully into memory, parses it and prints every var name with its value.
	 */
	public static void main(String[] args) throws Exception {

		String fi = "D:/ISWork/InfoFrame2/InfoFrame2/xsd/XmlChannel_Request.xml";
		InputStream in = new FileInputStream(fi);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] tmp = new byte[1024];
		int len = 0;

		while ((len = in.read(tmp)) >= 0) {
			baos.write(tmp, 0, len);
		}

		RequestParser pars = new RequestParser(baos.toByteArray());

		Set<String> keys = pars.keys();

		for (String key : keys) {
			System.out.println(key + "=" + pars.getObject(key));
		}
	}

}
