/*
 * Adapts the framework's Channel to InfoX messages: buildActionDataContext unwraps an incoming
 * InfoXMessage into a DEMessage inside a fresh data context, and presentResult turns the action's
 * output DEMessage into a reply on that same InfoXMessage. The request InfoXMessage passes between
 * the two through a request attribute, so presentResult works only on a request that first went
 * through buildActionDataContext. The convertor is a static shared by every instance and must be
 * installed with setMsgConvertor before the first request.
 */
package com.oblelix.framework.channels.infox;

import com.oblelix.de2.DEConstant;
import com.oblelix.de2.DEMessage;
import com.oblelix.de2.agents.ActExecutor;
import com.oblelix.de2.agents.MsgUtils;
import com.oblelix.de2.convertor.DEMessageConvertor;
import com.oblelix.framework.Channel;
import com.oblelix.framework.conf.DataContextInfo;
import com.oblelix.framework.conf.DataElementInfo;
import com.oblelix.framework.conf.PresentationContent;
import com.oblelix.framework.datacontext.DataContext;
import com.oblelix.framework.datacontext.DataContextImpl;
import com.oblelix.framework.datacontext.HttpSessionDataContext;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.framework.exceptions.FrameRuntimeException;
import com.oblelix.framework.services.MessageService;
import com.oblelix.infox.client.InfoXMessage;
import com.oblelix.infox.util.ServiceUtil;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class InfoXChannel extends Channel {
	private Logger logger = LogManager.getLogger(InfoXChannel.class);

	private static String INFOXMSG = "INFOXMESSAGE";

	/**
	 * Element definitions handed to every action data context: the seven framework variables
	 * followed by ActExecutor.DEDatas, built once when the class loads.
	 */
	private static DataElementInfo datas[] = null;
	
	private static DEMessageConvertor msgConvertor = null;

	static {
		DataElementInfo baseDatas[] = { DataElementInfo.FRM_DEFVAR_ACTION_ID, DataElementInfo.FRM_DEFVAR_CONNECTION,
				DataElementInfo.FRM_DEFVAR_ERROR_CODE, DataElementInfo.FRM_DEFVAR_ERROR_MESSAGE,
				DataElementInfo.FRM_DEFVAR_EXCEPTION, DataElementInfo.FRM_DEFVAR_FORWARD_CODE,
				DataElementInfo.FRM_DEFVAR_TRANSACTION };
		DataElementInfo deDatas[] = ActExecutor.DEDatas;
		datas = new DataElementInfo[baseDatas.length + deDatas.length];
		System.arraycopy(baseDatas, 0, datas, 0, baseDatas.length);
		System.arraycopy(deDatas, 0, datas, baseDatas.length, deDatas.length);
	}

	protected DataContext buildActionDataContext(ServletRequest request, ServletResponse response)
			throws FrameException {
		try {
			
			InfoXMessage msg = ServiceUtil.getRequest(request);
			//将InfoXMessage转化到DEMessage
			DEMessage demsg = msgConvertor.convert(msg.getContent());
			logger.debug( "接收到InfoX同步请求：" + MsgUtils.genDebugInfo(demsg));
			
			// A request whose content converts to null still gets a context, with a null action id
			// and a null input message.
			String actionId = (demsg == null ? null : demsg.getBizType());
			DataContextInfo de = new DataContextInfo();
			de.setElements(datas);
			DataContextImpl dc = new DataContextImpl(de);
			dc.setObjValue(DEConstant.DE_ACTION_VAR_IN, demsg);
			dc.setStringValue("action", actionId);
			// Kept on the request so presentResult can reuse the same InfoXMessage, with its
			// addressing, for the reply.
			request.setAttribute(INFOXMSG, msg);
			return dc;
		} catch (Throwable t) {
			// Any failure while reading, converting or building, including a convertor that was
			// never set, becomes EC-FRM-1011 with the cause attached.
			throw new FrameException("EC-FRM-1011",
					MessageService.getInstance().getMessage("EC-FRM-1011"), t);
		}
	}

	protected DataContext buildSessionDataContext(ServletRequest request, ServletResponse response) {

		// getSession() creates a session when the client has none.
		return new HttpSessionDataContext(channelDef.getSessionContextDef(), ((HttpServletRequest) request)
				.getSession());
	}

	protected void handleException(ServletRequest request, ServletResponse response, String actionId, Throwable exception
			, PresentationContent presentationContent) throws FrameException {
	}

	protected void presentResult(ServletRequest request, ServletResponse response, String actionId, int forwardCode,
			PresentationContent presentationContent) throws FrameException {
		try {
			DataContext dc = (DataContext) request.getAttribute("dms_context");
			
			InfoXMessage msg = (InfoXMessage)request.getAttribute(INFOXMSG);	

			//交换源和目的地
			String src = msg.getSource();
			// src is saved first because setSource overwrites the value setDestination needs; the
			// reply then goes back to the original sender.
			msg.setSource(msg.getDestination());
			msg.setDestination(src);
			
			DEMessage demsg = (DEMessage)dc.getObjValue(DEConstant.DE_ACTION_VAR_OUT);
			// 回复消息带上请求消息的ID，请求方按该ID等待回复
			demsg.setMsgId(((DEMessage)dc.getObjValue(DEConstant.DE_ACTION_VAR_IN)).getMsgId());
			msg.setContent(msgConvertor.convert(demsg));
			logger.debug(		"返回请求结果：" + MsgUtils.genDebugInfo(demsg));
			ServiceUtil.returnResponse(msg, response);
		} catch (FrameException t) {
			// Framework exceptions pass through unchanged; any other failure is wrapped as
			// EC_FRM-1101 with the action id as message argument.
			throw t;
		} catch (FrameRuntimeException t) {
			throw t;
		} catch (Throwable t) {
			throw new FrameException("EC_FRM-1101", MessageService.getInstance().getMessage("EC_FRM-1101", actionId), t);
		}
	}

	/**
	 * Static, so it is shared by every InfoXChannel and the last call wins;
	 * InfoXChannelServlet.init calls it.
	 */
	public static void setMsgConvertor(DEMessageConvertor mc) {
		msgConvertor = mc;
	}
}
