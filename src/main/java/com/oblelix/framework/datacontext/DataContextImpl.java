/*
 * Stores named values in a map, and admits only names that the DataContextInfo configuration
 * declares and only values whose runtime type matches the declared element type. setValue and
 * getValue make all the checks. Each typed setter boxes its argument and calls setValue with a
 * fixed DataElementType. Each typed getter calls getValue and unboxes, turning a null entry into
 * zero, null or the caller's default. keys and toString take their element list from the
 * configuration, and objToString renders arrays and collections recursively.
 */
package com.oblelix.framework.datacontext;

import com.oblelix.framework.conf.DataContextInfo;
import com.oblelix.framework.conf.DataElementInfo;
import com.oblelix.framework.exceptions.DataContextException;

import java.util.Collection;
import java.util.HashMap;

/**
 * 按DataContext配置信息存取数据的DataContext实现<br>
 */
public class DataContextImpl implements DataContext {

	/***************************************************************************
	 * 获取该DataContext中配置的全局数据
	 * 
	 */
	public DataElementInfo[] keys() {
		// The list comes from the configuration, so it includes elements that were never given a
		// value.
		return defDataCtx.getElements();
	}

	// DataContext配置信息
	private DataContextInfo defDataCtx;

	// 实际DataContext中的数据存储在一个Map中
	private HashMap items = new HashMap();

	/***************************************************************************
	 * 构造函数,返回一个该类中存储的数据
	 * 
	 * @param defDataCtx
	 *            DataContext的配置信息
	 */
	public DataContextImpl(DataContextInfo defDataCtx) {
		// The configuration is held by reference and fixes which names and types this context
		// accepts for its whole life.
		this.defDataCtx = defDataCtx;
	}

	/***************************************************************************
	 * 获取该DataContext的配置信息
	 * 
	 * @return DataContextInfo 该DataContext的配置信息
	 */
	public DataContextInfo getDefDataContext() {
		return defDataCtx;
	}

	/***************************************************************************
	 * 检查该元素是否在该DataContext中
	 * 
	 * @param name
	 *            需要检查的名称
	 * @return boolean 是否在该Scope中
	 */
	public boolean isInScope(String name) {
		// The configuration alone decides scope, so a declared name is in scope even before any
		// value is stored for it.
		return defDataCtx.isInScope(name);
	}

	/***************************************************************************
	 * 设置该DataContext中的元素的值(无论该元素是什么类型,都是使用这个对象来获取的) 同时完成对DataContext的检查
	 * 
	 * @param name
	 *            需要设置元素的名称
	 * @param type
	 *            需要获取元素的类型(外部
	 * @param val
	 *            设置的值
	 */
	public void setValue(String name, DataElementType type, Object val) {
		// Three checks run in order: the name must be declared, the requested type must be the
		// declared constant (compared with ==), and a non-null value's getObjType must equal it.
		// For example, an Integer passed with TYPE_OBJECT to an integer element fails the second
		// check, and the String "x" stored through an object element fails the third, because
		// getObjType("x") is TYPE_STRING. Null passes, which returns the element to the unset
		// state that getters see.
		if (defDataCtx.isInScope(name)) {
			if (defDataCtx.getElement(name).getType() == type) {
				if (val == null || DataElementType.getObjType(val) == type) {
					// put replaces any earlier value stored under the same name.
					items.put(name, val);
				} else {
					// The value's own kind differs from the declared kind.
					throw new DataContextException("frm.msg.DataContextException.InvalidDataType",
							name, type.toString());
				}
			} else {
				// The caller asked for a kind other than the declared one.
				throw new DataContextException("frm.msg.DataContextException.InvalidDataType", name,
						type.toString());
			}
		} else {
			// The name is absent from the configuration.
			throw new DataContextException("frm.msg.DataContextException.NotInScope", name, type
					.toString());
		}
	}

	/***************************************************************************
	 * 获取该DataContext中的元素的值(无论该元素是什么类型,都是使用这个对象来获取的) 同时完成对DataContext的检查<br>
	 * 如果返回的对象是空值,则说明该对象还未被创建
	 * 
	 * @param name
	 *            需要获取的元素名称
	 * @param type
	 *            需要获取元素的类型(外部
	 * @return Object 获取该值并返回(<b>note
	 *         </b>如果返回的对象是空值,则说明该对象还未被创建,如果要再创建该对象,需要调用
	 *         <i>setValue</i>完成设置工作)
	 */
	public Object getValue(String name, DataElementType type) {
		// Uses the same scope and type checks as setValue. A declared but unset name yields null
		// rather than an exception.
		if (defDataCtx.isInScope(name)) {
			if (defDataCtx.getElement(name).getType() == type) {
				return items.get(name);
			} else {
				throw new DataContextException("frm.msg.DataContextException.InvalidDataType", name,
						type.toString());
			}
		} else {
			throw new DataContextException("frm.msg.DataContextException.NotInScope", name, type
					.toString());
		}
	}

	/**
	 * 倾印DataContext的部分数据<br>
	 * 倾印结果如:<br>
	 * [name1=value1]<br>
	 * [name2=value2]
	 * 
	 * @return DataContext元素的描述字符串
	 */
	public String toString() {
		// Walks the configured elements in configuration order, so unset ones appear as
		// [name=null]. Each element gives a tab, [name=value] and a newline; e.g. a string element
		// a holding x gives [a=x].
		StringBuffer sbuf = new StringBuffer();
		DataElementInfo[] eles = defDataCtx.getElements();
		for (int i = 0; i < eles.length; i++) {
			sbuf.append("\t[");
			sbuf.append(eles[i].getName());
			sbuf.append("=");
			sbuf.append(objToString(items.get(eles[i].getName())));
			sbuf.append("]\n");
		}
		return sbuf.toString();
	}

	/***************************************************************************
	 * 设置某个属性为Object对象
	 * 
	 * @param name
	 *            需要设置属性的名称
	 * @param val
	 *            属性值
	 */
	public void setObjValue(String name, Object val) {
		// The element must be declared as object, and the value must not be a String, a boxed
		// number, an array, a Date, a BigInteger or a BigDecimal, since getObjType reports those
		// as their narrower kind and setValue rejects them.
		setValue(name, DataElementType.TYPE_OBJECT, val);
	}

	/***************************************************************************
	 * 获取某个Object对象类型的属性,如果该属性不存在则返回null
	 * 
	 * @param name
	 *            需要获取属性的名称
	 * @return Object 属性值
	 */
	public Object getObjValue(String name) {
		return getValue(name, DataElementType.TYPE_OBJECT);
	}

	/***************************************************************************
	 * 获取某个Object对象类型的属性,如果该属性不存在则返回默认值
	 * 
	 * @param name
	 *            需要获取属性的名称
	 * @param default_value
	 *            设置的默认值
	 * @return Object 属性值
	 */
	public Object getObjValue(String name, Object default_value) {
		Object obj = getValue(name, DataElementType.TYPE_OBJECT);
		// A stored value wins; null, whether unset or stored explicitly, falls back to
		// default_value.
		return obj != null ? obj : default_value;
	}

	/***************************************************************************
	 * 设置某个属性为String对象
	 * 
	 * @param name
	 *            需要设置属性的名称
	 * @param val
	 *            属性值
	 */
	public void setStringValue(String name, String val) {
		setValue(name, DataElementType.TYPE_STRING, val);

	}

	/***************************************************************************
	 * 获取某个String对象类型的属性,如果该属性不存在则返回null
	 * 
	 * @param name
	 *            需要获取属性的名称
	 * @return String 属性值
	 */
	public String getStringValue(String name) {
		// The cast cannot fail for values stored through setValue, because its check admits only
		// Strings for a string element.
		return (String) getValue(name, DataElementType.TYPE_STRING);
	}

	/***************************************************************************
	 * 获取某个String对象类型的属性,如果该属性不存在则返回默认值
	 * 
	 * @param name
	 *            需要获取属性的名称
	 * @param default_value
	 *            设置的默认值
	 * @return String 属性值
	 */
	public String getStringValue(String name, String default_value) {
		Object obj = getValue(name, DataElementType.TYPE_STRING);
		return (String) (obj != null ? obj : default_value);
	}

	/***************************************************************************
	 * 设置某个属性为int对象
	 * 
	 * @param name
	 *            需要设置属性的名称
	 * @param val
	 *            属性值
	 */
	public void setIntValue(String name, int val) {
		// The boxed Integer is classed as integer by getObjType, so the value check in setValue
		// passes.
		setValue(name, DataElementType.TYPE_INTEGER, new Integer(val));
	}

	/***************************************************************************
	 * 获取某个int对象类型的属性,如果该属性不存在则返回0
	 * 
	 * @param name
	 *            需要获取属性的名称
	 * @return int 属性值
	 */
	public int getIntValue(String name) {
		// An unset value reads as 0, so here it cannot be told apart from a stored 0.
		Object obj = getValue(name, DataElementType.TYPE_INTEGER);
		if (obj == null) {
			return 0;
		} else {
			return ((Integer) obj).intValue();
		}
	}

	/***************************************************************************
	 * 获取某个int对象类型的属性,如果该属性不存在则返回默认值
	 * 
	 * @param name
	 *            需要获取属性的名称
	 * @param default_value
	 *            设置的默认值
	 * @return int 获取的属性值
	 */
	public int getIntValue(String name, int default_value) {
		// Only a null entry yields default_value; a stored 0 is returned as 0.
		Object obj = getValue(name, DataElementType.TYPE_INTEGER);
		if (obj == null) {
			return default_value;
		} else {
			return ((Integer) obj).intValue();
		}
	}

	/***************************************************************************
	 * 设置某个long对象类型的属性
	 * 
	 * @param name
	 *            需要设置属性的名称
	 * @param val
	 *            需要设置的属性值
	 */
	public void setLongValue(String name, long val) {
		// The boxed Long matches TYPE_LONG, so setValue accepts it.
		setValue(name, DataElementType.TYPE_LONG, new Long(val));
	}

	/***************************************************************************
	 * 获取DataContext中符合条件的数据,如果数据没有,则返回0值
	 * 
	 * @param name
	 *            需要获取数据的名称
	 * @return long 得到的数据
	 */
	public long getLongValue(String name) {
		Object obj = getValue(name, DataElementType.TYPE_LONG);
		if (obj == null) {
			return 0;
		} else {
			return ((Long) obj).longValue();
		}
	}

	/***************************************************************************
	 * 获取DataContext中符合条件的数据,如果数据没有,则返回默认值
	 * 
	 * @param name
	 *            需要获取数据的名称
	 * @param default_value
	 *            需要设置的默认值
	 * @return long 得到的数据
	 */
	public long getLongValue(String name, long default_value) {
		Object obj = getValue(name, DataElementType.TYPE_LONG);
		if (obj == null) {
			return default_value;
		} else {
			return ((Long) obj).longValue();
		}
	}

	/***************************************************************************
	 * 设置某个double对象类型的属性
	 * 
	 * @param name
	 *            需要设置属性的名称
	 * @param val
	 *            需要设置的属性值
	 */
	public void setDoubleValue(String name, double val) {
		setValue(name, DataElementType.TYPE_DOUBLE, new Double(val));
	}

	/***************************************************************************
	 * 获取DataContext中符合条件的数据,如果数据没有,则返回0值
	 * 
	 * @param name
	 *            需要获取数据的名称
	 * @return double 得到的数据
	 */
	public double getDoubleValue(String name) {
		// Like the int getter, an unset value and a stored 0.0 both read as 0.0.
		Object obj = getValue(name, DataElementType.TYPE_DOUBLE);
		if (obj == null) {
			return 0.0;
		} else {
			return ((Double) obj).doubleValue();
		}
	}

	/***************************************************************************
	 * 获取DataContext中符合条件的数据,如果数据没有,则返回默认值
	 * 
	 * @param name
	 *            需要获取数据的名称
	 * @param default_value
	 *            需要设置的默认值
	 * @return double 得到的数据
	 */
	public double getDoubleValue(String name, double default_value) {
		Object obj = getValue(name, DataElementType.TYPE_DOUBLE);
		if (obj == null) {
			return default_value;
		} else {
			return ((Double) obj).doubleValue();
		}
	}

	/***************************************************************************
	 * 设置float类型的属性
	 * 
	 * @param name
	 *            需要设置属性的名称
	 * @param val
	 *            属性值
	 */
	public void setFloatValue(String name, float val) {
		setValue(name, DataElementType.TYPE_FLOAT, new Float(val));
	}

	/***************************************************************************
	 * 获取DataContext中符合条件的数据,如果数据没有,则返回0值
	 * 
	 * @param name
	 *            需要获取数据的名称
	 * @return 得到的数据
	 */
	public float getFloatValue(String name) {
		Object obj = getValue(name, DataElementType.TYPE_FLOAT);
		if (obj == null) {
			return (float) 0.0;
		} else {
			return ((Float) obj).floatValue();
		}
	}

	/***************************************************************************
	 * 获取DataContext中符合条件的数据,如果数据没有,则返回默认值
	 * 
	 * @param name
	 *            需要获取数据的名称
	 * @param default_value
	 *            需要设置的默认值
	 * @return 得到的数据
	 */
	public float getFloatValue(String name, float default_value) {
		Object obj = getValue(name, DataElementType.TYPE_FLOAT);
		if (obj == null) {
			return default_value;
		} else {
			return ((Float) obj).floatValue();
		}
	}

	/***************************************************************************
	 * 设置数组类型的属性
	 * 
	 * @param name
	 *            需要设置属性的名称
	 * @param val
	 *            需要设置的数组
	 */
	public void setArrayValue(String name, Object[] val) {
		// Any Object[] subtype such as String[] passes, because getObjType classes values with
		// instanceof Object[].
		setValue(name, DataElementType.TYPE_ARRAY, val);
	}

	/***************************************************************************
	 * 获取一个数组类型的属性,如果属性不存在则返回null
	 * 
	 * @param name
	 *            属性名称
	 * @return Object[] 得到的属性值
	 */
	public Object[] getArrayValue(String name) {
		// Returns null both when the element is unset and when null was stored.
		Object obj = getValue(name, DataElementType.TYPE_ARRAY);
		if (obj == null) {
			return null;
		} else {
			return (Object[]) obj;
		}
	}

	/***************************************************************************
	 * 获取一个数组类型的属性,如果属性不存在则返回默认值
	 * 
	 * @param name
	 *            属性名称
	 * @param default_value
	 *            需要设置的默认值
	 * @return Object[] 得到的属性值
	 */
	public Object[] getArrayValue(String name, Object[] default_value) {
		// Only a null entry yields default_value; an empty stored array is returned as is.
		Object obj = getValue(name, DataElementType.TYPE_ARRAY);
		if (obj == null) {
			return default_value;
		} else {
			return (Object[]) obj;
		}
	}

	/***************************************************************************
	 * 获取对象的字符对象的表示
	 * 
	 * @param obj
	 *            需要填充的对象
	 * @return String 对象的字符表示
	 */
	public String objToString(Object obj) {
		// Arrays and collections are rendered recursively, with their elements joined by
		// semicolons; e.g. an array holding "a" and an inner array of 1 and 2 gives
		// Array:[a;Array:[1;2]]. Anything else, null included, goes through StringBuffer.append,
		// which writes null as the text null.
		StringBuffer sbuf = new StringBuffer();

		if (obj instanceof Object[]) {
			sbuf.append("Array:[");
			for (int i = 0; i < ((Object[]) obj).length; i++) {
				sbuf.append(objToString(((Object[]) obj)[i]));
				sbuf.append(";");
			}
			// Removes the trailing semicolon after the last element; an empty array leaves nothing
			// to remove and prints Array:[].
			if (((Object[]) obj).length > 0) {
				sbuf.deleteCharAt(sbuf.length() - 1);
			}
			sbuf.append("]");
		} else if (obj instanceof Collection) {
			Collection cols = (Collection) obj;
			if (cols != null) {
				sbuf.append("Collection:[");
				// Elements follow the collection's iteration order as given by toArray.
				Object[] objs = cols.toArray();
				for (int i = 0; i < objs.length; i++) {
					sbuf.append(objToString(objs[i]));
					sbuf.append(";");
				}
				if (objs.length > 0) {
					sbuf.deleteCharAt(sbuf.length() - 1);
				}
				sbuf.append("]");
			}
		} else {
			sbuf.append(obj);
		}
		return sbuf.toString();
	}
}
