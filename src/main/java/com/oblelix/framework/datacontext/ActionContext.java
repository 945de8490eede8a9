package com.oblelix.framework.datacontext;

import com.oblelix.framework.acl.AclUser;
import com.oblelix.framework.conf.DataElementInfo;
import com.oblelix.framework.util.ThreadLocalContext;

import java.sql.Connection;

/**
 * Action DataContext<br>
 */
public class ActionContext implements DataContext {
	// DMSDataContext instance
	private DMSDataContext dc = null;

	/**
	 * Set the DMSDataContext
	 * 
	 * @param dc
	 *            the DMSDataContext.
	 */
	public void setDmsDataContext(DMSDataContext dc) {
		// Every other method delegates to this context, so it must be set before any of them is
		// called, or they throw NullPointerException.
		this.dc = dc;
	}

	/**
	 * Get data element info of the special DataContext
	 * 
	 * @return data element info in the DataContext.
	 */
	public DataElementInfo[] keys() {
		// Returns the combined element list of all scopes that the DMSDataContext holds, not only
		// the action scope.
		return dc.keys();
	}

	/**
	 * Get the DMSDataContext
	 * 
	 * @return the DMSDataContext.
	 */
	public DMSDataContext getDmsDataContext() {
		return this.dc;
	}

	/**
	 * Set the error context of this DataContext
	 * 
	 * @param err_code
	 *            the error code.
	 * @param err_msg
	 *            the error message.
	 * @param err_exp
	 *            the error exception.
	 */
	public void setErrorContext(String err_code, String err_msg, Throwable err_exp) {
		// The three keys are written in turn, so each must be declared in some scope of the
		// DMSDataContext with the matching type, or the write throws a DataContextException. If a
		// later write throws, the earlier ones stay set.
		dc.setStringValue("error_code", err_code);
		dc.setStringValue("error_message", err_msg);
		// The exception is stored as an Object element, so any Throwable, or null, passes the type
		// check.
		dc.setObjValue("exception", err_exp);
	}

	/**
	 * Set the forward code
	 * 
	 * @param fCode
	 *            the forward code.
	 */
	public void setForwardCode(int fCode) {
		// The forward code is stored under "return_code" as an int element. A later call
		// overwrites the earlier value.
		dc.setIntValue("return_code", fCode);
	}

	/**
	 * Get the connection in this DataContext
	 * 
	 * @return the database Connection.
	 */
	public Connection getConnection() {
		// The connection comes from the current thread, not from the DMSDataContext. A context
		// handed to another thread returns that thread's connection.
		return ThreadLocalContext.getConnection();
	}

	/**
	 * Get the ID of this action
	 * 
	 * @return action id.
	 */
	public String getActionID() {
		// Reads "action" as a String element. A declared element with a different type throws a
		// DataContextException instead of returning null.
		return dc.getStringValue("action");
	}

	/**
	 * Get logined user
	 * 
	 * @return null - if user not login
	 * @return AclUser - if user is login
	 */
	public AclUser getUser() {
		// The cast fails with ClassCastException if something other than an AclUser was stored
		// under "user".
		return (AclUser) dc.getObjValue("user");
	}

	/**
	 * Set element with the elementName, elementType and elementValue
	 * 
	 * @param elementName
	 *            element name
	 * @param elementType
	 *            element type
	 * @param value
	 *            element value
	 */
	public void setValue(String elementName, DataElementType elementType, Object value) {
		// The DMSDataContext looks for the name in the action, session, channel and system scopes
		// in that order and writes to the first scope that declares it.
		dc.setValue(elementName, elementType, value);
	}

	/**
	 * Get element value with the elementName and elementType
	 * 
	 * @param elementName
	 *            element name
	 * @param elementType
	 *            element type
	 * @return element value.
	 */
	public Object getValue(String elementName, DataElementType elementType) {
		return dc.getValue(elementName, elementType);
	}

	/**
	 * Check the elementName is defined in this DataContext
	 * 
	 * @param elementName
	 *            element name
	 * @return true - if the elementName is defined
	 * @return false - if the elementName is not defined
	 */
	public boolean isInScope(String elementName) {
		return dc.isInScope(elementName);
	}

	/**
	 * Set value as an Object type in the DMSDataConext with an Object type
	 * element name
	 * 
	 * @param elementName
	 *            element name
	 * @param value
	 *            element value
	 */
	public void setObjValue(String elementName, Object value) {
		dc.setObjValue(elementName, value);
	}

	/**
	 * Get an Object type value in an Object type element name
	 * 
	 * @param elementName
	 *            element name
	 * @return element value.
	 */
	public Object getObjValue(String elementName) {
		// Returns null both when the element was never set and when it was set to null.
		return dc.getObjValue(elementName);
	}

	/**
	 * Get an Object type value in an Object type element name
	 * 
	 * @param elementName
	 *            element name
	 * @param default_value
	 *            the default value
	 * @return element value - if the value is not null
	 * @return default_value - if the value is null
	 */
	public Object getObjValue(String elementName, Object default_value) {
		// A stored null and an element that was never set both yield default_value.
		return dc.getObjValue(elementName, default_value);
	}

	/**
	 * Set a String type value in a string type Object
	 * 
	 * @param elementName
	 *            element name
	 * @param value
	 *            element value
	 */
	public void setStringValue(String elementName, String value) {
		dc.setStringValue(elementName, value);
	}

	/**
	 * Get a String type value in an String type element name
	 * 
	 * @param elementName
	 *            element name
	 * @return element value.
	 */
	public String getStringValue(String elementName) {
		return dc.getStringValue(elementName);
	}

	/**
	 * Get a String type value in an String type element name
	 * 
	 * @param elementName
	 *            element name
	 * @param default_value
	 *            the default value
	 * @return element value - if the value is not null
	 * @return default_value - if the value is null
	 */
	public String getStringValue(String elementName, String default_value) {
		return dc.getStringValue(elementName, default_value);
	}

	/**
	 * Set int type value in a element name
	 * 
	 * @param elementName
	 *            element name
	 * @param value
	 *            element value
	 */
	public void setIntValue(String elementName, int value) {
		dc.setIntValue(elementName, value);
	}

	/**
	 * Get an int type value in an int type element name
	 * 
	 * @param elementName
	 *            element name
	 * @return element value.
	 */
	public int getIntValue(String elementName) {
		// Returns 0 when the element is unset, so an unset value cannot be told apart from a
		// stored 0. Use the overload with a default to detect it.
		return dc.getIntValue(elementName);
	}

	/**
	 * Get an int type value in an int type element name
	 * 
	 * @param elementName
	 *            element name
	 * @param default_value
	 *            the default value
	 * @return element value - if the value is not null
	 * @return default_value - if the value is null
	 */
	public int getIntValue(String elementName, int default_value) {
		return dc.getIntValue(elementName, default_value);
	}

	/**
	 * Set long type value in a element name
	 * 
	 * @param elementName
	 *            element name
	 * @param value
	 *            element value
	 */
	public void setLongValue(String elementName, long value) {
		dc.setLongValue(elementName, value);
	}

	/**
	 * Get an long type value in an long type element name
	 * 
	 * @param elementName
	 *            element name
	 * @return element value.
	 */
	public long getLongValue(String elementName) {
		return dc.getLongValue(elementName);
	}

	/**
	 * Get a long type value in an long type element name
	 * 
	 * @param elementName
	 *            element name
	 * @param default_value
	 *            the default value
	 * @return element value - if the value is not null
	 * @return default_value - if the value is null
	 */
	public long getLongValue(String elementName, long default_value) {
		return dc.getLongValue(elementName, default_value);
	}

	/**
	 * Set double type value in a element name
	 * 
	 * @param elementName
	 *            element name
	 * @param value
	 *            element value
	 */
	public void setDoubleValue(String elementName, double value) {
		dc.setDoubleValue(elementName, value);
	}

	/**
	 * Get an double type value in an double type element name
	 * 
	 * @param elementName
	 *            element name
	 * @return element value.
	 */
	public double getDoubleValue(String elementName) {
		return dc.getDoubleValue(elementName);
	}

	/**
	 * Get an double type value in an double type element name
	 * 
	 * @param elementName
	 *            element name
	 * @param default_value
	 *            the default value
	 * @return element value - if the value is not null
	 * @return default_value - if the value is null
	 */
	public double getDoubleValue(String elementName, double default_value) {
		return dc.getDoubleValue(elementName, default_value);
	}

	/**
	 * Set float type value in a float type element
	 * 
	 * @param elementName
	 *            element name
	 * @param value
	 *            element value
	 */
	public void setFloatValue(String elementName, float value) {
		dc.setFloatValue(elementName, value);
	}

	/**
	 * Get an float type value in an float type element name
	 * 
	 * @param elementName
	 *            element name
	 * @return element value.
	 */
	public float getFloatValue(String elementName) {
		return dc.getFloatValue(elementName);
	}

	/**
	 * Get a float type value in a float type element name
	 * 
	 * @param elementName
	 *            element name
	 * @param default_value
	 *            the default value
	 * @return element value - if the value is not null
	 * @return default_value - if the value is null
	 */
	public float getFloatValue(String elementName, float default_value) {
		return dc.getFloatValue(elementName, default_value);
	}

	/**
	 * Set an array type value in a array type element
	 * 
	 * @param elementName
	 *            element name
	 * @param value
	 *            element value
	 */
	public void setArrayValue(String elementName, Object[] value) {
		dc.setArrayValue(elementName, value);
	}

	/**
	 * Get an array type value in an array element name
	 * 
	 * @param elementName
	 *            element name
	 * @return element value.
	 */
	public Object[] getArrayValue(String elementName) {
		return dc.getArrayValue(elementName);
	}

	/**
	 * Get an array type value in an array type element name
	 * 
	 * @param elementName
	 *            element name
	 * @param default_value
	 *            the default value
	 * @return element value - if the value is not null
	 * @return default_value - if the value is null
	 */
	public Object[] getArrayValue(String elementName, Object[] default_value) {
		return dc.getArrayValue(elementName, default_value);
	}

	/**
	 * Get Descript of this DMSDataContext.
	 * 
	 * @return String type descripter of the DMSDataContext
	 */
	public String toString() {
		// Lists every declared element of all four scopes, set or not.
		return dc.toString();
	}
}
