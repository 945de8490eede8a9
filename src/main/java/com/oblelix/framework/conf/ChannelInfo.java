/*
 * Holds a channel's configuration: id, handler class, channel and session data context
 * definitions, a default exception presentation, and presentations by return code with "*" as
 * fallback. The session definition is rebuilt when set so that it always contains the session id
 * and user default elements.
 */
package com.oblelix.framework.conf;

import java.util.HashMap;
import java.util.Map;

public class ChannelInfo {
	private String id;

	private Class handlerClass;

	private DataContextInfo channelContextDef;

	private DataContextInfo sessionContextDef;

	// 默认的异常处理
	private PresentationContent exceptionHandler;

	/**
	 * Keyed by return code string; the "*" entry serves as the fallback in getPresentationContent.
	 */
	private HashMap defPresentation = new HashMap(5);

	private static Map defDatas = new HashMap();
	
	static {
		defDatas.put(DataElementInfo.FRM_DEFVAR_SESSION_ID.getName(), DataElementInfo.FRM_DEFVAR_SESSION_ID);
		
		defDatas.put(DataElementInfo.FRM_DEFVAR_USER.getName(), DataElementInfo.FRM_DEFVAR_USER);
	}
	
	public PresentationContent getExceptionDest() {
		return exceptionHandler;
	}

	public DataContextInfo getChannelContextDef() {
		return channelContextDef;
	}

	public Class getHandlerClass() {
		return handlerClass;
	}

	public String getId() {
		return id;
	}

	public void setChannelContextDef(DataContextInfo channelContextDef) {
		this.channelContextDef = channelContextDef;
	}

	public void setHandlerClass(Class handlerClass) {
		this.handlerClass = handlerClass;
	}

	public void setId(String id) {
		this.id = id;
	}

	public DataContextInfo getSessionContextDef() {
		return sessionContextDef;
	}

	/**
	 * Merges like ActionInfo.setActionContextDef: the defaults go in first and configured elements
	 * are added only under unused names, so defaults win on conflict. Element order follows
	 * HashMap iteration.
	 */
	public void setSessionContextDef(DataContextInfo sessionContextDef) {
		DataContextInfo newDef = new DataContextInfo();

		Map datas = new HashMap();
		datas.putAll(defDatas);

		// A channel without a SessionContext gets the default elements only.
		DataElementInfo[] eles = sessionContextDef == null ? null : sessionContextDef.getElements();

		if (eles == null || eles.length == 0) {

		} else {
			for (int i = 0; i < eles.length; i++) {
				if (!datas.containsKey(eles[i].getName())) {
					datas.put(eles[i].getName(), eles[i]);
				}
			}
		}

		newDef.setElements((DataElementInfo[]) datas.values().toArray(
				new DataElementInfo[0]));
		this.sessionContextDef = newDef;
	}

	public void setExceptionHandler(PresentationContent ex) {
		this.exceptionHandler = ex;
	}

	public void addPresentationContent(String retCode, PresentationContent pc) {
		defPresentation.put(retCode, pc);
	}

	/**
	 * Exact code first, else the "*" entry, else null; e.g. with only "*" registered, "0" returns
	 * the "*" presentation.
	 */
	public PresentationContent getPresentationContent(String retCode) {
		if (defPresentation.get(retCode) != null)
			return (PresentationContent) defPresentation.get(retCode);
		else
			return (PresentationContent) defPresentation.get("*");
	}
}
