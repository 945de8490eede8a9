/*
 * Wraps the DMSDataContext that a request carries as "dms_context" so JSP pages can read values by
 * name, and supplies the context path and a form action path. Each getter forwards to the context.
 * When the attribute is absent, object getters return null and numeric getters return 0.
 */
package com.oblelix.framework.util;

import com.oblelix.framework.datacontext.DMSDataContext;
import com.oblelix.framework.datacontext.DataElementType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class JspHelper
{
	private String channel = null ;
	private String ctxPath = null ;
	private DMSDataContext dc = null ;

	public JspHelper(HttpServletRequest req)
	{
		// The attribute may be missing, in which case dc stays null and every accessor checks it.
		dc = (DMSDataContext) req.getAttribute("dms_context") ;
		// For context path /app the form action is /app/HttpChannel.
		channel = req.getContextPath() + "/HttpChannel" ;
		ctxPath = req.getContextPath() ;
	}

	public boolean isInScope(String name)
	{
		return dc == null ? false : dc.isInScope(name) ;
	}

	public Object getValue(String name) throws JspException
	{
		if (dc == null) return null ;
		try
		{
			// The element type is looked up first and passed to the typed getValue, and any
			// Throwable, including errors, is wrapped in a JspException for the page.
			DataElementType type = dc.getDataType(name) ;
			return getValue(name, type) ;
		}
		catch (Throwable e)
		{
			throw new JspException(e) ;
		}
	}

	public Object getValue(String name, DataElementType type)
	{
		return dc == null ? null : dc.getValue(name, type) ;
	}

	public Object getObjValue(String name)
	{
		return dc == null ? null : dc.getObjValue(name) ;
	}

	public Object getObjValue(String name, Object defValue)
	{
		// defValue is passed on only when a context exists; without one the result is null.
		return dc == null ? null : dc.getObjValue(name, defValue) ;
	}

	public String getStringValue(String name)
	{
		return dc == null ? null : dc.getStringValue(name) ;
	}

	public String getStringValue(String name, String defValue)
	{
		return dc == null ? null : dc.getStringValue(name, defValue) ;
	}

	public int getIntValue(String name)
	{
		return dc == null ? 0 : dc.getIntValue(name) ;
	}

	public int getIntValue(String name, int defValue)
	{
		// Likewise, the result is 0 rather than defValue when there is no context.
		return dc == null ? 0 : dc.getIntValue(name, defValue) ;
	}

	public long getLongValue(String name)
	{
		return dc == null ? 0 : dc.getLongValue(name) ;
	}

	public long getLongValue(String name, long defValue)
	{
		return dc == null ? 0 : dc.getLongValue(name, defValue) ;
	}

	public double getDoubleValue(String name)
	{
		return dc == null ? 0 : dc.getDoubleValue(name) ;
	}

	public double getDoubleValue(String name, double defValue)
	{
		return dc == null ? 0 : dc.getDoubleValue(name, defValue) ;
	}

	public float getFloatValue(String name)
	{
		return dc == null ? 0 : dc.getFloatValue(name) ;
	}

	public float getFloatValue(String name, float defValue)
	{
		return dc == null ? 0 : dc.getFloatValue(name, defValue) ;
	}

	public Object[] getArrayValue(String name)
	{
		return dc == null ? null : dc.getArrayValue(name) ;
	}

	public Object[] getArrayValue(String name, Object[] defValue)
	{
		return dc == null ? null : dc.getArrayValue(name, defValue) ;
	}

	public String getFormAction()
	{
		return channel ;
	}

	public String getContextPath()
	{
		return ctxPath ;
	}
}
