/*
 * Builds a BeanInfo per PO class by reflection and caches it, then uses it to generate INSERT,
 * UPDATE, DELETE and SELECT text. Each statement gets a placeholder only for a non-null value, in
 * column order. The caller must bind the same non-null values in that same order, typically
 * through setParamsToPreparedStatment. Results map back through the class's setters, or into
 * DynaBeans keyed by column label. The same column list drives the XML form of a bean.
 */
package com.oblelix.po;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps PO classes to tables and builds the SQL POFactory runs. A PO class XxxYyyPO maps to the
 * table XXX_YYY, and each property with a getter to a column: p1Name gives P1_NAME. The SQL
 * holds one placeholder per non-null column, in column order, as POFactory binds them.
 */
public class POFactoryUtil {

	/**
	 * If two threads miss the cache at the same time, both build equal infos and the later put
	 * simply replaces the earlier.
	 */
	private static Map<Class, BeanInfo> infos = new ConcurrentHashMap<Class, BeanInfo>();

	public static BeanInfo getDataBeanInfo(DataBean bean) {
		Class cls = bean.getClass();
		BeanInfo info = infos.get(cls);
		if (info == null) {
			// "FwThreadInfoPO" loses its PO suffix here and becomes the table FW_THREAD_INFO once
			// toUpperSnake is applied.
			String name = cls.getSimpleName();
			if (name.endsWith("PO"))
				name = name.substring(0, name.length() - 2);
			List<String> cols = new ArrayList<String>();
			List<Method> getters = new ArrayList<Method>();
			// one level of inheritance: the parent's fields come first
			List<Field> fields = new ArrayList<Field>();
			// Only the direct superclass is read, so fields declared two or more levels up never
			// become columns.
			if (cls.getSuperclass() != null)
				addAll(fields, cls.getSuperclass().getDeclaredFields());
			addAll(fields, cls.getDeclaredFields());
			for (Field f : fields) {
				// Skips constants such as serialVersionUID.
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				try {
					// The getter is looked up before the column is added, so a field without a
					// public getXxx method (an isXxx getter included) adds neither entry. That
					// keeps cols and getters index-aligned. Example: createDate is read through
					// getCreateDate into CREATE_DATE.
					getters.add(cls.getMethod("get" + capital(f.getName())));
					cols.add(toUpperSnake(f.getName()));
				} catch (NoSuchMethodException e) {
					// not a column
				}
			}
			info = new BeanInfo(toUpperSnake(name), cols, getters);
			infos.put(cls, info);
		}
		return info;
	}

	/**
	 * Reads each getter on every call. Example: id=5, name=null, status="A" on table T gives
	 * INSERT INTO T (ID,STATUS) VALUES (?,?), to be bound with 5 and "A".
	 */
	public static String getInsertSql(BeanInfo binfo, DataBean bean) {
		StringBuffer cols = new StringBuffer();
		StringBuffer vals = new StringBuffer();
		for (int i = 0; i < binfo.getColSize(); i++) {
			if (binfo.getColVal(bean, i) != null) {
				cols.append(cols.length() == 0 ? "" : ",").append(binfo.getColName(i));
				vals.append(vals.length() == 0 ? "?" : ",?");
			}
		}
		return "INSERT INTO " + binfo.getTabName() + " (" + cols + ") VALUES (" + vals + ")";
	}

	public static String getUpdateSql(BeanInfo binfo, DataBean condition, DataBean value) {
		return getUpdateSql(binfo, condition, value, null, false);
	}

	/**
	 * The columns named in conList are set as well, to NULL when the value has none.
	 */
	public static String getUpdateSqlNull(BeanInfo binfo, DataBean condition, DataBean value, List conList) {
		// conList is compared with List.contains against the upper-snake column names, so entries
		// must be written like "CREATE_DATE".
		return getUpdateSql(binfo, condition, value, conList, false);
	}

	/**
	 * The columns named in conList that the condition leaves null are matched with IS NULL.
	 */
	public static String getUpdateSqlNull2(BeanInfo binfo, DataBean condition, DataBean value, List conList) {
		return getUpdateSql(binfo, condition, value, conList, true);
	}

	private static String getUpdateSql(BeanInfo binfo, DataBean condition, DataBean value,
			List conList, boolean isNullCond) {
		// Placeholders come in SET order and then WHERE order; the IS NULL tests appended for
		// isNullCond add none. Example on T: value {status="B"}, condition {id=5}, conList
		// ["NAME"] gives UPDATE T SET NAME=?,STATUS=? WHERE 1=1 AND ID=? through getUpdateSqlNull.
		// Through getUpdateSqlNull2 it gives UPDATE T SET STATUS=? WHERE 1=1 AND ID=? AND NAME IS
		// NULL.
		StringBuffer set = new StringBuffer();
		for (int i = 0; i < binfo.getColSize(); i++) {
			if (binfo.getColVal(value, i) != null
					|| (!isNullCond && conList != null && conList.contains(binfo.getColName(i)))) {
				set.append(set.length() == 0 ? "" : ",").append(binfo.getColName(i)).append("=?");
			}
		}
		StringBuffer sql = new StringBuffer("UPDATE ").append(binfo.getTabName()).append(" SET ")
				.append(set).append(getWhere(binfo, condition));
		for (int i = 0; isNullCond && conList != null && i < binfo.getColSize(); i++) {
			if (binfo.getColVal(condition, i) == null && conList.contains(binfo.getColName(i)))
				sql.append(" AND ").append(binfo.getColName(i)).append(" IS NULL");
		}
		return sql.toString();
	}

	public static String getDeleteSql(BeanInfo binfo, DataBean condition) {
		// A condition with every column null leaves only WHERE 1=1, which matches every row of the
		// table.
		return "DELETE FROM " + binfo.getTabName() + getWhere(binfo, condition);
	}

	public static String getSelectSql(BeanInfo binfo, DataBean condition) {
		StringBuffer cols = new StringBuffer();
		for (int i = 0; i < binfo.getColSize(); i++)
			cols.append(i == 0 ? "" : ",").append(binfo.getColName(i));
		// Always lists every mapped column; the condition only filters.
		return "SELECT " + cols + " FROM " + binfo.getTabName() + getWhere(binfo, condition);
	}

	private static String getWhere(BeanInfo binfo, DataBean condition) {
		// The constant 1=1 lets every condition column be appended uniformly with AND.
		StringBuffer where = new StringBuffer(" WHERE 1=1");
		for (int i = 0; i < binfo.getColSize(); i++) {
			if (binfo.getColVal(condition, i) != null)
				where.append(" AND ").append(binfo.getColName(i)).append("=?");
		}
		return where.toString();
	}

	public static Timestamp toSqlDate(Date date) {
		return date == null ? null : new Timestamp(date.getTime());
	}

	/**
	 * One new bean of the condition's class per row, each column put through the setter of the
	 * same name, its value converted to the setter's type.
	 */
	public static <T extends DataBean> List<T> getDataBeansFromResultSet(T bean, ResultSet rs) throws Exception {
		BeanInfo binfo = getDataBeanInfo(bean);
		ResultSetMetaData md = rs.getMetaData();
		// Indexed by 1-based result set column, so slot 0 stays unused. A column matching no PO
		// column keeps a null slot and is skipped for every row.
		Method[] setters = new Method[md.getColumnCount() + 1];
		for (int c = 1; c <= md.getColumnCount(); c++) {
			for (int i = 0; i < binfo.getColSize(); i++) {
				if (binfo.getColName(i).equalsIgnoreCase(md.getColumnLabel(c))) {
					Method getter = binfo.getGetter(i);
					// The setter must be public and take exactly the getter's return type;
					// otherwise NoSuchMethodException is thrown to the caller before any row is
					// read.
					setters[c] = bean.getClass().getMethod("set" + getter.getName().substring(3), getter.getReturnType());
				}
			}
		}
		List<T> result = new LinkedList<T>();
		while (rs.next()) {
			// Needs a public no-argument constructor. No rows gives an empty list.
			T obj = (T) bean.getClass().newInstance();
			for (int c = 1; c < setters.length; c++) {
				if (setters[c] != null)
					setters[c].invoke(obj, convert(rs.getObject(c), setters[c].getParameterTypes()[0]));
			}
			result.add(obj);
		}
		return result;
	}

	/**
	 * One DynaBean per row, keyed by the upper-case column names; whole numbers come as Long.
	 */
	public static List<DynaBean> getDynaBeansFromResultSet(String name, ResultSet rs) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		List<DynaBean> result = new LinkedList<DynaBean>();
		while (rs.next()) {
			DynaBean bean = new DynaBean(name);
			for (int c = 1; c <= md.getColumnCount(); c++) {
				Object val = rs.getObject(c);
				if (val instanceof Number && !(val instanceof Double || val instanceof Float)) {
					BigDecimal dec = new BigDecimal(val.toString());
					// A BigDecimal 12.00 strips to scale 0 and becomes Long 12, while 12.50 keeps
					// scale 1 and becomes Double 12.5. An Integer 7 becomes Long 7.
					val = dec.stripTrailingZeros().scale() <= 0 ? (Object) dec.longValue() : (Object) dec.doubleValue();
				} else if (val instanceof Date) {
					// Copies Timestamp and other Date subclasses into plain java.util.Date.
					val = new Date(((Date) val).getTime());
				}
				bean.add(md.getColumnLabel(c).toUpperCase(), val);
			}
			result.add(bean);
		}
		return result;
	}

	/**
	 * Binds the params in order: a Collection binds one placeholder per item, a Date binds as a
	 * Timestamp, and null binds as SQL NULL.
	 */
	public static void setParamsToPreparedStatment(PreparedStatement ps, List params) throws Exception {
		// Placeholders are numbered from 1 across all params. Example: [5, [1,2,3], "x"] binds 5
		// at 1, the list items at 2, 3 and 4, and "x" at 5, which suits an IN (?,?,?) clause.
		int idx = 1;
		for (Object param : params) {
			if (param instanceof Collection) {
				for (Object item : (Collection) param)
					setParam(ps, idx++, item);
			} else {
				setParam(ps, idx++, param);
			}
		}
	}

	private static void setParam(PreparedStatement ps, int idx, Object val) throws Exception {
		// Null is bound with type VARCHAR. A Date of any subclass goes through toSqlDate as a
		// Timestamp with millisecond precision.
		if (val == null)
			ps.setNull(idx, Types.VARCHAR);
		else if (val instanceof Date)
			ps.setTimestamp(idx, toSqlDate((Date) val));
		else
			ps.setObject(idx, val);
	}

	public static String beanToXmlString(DataBean bean) {
		BeanInfo binfo = getDataBeanInfo(bean);
		Map<String, Object> vals = new LinkedHashMap<String, Object>();
		// Null values are put here too but dropped by toXmlString, so a null column writes no
		// element.
		for (int i = 0; i < binfo.getColSize(); i++)
			vals.put(binfo.getColName(i), binfo.getColVal(bean, i));
		return toXmlString(binfo.getTabName(), vals);
	}

	/**
	 * An element named after the bean, with one child element per non-null value.
	 */
	static String toXmlString(String name, Map<String, Object> vals) {
		// The element names come from the bean name and the keys, unescaped; only the values are
		// escaped, so "a<b" is written as a&lt;b.
		StringBuffer sbuf = new StringBuffer("<").append(name).append(">\n");
		for (Map.Entry<String, Object> e : vals.entrySet()) {
			if (e.getValue() == null)
				continue;
			String val = e.getValue() instanceof Date ? ObjFormater.dateFormat((Date) e.getValue())
					: e.getValue().toString();
			sbuf.append("\t<").append(e.getKey()).append(">")
					.append(val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(e.getKey()).append(">\n");
		}
		return sbuf.append("</").append(name).append(">").toString();
	}

	private static Object convert(Object val, Class type) {
		// Since && binds tighter than ||, a Timestamp is never passed through as is. A Date target
		// therefore receives a plain Date copy.
		if (val == null || type.isInstance(val) && !(val instanceof Timestamp))
			return val;
		if (type.equals(String.class))
			return val.toString();
		if (type.equals(Date.class))
			return new Date(((Date) val).getTime());
		// A non-number is parsed after trimming, so " 42 " converts to Integer 42 for an Integer
		// setter; non-numeric text throws NumberFormatException. Primitive types such as int.class
		// match no branch and get the value unchanged.
		Number num = val instanceof Number ? (Number) val : new BigDecimal(val.toString().trim());
		if (type.equals(Long.class))
			return Long.valueOf(num.longValue());
		if (type.equals(Integer.class))
			return Integer.valueOf(num.intValue());
		if (type.equals(Double.class))
			return Double.valueOf(num.doubleValue());
		if (type.equals(Float.class))
			return Float.valueOf(num.floatValue());
		if (type.equals(Short.class))
			return Short.valueOf(num.shortValue());
		if (type.equals(BigDecimal.class))
			return new BigDecimal(num.toString());
		if (type.equals(BigInteger.class))
			return new BigInteger(num.toString());
		return val;
	}

	private static void addAll(List<Field> list, Field[] fields) {
		for (Field f : fields)
			list.add(f);
	}

	private static String capital(String name) {
		return name.substring(0, 1).toUpperCase() + name.substring(1);
	}

	/**
	 * Puts an underscore before each upper-case letter after the first, so "p1Name" gives P1_NAME
	 * and "myURL" gives MY_U_R_L.
	 */
	private static String toUpperSnake(String name) {
		StringBuffer sbuf = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i > 0 && Character.isUpperCase(c))
				sbuf.append('_');
			sbuf.append(Character.toUpperCase(c));
		}
		return sbuf.toString();
	}
}
