/*
 * Servlet entry point that reads its default request encoding and channel id from init parameters.
 * It hands every request to that channel in the framework's channel repository.
 */
package com.oblelix.framework.channels.xml;

import com.oblelix.framework.Framework;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class XmlChannelServlet extends HttpServlet {
	private static Logger log = LogManager.getLogger(XmlChannelServlet.class);

	/**
	 * Replaced by the trimmed DefaultEncoding init parameter when that is non-blank.
	 */
	private String defEncoding = "ISO8859-1";

	private String chnId = null;

	public void init(ServletConfig config) throws ServletException {
		String tmp = config.getInitParameter("DefaultEncoding");
		if (tmp != null && tmp.trim().length() > 0)
			defEncoding = tmp.trim();
		log.info("Set default request encoding : " + defEncoding);
		
		tmp = config.getInitParameter("ChannelId");
		// A missing ChannelId only prints a message; chnId stays null and is passed to getChannel
		// on every request.
		if (tmp == null || tmp.trim().length() == 0) {
			System.err.println("Need read ChannelId parameter!");
		} else {
			chnId = tmp.trim();
		}
		
		log.info("Set Channel ID : " + chnId);
	}
	
	protected void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException {
		
		// Must run before anything reads the body or parameters, since setCharacterEncoding has no
		// effect after that.
		setEncoding(request);
		
		Framework.getChannelRepository().getChannel(chnId)
			.process(request, response);
	}
	
	private void setEncoding(HttpServletRequest request) {		
		try {
			// An unknown encoding name is logged, and the request goes on with the container's
			// default encoding.
			request.setCharacterEncoding(defEncoding);
		} catch (Exception e) {
			log.error("set Encoding error!", e);
		}
	}
}
