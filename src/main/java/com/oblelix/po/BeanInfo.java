package com.oblelix.po;

import java.lang.reflect.Method;
import java.util.List;

/**
 * One PO class's table and its columns, in the order of the class's fields.
 */
public class BeanInfo {

	private String tabName;

	/**
	 * colNames and getters are parallel: index i of one belongs to index i of the other.
	 */
	private List<String> colNames;

	private List<Method> getters;

	public BeanInfo(String tabName, List<String> colNames, List<Method> getters) {
		this.tabName = tabName;
		this.colNames = colNames;
		this.getters = getters;
	}

	public String getTabName() {
		return tabName;
	}

	public int getColSize() {
		return colNames.size();
	}

	public String getColName(int i) {
		return colNames.get(i);
	}

	/**
	 * The type the column's getter returns.
	 */
	public Class getColType(int i) {
		return getters.get(i).getReturnType();
	}

	Method getGetter(int i) {
		return getters.get(i);
	}

	public Object getColVal(DataBean bean, int i) {
		try {
			return getters.get(i).invoke(bean);
		} catch (Exception e) {
			// Reflection failures are rethrown unchecked, so callers declare nothing.
			throw new IllegalStateException(e);
		}
	}
}
