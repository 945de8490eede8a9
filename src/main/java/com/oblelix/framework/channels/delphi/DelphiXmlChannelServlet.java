/*
 * Servlet entry point for the channel. init reads the DefaultEncoding init parameter (ISO8859-1
 * when absent) and the ChannelId init parameter. service sets the request encoding, sends
 * action=DOWNLOAD to Download, and passes every other request to the channel registered under that
 * id.
 */
package com.oblelix.framework.channels.delphi;

import com.oblelix.fileserver.Download;
import com.oblelix.framework.ChannelListener;
import com.oblelix.framework.Framework;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DelphiXmlChannelServlet extends HttpServlet implements ChannelListener
{
    private static Logger log = LogManager.getLogger(DelphiXmlChannelServlet.class);

    //默认的请求编码
    private String defEncoding = "ISO8859-1";
    private String chnId = null;

    public void init(ServletConfig config) throws javax.servlet.ServletException
    {
        String tmp = config.getInitParameter("DefaultEncoding");
        if (tmp != null && tmp.trim().length() > 0)
        {
            defEncoding = tmp.trim();
        }
        log.info("Set default request encoding : " + defEncoding);
        tmp = config.getInitParameter("ChannelId");
        if (tmp != null && tmp.trim().length() != 0)
        {
            this.chnId = tmp.trim();
        }
        else
        {
            // init carries on without failing, so chnId stays null and later requests look up the
            // channel with a null id.
            System.err.println("Need read ChannelId parameter!");
        }
        log.info("Set Channel ID : " + this.chnId);
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
        // This has to run before getParameter below, because the servlet API applies a character
        // encoding only to parameters that have not been parsed yet.
        setEncoding(request);
        String tmp = (String) request.getParameter("action");
        if ("DOWNLOAD".equals(tmp))
        {
            new Download(request, response);
            return;
        }
        // The channel is looked up on every request rather than cached in init.
        Framework.getChannelRepository().getChannel(this.chnId).process(request, response);
    }

    /**
     * 设置请求的默认字符集
     */
    private void setEncoding(HttpServletRequest request)
    {
        try
        {
            request.setCharacterEncoding(defEncoding);
        }
        catch (Exception e)
        {
            log.error("set Encoding error!", e);
        }
    }

}
