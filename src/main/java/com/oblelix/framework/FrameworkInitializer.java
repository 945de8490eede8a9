/*
 * Servlet that starts the framework when the container calls init. It sets up log4j, logs the
 * version resource, loads the message resource, creates the cache singleton, resolves the
 * configFile init parameter to a real path, records the application path, and then calls
 * Framework.initialize. If the authenCheck parameter is "true", it also prepares a static
 * AuthenticationBean. A failure while resolving the path or initializing the framework aborts init
 * with a ServletException. destroy stops each registered service, then the cache, and shuts down
 * log4j last.
 */
package com.oblelix.framework;

import com.oblelix.eworkshop.AuthenticationBean;
import com.oblelix.framework.services.MessageService;
import com.oblelix.framework.util.DmsCache;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * FrameworkInitializer define the DMS Application framework entry, it used to
 * initialize the configuration and all of services defined in configuration
 * file. Log4j is used for basic log function.
 */

public class FrameworkInitializer extends HttpServlet {

    private static MessageService msgService = null;

    private static Logger log = null;

    /**
     * Stays null unless the authenCheck init parameter is "true"; because it is static, every
     * caller of getCheckBean sees the same instance.
     */
    private static AuthenticationBean checkBean;

    /**
     * initialize method
     * 
     * @param config
     *            ServletConfig
     * @throws javax.servlet.ServletException
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        log = LogManager.getLogger(FrameworkInitializer.class);
        msgService = MessageService.getInstance();

        // Logging is configured before the version is printed, so the version text goes to the
        // configured appenders.
        logInit(config); // init log system

        printFrameVersion(); // print framework version

        // Must come before getMessage is used below, so the message keys resolve.
        msgService.loadResource(null, "InfoFrame");
        DmsCache.getInstance();

        String configFile = null;

        // read config resource file
        try {
            configFile = config.getInitParameter("configFile");

            // A missing parameter is only logged. If getRealPath then returns null, toUpperCase
            // throws and the catch turns that into a ServletException.
            if (configFile == null || configFile.trim().length() == 0) {
                log.error(msgService.getMessage("MSG_FRM_MISSING_INIT_PARAM",
                        "configFile"));
            }
            configFile = config.getServletContext().getRealPath(configFile);

            // The upper-cased copy lets "web-inf" match in any case, and the index is applied to
            // the original string: "/srv/app/WEB-INF/conf/frm.xml" gives "/srv/app/". Without
            // WEB-INF the index is -1, substring throws, and init fails with a ServletException.
            String tmp = configFile.toUpperCase();
            int idx = tmp.lastIndexOf("WEB-INF");
            String path = configFile.substring(0, idx);
            FrameworkConstant.APP_CONTEXT_PATH = path;
            System.out.println("ServletContextPath: "+FrameworkConstant.APP_CONTEXT_PATH);

        } catch (Exception e) {
            log.error("Read config file error!", e);
            throw new ServletException(e);
        }

        // initialize framework
        try {
            Framework.initialize(configFile);
        } catch (Exception e) {
            log.error("Framework initialize failed!", e);
            // Only the localized message goes into the ServletException; the full stack trace
            // survives only in the log entry above.
            throw new ServletException(e.getLocalizedMessage());
        }

        // optional authentication check
        String checkStr = config.getInitParameter("authenCheck");
        System.out.println("enbale="+checkStr);
        // equalsIgnoreCase on the literal is false for a null parameter, so an absent authenCheck
        // turns the check off.
        if ("true".equalsIgnoreCase(checkStr)) {
            checkBean = new AuthenticationBean();
            checkBean.setCheck(true);
            checkBean.setFirmCode(config.getInitParameter("firmCode"));
            checkBean.setUserCode(config.getInitParameter("userCode"));
            
            log.info("产品版本程序启动成功2！");
        }

    }

    /**
     * destroy method, this method will be executed by servlet container
     */
    @Override
    public void destroy() {
        super.destroy();

        log.info("Framework开始停止所有服务,请等待...");
        // Each service is stopped in its own try, so one failure does not skip the rest. The order
        // is the HashMap's iteration order, not the order in the configuration.
        Service[] services = Framework.getServiceRepository().getServices();
        for (int i = 0; i < services.length; i++) {
            try {
                log.info("正在停止服务 [" + services[i].getName() + "] ...");
                services[i].destroyService();
                log.info("服务 [" + services[i].getName() + "] 已经停止.");
            } catch (Throwable t) {
                log.error("停止服务 : [" + services[i].getName() + "] 错误!", t);
            }
        }
        log.info("Framework所有服务已停止!");
        DmsCache.getInstance().shutdown();
        // Runs last so the stop messages above still reach the appenders.
        LogManager.shutdown();
    }

    /**
     * Tries three sources in turn. If a log4j.properties is on the classpath, the stream is only
     * closed and log4j's own default initialization is left to use it. Otherwise the file named by
     * the log4j.properties init parameter is loaded through PropertyConfigurator. If both fail, a
     * console set-up is built here.
     */
    private void logInit(ServletConfig config) {

        // read the log4j config file in classpath
        try {
            InputStream in = FrameworkInitializer.this.getClass()
                    .getResourceAsStream("/log4j.properties");
            if (in != null) {
                in.close();
                System.out
                        .println("log4j use default config file from classpath!");
                return; // initialize success
            }
        } catch (Exception e) {
            System.out.println("INFO: locate log4j.properties error");
            e.printStackTrace();
        }

        // read the log4j config file in init parameter
        String confFile = config.getInitParameter("log4j.properties");

        if (confFile != null && confFile.trim().length() > 0) {
            try {
                System.out.println("INFO : Load log4j config " + confFile);
                confFile = config.getServletContext().getRealPath(confFile);
                Properties pros = new Properties();
                try (InputStream fin = new FileInputStream(confFile)) {
                    pros.load(fin);
                }
                PropertyConfigurator.configure(pros);
                return;
            } catch (Exception e) {
                System.err.println("ERROR : read log4j config file failed!");
                e.printStackTrace();
            }
        }

        // use default config
        System.err
                .println("WARN : read log4j config file error, use default configuration!");
        // Prints month-day and time with milliseconds, the level padded to five characters, the
        // simple class name and line number, then the message.
        PatternLayout layout = new PatternLayout(
                "%d{MM-dd HH:mm:ss,SSS} %5p [%C{1}:%L] - %m%n");
        ConsoleAppender apd = new ConsoleAppender(layout, "System.out");
        // BasicConfigurator adds its own console appender to the root logger; removing all
        // appenders afterwards leaves only the patterned one, so lines are not printed twice.
        BasicConfigurator.configure();

        LogManager.getRootLogger().removeAllAppenders();
        LogManager.getRootLogger().addAppender(apd);
    }

    private void printFrameVersion() {
        // Reads the whole resource in 1024-byte chunks and logs it as text in the platform's
        // default charset. A missing resource gives a null stream, and the resulting exception is
        // only logged, so init continues.
        try {
            InputStream in = FrameworkInitializer.class
                    .getResourceAsStream(
                            "/com/oblelix/framework/version.properties");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] tmp = new byte[1024];
            int len = 0;
            while (true) {
                len = in.read(tmp);
                if (len < 0) {
                    break;
                }
                baos.write(tmp, 0, len);
            }
            in.close();
            log.info(new String(baos.toByteArray()));
        } catch (Exception e) {
            log.error("读取版本错误", e);
        }
    }

    /**
     * @return the checkBean
     */
    public static AuthenticationBean getCheckBean() {
        return checkBean;
    }

    /**
     * @param checkBean the checkBean to set
     */
    public static void setCheckBean(AuthenticationBean checkBean) {
        FrameworkInitializer.checkBean = checkBean;
    }

}
