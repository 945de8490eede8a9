package com.oblelix.po;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A named row of values, kept in the order they were added.
 */
public class DynaBean implements DataBean {

	private static final long serialVersionUID = 1L;

	private String beanName;

	private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	public DynaBean(String name) {
		this.beanName = name;
	}

	public String getBeanName() {
		return beanName;
	}

	public void add(String name, Object val) {
		// Adding a name again replaces its value but keeps its first position.
		values.put(name, val);
	}

	public Object get(Object name) {
		return values.get(name);
	}

	/**
	 * The value names, in the order they were added.
	 */
	public Iterator<String> getNames() {
		return values.keySet().iterator();
	}

	public String getString(String name) {
		Object val = values.get(name);
		return val == null ? null : val.toString();
	}

	/**
	 * A null value reads as 0.
	 */
	public long getLong(String name) {
		Object val = values.get(name);
		if (val == null)
			return 0;
		if (val instanceof Number)
			return ((Number) val).longValue();
		// Text is trimmed and parsed, so " 42 " reads as 42. Non-numeric text throws
		// NumberFormatException.
		return Long.parseLong(val.toString().trim());
	}

	public Date getDate(String name) {
		// A value that is not a Date throws ClassCastException.
		return (Date) values.get(name);
	}

	public String toXMLString() {
		return POFactoryUtil.toXmlString(beanName, values);
	}

	public String toString() {
		return beanName + values.toString();
	}
}
