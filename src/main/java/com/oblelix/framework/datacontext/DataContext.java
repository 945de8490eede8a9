package com.oblelix.framework.datacontext;

import com.oblelix.framework.conf.DataElementInfo;

/**
 * The interface about dataContext
 * 
 */
public interface DataContext {
	/**
	 * Get all data element in this DataContext
	 * 
	 * @return all data element.
	 */
	public DataElementInfo[] keys();

	/**
	 * Check the elementName is in the DataContext
	 * 
	 * @param elementName
	 *            element name
	 * @return true - if in the DataContext
	 * @return false - if not in the DataContext
	 */
	public boolean isInScope(String elementName);

	/**
	 * Set element with the elementName, elementType and value
	 * 
	 * @param elementName
	 *            element name
	 * @param elementType
	 *            element type
	 * @param value
	 *            element value
	 */
	public void setValue(String elementName, DataElementType elementType, Object value);

	/**
	 * Get element value with the name and type
	 * 
	 * @param elementName
	 *            element name
	 * @param elementType
	 *            element type
	 * @return element value.
	 */
	public Object getValue(String elementName, DataElementType elementType);

	/**
	 * Set value in an Object element name
	 * 
	 * @param elementName
	 *            element name
	 * @param value
	 *            element value
	 */
	public void setObjValue(String elementName, Object value);

	/**
	 * Get an Object type value in an Object type element name
	 * 
	 * @param elementName
	 *            element name
	 * @return element value.
	 */
	public Object getObjValue(String elementName);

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
	public Object getObjValue(String elementName, Object default_value);

	/**
	 * Set a String type value in a string type Object
	 * 
	 * @param name
	 *            element name
	 * @param value
	 *            element value
	 */
	public void setStringValue(String name, String value);

	/**
	 * Get a String type value in an String type element name
	 * 
	 * @param elementName
	 *            element name
	 * @return element value.
	 */
	public String getStringValue(String elementName);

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
	public String getStringValue(String elementName, String default_value);

	/**
	 * Set int value in a element name
	 * 
	 * @param name
	 *            element name
	 * @param value
	 *            element value
	 */
	public void setIntValue(String name, int value);

	/**
	 * Get an int type value in an int type element name
	 * 
	 * @param elementName
	 *            element name
	 * @return element value.
	 */
	public int getIntValue(String elementName);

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
	public int getIntValue(String elementName, int default_value);

	/**
	 * Set long value in a element name
	 * 
	 * @param name
	 *            element name
	 * @param value
	 *            element value
	 */
	public void setLongValue(String name, long value);

	/**
	 * Get an long type value in an long type element name
	 * 
	 * @param elementName
	 *            element name
	 * @return element value.
	 */
	public long getLongValue(String elementName);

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
	public long getLongValue(String elementName, long default_value);

	/**
	 * Set double value in a element name
	 * 
	 * @param name
	 *            element name
	 * @param value
	 *            element value
	 */
	public void setDoubleValue(String name, double value);

	/**
	 * Get an double type value in an double type element name
	 * 
	 * @param elementName
	 *            element name
	 * @return element value.
	 */
	public double getDoubleValue(String elementName);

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
	public double getDoubleValue(String elementName, double default_value);

	/**
	 * Set float value in a float element
	 * 
	 * @param name
	 *            element name
	 * @param value
	 *            element value
	 */
	public void setFloatValue(String name, float value);

	/**
	 * Get an float type value in an float type element name
	 * 
	 * @param elementName
	 *            element name
	 * @return element value.
	 */
	public float getFloatValue(String elementName);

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
	public float getFloatValue(String elementName, float default_value);

	/**
	 * Set an array type value in a array element
	 * 
	 * @param name
	 *            element name
	 * @param value
	 *            element value
	 */
	public void setArrayValue(String name, Object[] value);

	/**
	 * Get an array type value in an array element name
	 * 
	 * @param elementName
	 *            element name
	 * @return element value.
	 */
	public Object[] getArrayValue(String elementName);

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
	public Object[] getArrayValue(String elementName, Object[] default_value);
}
