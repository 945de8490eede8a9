/*
 * Servlet that acts as the entry point for an HTTP channel: init reads a default request encoding
 * and a channel id from servlet init parameters. Each request then gets that encoding and, if its
 * action parameter is DOWNLOAD, goes to Download; otherwise it is passed to the channel registered
 * under the id in the framework's channel repository.
 */
package com.oblelix.framework.channels.http;

import com.oblelix.fileserver.Download;
import com.oblelix.framework.ChannelListener;
import com.oblelix.framework.Framework;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpChannelServlet extends HttpServlet implements ChannelListener{
	private String defEncoding = "ISO8859-1";
	private String chnId = null;
	
	public void init(ServletConfig servletconfig) throws ServletException {
        String encoding = servletconfig.getInitParameter("DefaultEncoding");
        if(encoding != null && encoding.trim().length()> 0){
        	defEncoding = encoding.trim();
        }
        System.out.println("Set default request encoding : " + defEncoding);
        String id = servletconfig.getInitParameter("ChannelId");
        // A missing or blank ChannelId is logged but does not stop init; chnId then stays null.
        if(id == null || id.trim().length()==0){
        	System.err.println("Need read ChannelId parameter!");
        }else{
        	chnId = id.trim();
        }
        System.out.println("Set Channel ID : " + chnId);
    }
	
	public void service(javax.servlet.http.HttpServletRequest httpservletrequest, javax.servlet.http.HttpServletResponse httpservletresponse)
			throws javax.servlet.ServletException {
		// The encoding must be set before the first getParameter call, because the container
		// decodes parameters with it then and ignores a later change.
		setEncoding(httpservletrequest);
		String action = httpservletrequest.getParameter("action");	
		if("DOWNLOAD".equals(action)){
			// for DownLoad
			new Download(httpservletrequest,httpservletresponse);
		}
		else{
			Framework.getChannelRepository().getChannel(chnId).process(httpservletrequest,httpservletresponse);
		}
    }
    
    private void setEncoding(HttpServletRequest request){
    	try{
    		// A failure is only printed, so the request goes on with whatever encoding the
    		// container uses.
    		request.setCharacterEncoding(defEncoding);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
}
