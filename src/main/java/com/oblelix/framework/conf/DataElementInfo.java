/*
 * Describes one data context variable: its name, its type, optional default text, and read-only
 * and output flags. Shared constants describe the variables the framework defines itself, and
 * ConfigParser fills new instances from Data elements.
 */
package com.oblelix.framework.conf;

import com.oblelix.framework.datacontext.DataElementType;

/**
 * Contains meta data definition of Framework DataContext element.
 *
 */
public class DataElementInfo {

	/**
	 * Built-in variable definitions, one per framework-managed name; their name and type are set
	 * in the static block below.
	 */
	public static final DataElementInfo FRM_DEFVAR_SESSION_ID = new DataElementInfo();
	public static final DataElementInfo FRM_DEFVAR_ACTION_ID = new DataElementInfo();
	public static final DataElementInfo FRM_DEFVAR_FORWARD_CODE = new DataElementInfo();
	public static final DataElementInfo FRM_DEFVAR_ERROR_CODE = new DataElementInfo();
	public static final DataElementInfo FRM_DEFVAR_ERROR_MESSAGE = new DataElementInfo();
	public static final DataElementInfo FRM_DEFVAR_EXCEPTION = new DataElementInfo();
	public static final DataElementInfo FRM_DEFVAR_TRANSACTION = new DataElementInfo();
	public static final DataElementInfo FRM_DEFVAR_CONNECTION = new DataElementInfo();
	public static final DataElementInfo FRM_DEFVAR_USER = new DataElementInfo();



	static {
		// Only name and type are set, so each built-in variable has no default and is neither
		// read-only nor output. return_code is the only integer one, and exception, transaction,
		// connection and user hold objects.
		FRM_DEFVAR_SESSION_ID.setName("session_id");
		FRM_DEFVAR_SESSION_ID.setType(DataElementType.TYPE_STRING);
		FRM_DEFVAR_ACTION_ID.setName("action");
		FRM_DEFVAR_ACTION_ID.setType(DataElementType.TYPE_STRING);
		FRM_DEFVAR_FORWARD_CODE.setName("return_code");
		FRM_DEFVAR_FORWARD_CODE.setType(DataElementType.TYPE_INTEGER);
		FRM_DEFVAR_ERROR_CODE.setName("error_code");
		FRM_DEFVAR_ERROR_CODE.setType(DataElementType.TYPE_STRING);
		FRM_DEFVAR_ERROR_MESSAGE.setName("error_message");
		FRM_DEFVAR_ERROR_MESSAGE.setType(DataElementType.TYPE_STRING);
		FRM_DEFVAR_EXCEPTION.setName("exception");
		FRM_DEFVAR_EXCEPTION.setType(DataElementType.TYPE_OBJECT);
		FRM_DEFVAR_TRANSACTION.setName("transaction");
		FRM_DEFVAR_TRANSACTION.setType(DataElementType.TYPE_OBJECT);
		FRM_DEFVAR_CONNECTION.setName("connection");
		FRM_DEFVAR_CONNECTION.setType(DataElementType.TYPE_OBJECT);
		FRM_DEFVAR_USER.setName("user");
		FRM_DEFVAR_USER.setType(DataElementType.TYPE_OBJECT);
	}


	private String name;

	/**
	 * Parsed with DataElementType.valueOf from the type attribute.
	 */
	private DataElementType type;

	/**
	 * Stays null when no non-blank default_value is given.
	 */
	private String defaultValue;

	/**
	 * False unless the readonly attribute is "true" in any case.
	 */
	private boolean readOnly;

	/**
	 * Defaults to false, and toString does not show it.
	 */
	private boolean output = false;


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataElementType getType() {
		return type;
	}

	public void setType(DataElementType type) {
		this.type = type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("name=[").append(name).append("]");
		sb.append("type=[").append(type).append("]");
		sb.append("readOnly=[").append(readOnly).append("]");
		sb.append("defaultValue=[").append(defaultValue).append("]");

		return sb.toString();
	}

	public boolean isOutput() {
		return output;
	}

	public void setOutput(boolean b) {
		output = b;
	}
}
