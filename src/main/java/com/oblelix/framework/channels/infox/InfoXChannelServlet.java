/*
 * Servlet entry point for an InfoX channel: init reads the request encoding, the channel id and a
 * DEMessageConvertor class name from its init parameters, and installs a new instance of that
 * class as the convertor all InfoXChannels share. service then hands each request, whatever its
 * HTTP method, to the channel registered under that id.
 */
package com.oblelix.framework.channels.infox;

import com.oblelix.de2.convertor.DEMessageConvertor;
import com.oblelix.framework.Channel;
import com.oblelix.framework.Framework;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class InfoXChannelServlet extends HttpServlet {
	private static Logger log = LogManager.getLogger(InfoXChannelServlet.class);

	private String defEncoding = "ISO8859-1";
	private String chnId = null;
	private String msgConvertor = null;

	public InfoXChannelServlet() {
		super();
	}

	/**
	 * @see javax.servlet.GenericServlet#init(ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		String tmp = config.getInitParameter("DefaultEncoding");
		if (tmp != null && tmp.trim().length() > 0)
			defEncoding = tmp.trim();

		log.info("Set default request encoding : " + defEncoding);

		tmp = config.getInitParameter("ChannelId");
		
		// A blank ChannelId only prints a message to standard error; init goes on with chnId left
		// null.
		if (tmp == null || tmp.trim().length() == 0) {
			System.err.println("Need read ChannelId parameter!");
		} else
			chnId = tmp.trim();

		log.info("Set Channel ID : " + chnId);
		
		//设置MessageConvertor
		tmp = config.getInitParameter("MsgConvertor");
		if (tmp == null)
			throw new ServletException();
		msgConvertor = tmp;
		
		log.info("Set MsgConvertor:" + msgConvertor);
		
		try {
			// The class needs a public no-argument constructor; a load, instantiation or cast
			// failure aborts init as a ServletException.
			DEMessageConvertor dc = (DEMessageConvertor)Class.forName(msgConvertor).newInstance();
			InfoXChannel.setMsgConvertor(dc);
			
		} catch (Throwable t) {
			throw new ServletException("Set MsgConvertor error!", t);
		}
			
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		// The encoding is set before the channel runs so the body and parameters are decoded with
		// it; a failure is only logged.
		setEncoding(request);
		Channel ch = (Channel) (Framework.getChannelRepository().getChannel(chnId));

		ch.process(request, response);
	}

	private void setEncoding(HttpServletRequest request) {
		try {
			request.setCharacterEncoding(defEncoding);
		} catch (Exception e) {
			log.error("set Encoding error!", e);
		}
	}
}
