package com.oblelix.po;

import java.io.Serializable;

/**
 * A bean that POFactory maps to a table: one PO class per table, one getter/setter pair per
 * column.
 */
public interface DataBean extends Serializable {

	/**
	 * The bean's values as XML.
	 */
	public String toXMLString();
}
