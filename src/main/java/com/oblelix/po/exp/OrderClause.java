package com.oblelix.po.exp;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class OrderClause implements SqlExpInf {
	public List li = new ArrayList();

	public OrderClause add(OrderExp ord) {
		li.add(ord);
		return this;
	}

	/**
	 * Entries whose sql is null or empty are skipped; if all are skipped, the result is "".
	 */
	public String genSql() {
		if (li == null || li.size() == 0)
			return "";
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("Order by ");
		String str = null;
		for (int i = 0; i < li.size(); i++) {
			str = ((SqlExpInf) li.get(i)).genSql();
			if (str != null && str.length() > 0)
				sbuf.append(str + ",");
		}
		// Nothing after "Order by " means every entry was skipped.
		if (sbuf.length() == "Order by ".length())
			return "";
		if (sbuf.length() > 0)
			sbuf.setCharAt(sbuf.length() - 1, ' ');
		return sbuf.toString();
	}

	public LinkedList getParams() {
		return null;
	}

}
