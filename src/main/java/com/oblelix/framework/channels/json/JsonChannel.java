/*
 * Runs JSON requests through the framework and writes the envelope as the response body.
 * presentResult first checks the error_code request attribute and, when it is set, hands over to
 * handleException. Otherwise it walks the data context from the dms_context attribute and writes
 * each output value through writeValue, which recurses into arrays and beans. Both paths end in
 * write, which sets the JSON content type and closes the response stream.
 */
package com.oblelix.framework.channels.json;

import com.oblelix.framework.Channel;
import com.oblelix.framework.Framework;
import com.oblelix.framework.channels.json.driver.JSONStringer;
import com.oblelix.framework.conf.ActionInfo;
import com.oblelix.framework.conf.DataElementInfo;
import com.oblelix.framework.conf.PresentationContent;
import com.oblelix.framework.datacontext.DataContext;
import com.oblelix.framework.datacontext.HttpRequestDataContext;
import com.oblelix.framework.datacontext.HttpSessionDataContext;
import com.oblelix.framework.exceptions.ActionNotFoundException;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.framework.services.MessageService;
import com.oblelix.po.BeanInfo;
import com.oblelix.po.DataBean;
import com.oblelix.po.DynaBean;
import com.oblelix.po.ObjFormater;
import com.oblelix.po.POFactoryUtil;

import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The JSON channel: takes the request's parameters and answers
 * {"meta":{"SUCCESS":1|0[,"MSGCODE":..,"MSG":..]},"body":{output variables}}, as XmlChannel
 * answers in XML. Beans are written as objects and arrays as arrays.
 */
public class JsonChannel extends Channel {
	private static Logger log = LogManager.getLogger(JsonChannel.class);

	protected DataContext buildSessionDataContext(ServletRequest request, ServletResponse response) {
		return new HttpSessionDataContext(channelDef.getSessionContextDef(),
				((HttpServletRequest) request).getSession());
	}

	protected DataContext buildActionDataContext(ServletRequest request, ServletResponse response)
			throws FrameException {
		// Only a plain request parameter is read, and a missing or unknown action both end in
		// ActionNotFoundException.
		String actionId = request.getParameter("action");
		ActionInfo actionDef = actionId == null ? null : Framework.getActionRepository().getActionDef(actionId);
		if (actionDef == null) {
			log.warn("NOT found action define in action depository!");
			throw new ActionNotFoundException(actionId);
		}
		return new HttpRequestDataContext(actionDef.getActionContextDef(), (HttpServletRequest) request);
	}

	protected void presentResult(ServletRequest request, ServletResponse response, String actionId,
			int returnCode, PresentationContent content) throws FrameException {
		String errorCode = (String) request.getAttribute("error_code");
		if (errorCode != null && errorCode.trim().length() > 0) {
			handleException(request, response, actionId, null, content);
			return;
		}
		try {
			DataContext dc = (DataContext) request.getAttribute("dms_context");
			JSONStringer js = new JSONStringer();
			js.object().key("meta").object().key("SUCCESS").value(1).endObject();
			js.key("body").object();
			for (DataElementInfo e : dc.keys()) {
				// Only output elements are written, and one whose value is null is left out of
				// body entirely: outputs name=x and age=null give body {"name":"x"}.
				Object val = e.isOutput() ? dc.getValue(e.getName(), e.getType()) : null;
				if (val != null) {
					js.key(e.getName());
					writeValue(js, val);
				}
			}
			js.endObject().endObject();
			write(response, js.toString());
		} catch (Exception err) {
			// Any failure while building or sending the answer becomes EC_FRM-1101, carrying the
			// action ID.
			throw new FrameException("EC_FRM-1101", MessageService.getInstance().getMessage("EC_FRM-1101", actionId), err);
		}
	}

	protected void handleException(ServletRequest request, ServletResponse response, String actionId,
			Throwable t, PresentationContent content) throws FrameException {
		try {
			JSONStringer js = new JSONStringer();
			// The failure answer always has SUCCESS 0 and an empty body. MSGCODE and MSG are
			// copied from the request attributes.
			js.object().key("meta").object().key("SUCCESS").value(0)
					.key("MSGCODE").value(request.getAttribute("error_code"))
					.key("MSG").value(request.getAttribute("error_message")).endObject()
					.key("body").object().endObject().endObject();
			write(response, js.toString());
		} catch (Exception e) {
			// A failure here is only logged, so no exception reaches the caller.
			log.error("Channel HandleException Error!", e);
		}
	}

	private void writeValue(JSONStringer js, Object val) throws Exception {
		// Only Object[] becomes a JSON array; a primitive array such as int[] falls through to
		// js.value. DynaBean is tested before DataBean, so a value that is both is written by its
		// names.
		if (val instanceof Object[]) {
			js.array();
			for (Object item : (Object[]) val) {
				writeValue(js, item);
			}
			js.endArray();
		} else if (val instanceof DynaBean) {
			js.object();
			for (Iterator<String> ite = ((DynaBean) val).getNames(); ite.hasNext();) {
				String key = ite.next();
				js.key(key);
				writeValue(js, ((DynaBean) val).get(key));
			}
			js.endObject();
		} else if (val instanceof DataBean) {
			BeanInfo info = POFactoryUtil.getDataBeanInfo((DataBean) val);
			js.object();
			for (int i = 0; i < info.getColSize(); i++) {
				js.key(info.getColName(i));
				writeValue(js, info.getColVal((DataBean) val, i));
			}
			js.endObject();
		} else if (val instanceof Date) {
			// Dates are written as the string from ObjFormater.dateFormat, not as numbers.
			js.value(ObjFormater.dateFormat((Date) val));
		} else {
			js.value(val);
		}
	}

	private void write(ServletResponse response, String text) throws Exception {
		// The content type is set before the stream is taken. Closing the writer also closes the
		// response stream, so nothing can be written after it.
		response.setContentType("application/json;charset=UTF-8");
		OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		osw.write(text);
		osw.close();
	}
}
