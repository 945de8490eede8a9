/*
 * Servlet entry point for the stream channel. At init it reads the DefaultEncoding, ChannelId and
 * ActionStreamMapping parameters, resolves the mapping file inside the web application and loads
 * the stream config once. Each request then gets the configured character encoding and is handed
 * to the framework channel registered under chnId.
 */
package com.oblelix.framework.channels.delphi;

import com.oblelix.framework.ChannelListener;
import com.oblelix.framework.Framework;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Delphi Stream Channel Servlet
 * 
 */
public class DelphiStreamChannelServlet extends HttpServlet implements
        ChannelListener {
    /**
     * ISO8859-1 is used unless the DefaultEncoding parameter is non-blank.
     */
    private String defEncoding = "ISO8859-1"; //设置页面请求默认编码格式
    private String chnId = null;              //Framework中Channel定义的ID
    private String ActionStreamMapping = null;   //STREAM Action定义的配置文件路径

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig config) throws ServletException {
        String tmp = config.getInitParameter("DefaultEncoding");
        if ((tmp != null) && (tmp.trim().length() > 0)) {
            defEncoding = tmp.trim();
        }

        System.out.println("Set default request encoding : "
                + defEncoding);

        tmp = config.getInitParameter("ChannelId");
        if ((tmp == null) || (tmp.trim().length() == 0)) {
            // A missing ChannelId is only printed, so chnId stays null and the lookup in service
            // receives null.
            System.err.println("Need read ChannelId parameter!");
        } else {
            chnId = tmp.trim();
        }

        System.out.println("Set Channel ID : " + chnId);

        ActionStreamMapping = config.getInitParameter("ActionStreamMapping");

        System.out.println("ActionStreamMapping : " + ActionStreamMapping);
      
        // The mapping parameter is a path relative to the web application root, resolved to a
        // file-system path for FileReader.
        String path = config.getServletContext().getRealPath(ActionStreamMapping);
        DelphiStreamChannel.loadStreamActionConf(path);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException {
        setEncoding(req);
        Framework.getChannelRepository().getChannel(chnId).process(req, resp);
    }

    private void setEncoding(HttpServletRequest req) {
        try {
            // The encoding must be set before the request parameters are read; a failure is only
            // printed, and processing continues with the container's encoding.
            req.setCharacterEncoding(defEncoding);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
