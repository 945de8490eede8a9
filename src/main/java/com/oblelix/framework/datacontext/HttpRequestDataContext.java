/*
 * Exposes the request's attributes and parameters as a typed data context, checked against a
 * DataContextInfo definition. setValue stores into request attributes. getValue prefers an
 * attribute, then falls back to request parameters, or to the parsed multipart fields once an
 * UnlimitedUpload is set, and converts single values from strings by their declared type.
 */
package com.oblelix.framework.datacontext;

import com.oblelix.framework.conf.DataContextInfo;
import com.oblelix.framework.conf.DataElementInfo;
import com.oblelix.framework.exceptions.DataContextException;

import javax.servlet.http.HttpServletRequest;

public class HttpRequestDataContext extends DataContextImpl {
	private HttpServletRequest req;
	private DataContextInfo contextDef = null;

	/**
	 * When non-null, parameter reads come from this parsed multipart body instead of the request's
	 * own parameters.
	 */
	private UnlimitedUpload uu;

	public HttpRequestDataContext(DataContextInfo contextDef,
			HttpServletRequest req) {
		super(contextDef);
		this.req = req;
		this.contextDef = contextDef;
	}

	@Override
	public DataElementInfo[] keys() {
		return contextDef.getElements();
	}

	public void setUnlimitedUpload(UnlimitedUpload uu) {
		this.uu = uu;
	}

	/**
	 * Rejects a name outside the definition, a type that differs from the declared one, and a
	 * non-null value whose runtime type differs; null passes and is stored as is.
	 */
	public void setValue(String name, DataElementType type, Object val) {
		if (!contextDef.isInScope(name)) {
			throw new DataContextException(
					"frm.msg.DataContextException.NotInScope", name, type
							.toString());
		} else if (contextDef.getElement(name).getType() != type) {
			throw new DataContextException(
					"frm.msg.DataContextException.InvalidDataType", name, type
							.toString());
		} else if (val != null && DataElementType.getObjType(val) != type) {
			throw new DataContextException(
					"frm.msg.DataContextException.InvalidDataType", name, type
							.toString());
		}
		req.setAttribute(name, val);
	}

	public Object getValue(String name, DataElementType type) {
		if (!contextDef.isInScope(name)) {
			throw new DataContextException(
					"frm.msg.DataContextException.NotInScope", name, type
							.toString());
		} else if (contextDef.getElement(name).getType() != type) {
			throw new DataContextException(
					"frm.msg.DataContextException.InvalidDataType", name, type
							.toString());
		}

		// An attribute set earlier by setValue wins over any request parameter of the same name.
		if (req.getAttribute(name) != null) {
			return req.getAttribute(name);
		}
		if (uu == null) {
			if (DataElementType.TYPE_ARRAY == type) {
				return req.getParameterValues(name);
			} else {
				return cast(req.getParameter(name), type);
			}
		} else {
			Object val[] = uu.getParam(name);
			if (DataElementType.TYPE_ARRAY == type) {
				return val;
			} else {
				// A missing name comes back as an empty array, so a single-value read gives null
				// rather than failing; values after the first are ignored.
				return val.length > 0 ? cast(val[0], type) : null;
			}
		}
	}

	private Object cast(Object obj, DataElementType type) {
		if (obj == null)
			return null;

		// Empty strings become null for every converted type, while a non-numeric string makes the
		// Integer, Long, Float or Double constructor throw NumberFormatException.
		if (type == DataElementType.TYPE_INTEGER) {
			return "".equals(obj) ? null : new Integer((String) obj);
		} else if (type == DataElementType.TYPE_LONG) {
			return "".equals(obj) ? null : new Long((String) obj);
		} else if (type == DataElementType.TYPE_FLOAT) {
			return "".equals(obj) ? null : new Float((String) obj);
		} else if (type == DataElementType.TYPE_DOUBLE) {
			return "".equals(obj) ? null : new Double((String) obj);
		} else if (type == DataElementType.TYPE_STRING) {
			return ((String) obj).length() == 0 ? null : obj;
		} else if (type == DataElementType.TYPE_BIGINT || type == DataElementType.TYPE_BIGDEC
				|| type == DataElementType.TYPE_DATE) {
			return "".equals(obj) ? null : DataElementType.castStringByType((String) obj, type);
		} else {
			// Any type not listed above, such as a FileObject from an upload, is returned
			// unchanged.
			return obj;
		}
	}

	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		DataElementInfo[] eles = contextDef.getElements();
		Object val = null;
		String name = null;
		for (int i = 0; i < eles.length; i++) {
			name = eles[i].getName();
			sbuf.append("\t[");
			sbuf.append(name);
			sbuf.append("=");
			// Goes through getValue, so each element shows what a caller would read, attribute
			// first.
			val = objToString(this.getValue(name, eles[i].getType()));
			sbuf.append(val);
			sbuf.append("]\n");
		}
		return sbuf.toString();
	}
}
