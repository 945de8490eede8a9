/*
 * Maps a data context onto HttpSession attributes, with the same scope and type checks as the
 * request context. The name session_id is virtual: it always reads the container's session id
 * instead of an attribute.
 */
package com.oblelix.framework.datacontext;

import com.oblelix.framework.conf.DataContextInfo;
import com.oblelix.framework.conf.DataElementInfo;
import com.oblelix.framework.exceptions.DataContextException;

import javax.servlet.http.HttpSession;

public class HttpSessionDataContext extends DataContextImpl {

	public DataElementInfo[] keys() {
		return contextDef.getElements();
	}

	HttpSession httpSession;

	private DataContextInfo contextDef = null;

	public HttpSessionDataContext(DataContextInfo contextDef,
			HttpSession httpSession) {
		super(contextDef);
		this.httpSession = httpSession;
		this.contextDef = contextDef;
	}

	/**
	 * Checks run in order: scope, declared type, then the value's own type; a null value skips the
	 * last check.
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
		httpSession.setAttribute(name, val);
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
		// A value stored under session_id by setValue is never returned here, because this branch
		// reads getId.
		if (("session_id").equals(name)) {
			return httpSession.getId();
		} else {
			return httpSession.getAttribute(name);
		}
	}

	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		DataElementInfo[] eles = contextDef.getElements();
		for (int i = 0; i < eles.length; i++) {
			sbuf.append("\t[");
			sbuf.append(eles[i].getName());
			sbuf.append("=");
			// Mirrors getValue's session_id case but reads the session directly, skipping the
			// scope and type checks.
			if ("session_id".equals(eles[i].getName())) {
				sbuf.append(httpSession.getId());
			} else {
				sbuf.append(objToString(httpSession.getAttribute(eles[i]
						.getName())));
			}
			sbuf.append("]\n");
		}
		return sbuf.toString();
	}
}
