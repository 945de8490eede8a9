package com.oblelix.framework.datacontext;

import com.oblelix.framework.conf.DataElementInfo;
import com.oblelix.framework.exceptions.DataContextException;

/**
 * Data Manage System Context(DMS)<br>
 * Combines the system, channel, session and action DataContexts.<br>
 */
public class DMSDataContext extends DataContextImpl {
	// System DataContext
	private DataContext sysCtx = null;
	// Channel DataContext
	private DataContext chnCtx = null;
	// Session DataContext
	private DataContext sesCtx = null;
	// Action DataContext
	private DataContext actCtx = null;

	/**
	 * Construct function
	 */
	public DMSDataContext() {
		// A null configuration is passed, so every lookup must go through the four scope contexts.
		// All four must be set before use.
		super(null);
	}

	/**
	 * Get all data element in the DataContext
	 * 
	 * @return all data element.
	 */
	public DataElementInfo[] keys() {
		// All four scopes must be set, or this throws NullPointerException.
		DataElementInfo[] act = actCtx.keys();
		DataElementInfo[] chn = chnCtx.keys();
		DataElementInfo[] ses = sesCtx.keys();
		DataElementInfo[] sys = sysCtx.keys();
		DataElementInfo[] total = new DataElementInfo[act.length + chn.length + ses.length
				+ sys.length];
		System.arraycopy(act, 0, total, 0, act.length);
		System.arraycopy(chn, 0, total, act.length, chn.length);
		// Offsets add up in the copy order. Example: act 2, chn 3, ses 1 puts ses at index 5 and
		// sys at index 6.
		System.arraycopy(ses, 0, total, chn.length + act.length, ses.length);
		System.arraycopy(sys, 0, total, chn.length + act.length + ses.length, sys.length);
		return total;
	}

	/**
	 * Get the type by the element name in this DateContext
	 * 
	 * @param name
	 *            the element name.
	 * @return DataElementType.
	 * @throws DataContextException
	 *             DataContextException exception.
	 */
	public DataElementType getDataType(String name) throws DataContextException {
		DataElementType type = null;
		// The order action, session, channel, system sets precedence. A name declared in several
		// scopes resolves to the first one.
		if (actCtx.isInScope(name)) {
			type = getDataType(actCtx.keys(), name);
		} else if (sesCtx.isInScope(name)) {
			type = getDataType(sesCtx.keys(), name);
		} else if (chnCtx.isInScope(name)) {
			type = getDataType(chnCtx.keys(), name);
		} else if (sysCtx.isInScope(name)) {
			type = getDataType(sysCtx.keys(), name);
		}

		// A scope may declare the name while its key list has no matching entry, which also leads
		// here.
		if (type == null) {
			throw new DataContextException("frm.msg.DataContextException.NotInScope", name, String
					.valueOf(type));
		}

		return type;
	}

	// Get data element type
	private DataElementType getDataType(DataElementInfo[] infos, String name) {
		for (DataElementInfo info : infos) {
			if (info.getName().equals(name)) {
				return info.getType();
			}
		}
		return null;
	}

	/**
	 * Set Action DataContext
	 * 
	 * @param actCtx
	 *            the Action DataContext
	 */
	public void setActionDataContext(DataContext actCtx) {
		this.actCtx = actCtx;
	}

	/**
	 * Set Session DataContext
	 * 
	 * @param sesCtx
	 *            the Session DataContext
	 */
	public void setSessionDataContext(DataContext sesCtx) {
		this.sesCtx = sesCtx;
	}

	/**
	 * Set Channel DataContext
	 * 
	 * @param chnCtx
	 *            the Channel DataContext
	 */
	public void setChannelDataContext(DataContext chnCtx) {
		this.chnCtx = chnCtx;
	}

	/**
	 * Set System DataContext
	 * 
	 * @param sysCtx
	 *            the System DataContext
	 */
	public void setSystemDataContext(DataContext sysCtx) {
		this.sysCtx = sysCtx;
	}

	/**
	 * Check the name is in this DataContext
	 * 
	 * @param name
	 *            the checked name
	 * @return true - if in this DataContext
	 * @return false - if not in the DataContext
	 */
	public boolean isInScope(String name) {
		// Uses the same scope order as getValue and setValue. The result is true if any scope
		// declares the name.
		if (actCtx.isInScope(name) || sesCtx.isInScope(name) || chnCtx.isInScope(name)
				|| sysCtx.isInScope(name)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set element with the name, type and value
	 * 
	 * @param name
	 *            element name
	 * @param type
	 *            element type
	 * @param value
	 *            element value
	 */
	public void setValue(String name, DataElementType type, Object value) {
		// The value goes only to the first scope that declares the name. Type checking is left to
		// that scope.
		boolean setSuccess = true;
		if (actCtx.isInScope(name)) {
			actCtx.setValue(name, type, value);
		} else if (sesCtx.isInScope(name)) {
			sesCtx.setValue(name, type, value);
		} else if (chnCtx.isInScope(name)) {
			chnCtx.setValue(name, type, value);
		} else if (sysCtx.isInScope(name)) {
			sysCtx.setValue(name, type, value);
		} else {
			setSuccess = false;
		}
		if (!setSuccess) {
			throw new DataContextException("frm.msg.DataContextException.NotInScope", name, type
					.toString());
		}
	}

	/**
	 * Get element value with the name and type
	 * 
	 * @param name
	 *            element name
	 * @param type
	 *            element type
	 * @return element value.
	 */
	public Object getValue(String name, DataElementType type) {
		// Returns null for an undeclared name rather than throwing. That differs from setValue and
		// getDataType.
		Object obj = null;
		if (actCtx.isInScope(name)) {
			obj = actCtx.getValue(name, type);
		} else if (sesCtx.isInScope(name)) {
			obj = sesCtx.getValue(name, type);
		} else if (chnCtx.isInScope(name)) {
			obj = chnCtx.getValue(name, type);
		} else if (sysCtx.isInScope(name)) {
			obj = sysCtx.getValue(name, type);
		}
		return obj;
	}

	/**
	 * Get the default descript of the DMSDataContext
	 * 
	 * @return String type descript of this DMSDataContext.
	 */
	public String toString() {
		// Each scope's text ends with a newline, so the labels start on new lines.
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("SystemContext:\n");
		sbuf.append(sysCtx.toString());
		sbuf.append("ChannelContext:\n");
		sbuf.append(chnCtx.toString());
		sbuf.append("SessionContext:\n");
		sbuf.append(sesCtx.toString());
		sbuf.append("ActionContext:\n");
		sbuf.append(actCtx.toString());
		return sbuf.toString();
	}
}
