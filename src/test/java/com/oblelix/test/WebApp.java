package com.oblelix.test;

import com.oblelix.framework.ActionExecutor;
import com.oblelix.framework.Framework;
import com.oblelix.framework.conf.ActionInfo;
import com.oblelix.framework.conf.ConfigParser;
import com.oblelix.framework.conf.DataContextInfo;
import com.oblelix.framework.datacontext.ActionContext;
import com.oblelix.framework.datacontext.DMSDataContext;
import com.oblelix.framework.datacontext.DataContextImpl;
import com.oblelix.framework.datacontext.DataElementType;
import com.oblelix.framework.services.DBService;
import com.oblelix.framework.util.XMLUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;

/**
 * Starts src/main/webapp once per test run in an embedded Jetty on a free loopback port, and runs
 * actions with contexts built as a channel builds them.
 */
public class WebApp {

    /** The project folder: the tests run in target/test-run. */
    public static final String BASE = System.getProperty("basedir", ".");

    /**
     * Set once by start() and never stopped, so one server serves every test in this JVM.
     */
    private static Server server;

    /**
     * Starts the server on the first call only and returns its base URL, which ends in
     * /InfoSmsGateway/. It is synchronized so tests calling it at the same time start a single
     * server.
     */
    public static synchronized String start() throws Exception {
        if (server == null) {
            int port;
            // Port 0 makes the system pick a free loopback port. The socket is closed again so
            // that Jetty can bind the same port below.
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = s.getLocalPort();
            }
            // the example InfoX node is this web app: point it at the port the tests serve on
            XmlBeanFactory db = new XmlBeanFactory(new FileSystemResource(BASE + "/src/main/webapp/WEB-INF/db-beans.xml"));
            // The update has no WHERE clause, so every row of IX_NODE_INFO gets the port. It runs
            // before the server starts.
            try (Connection c = ((DataSource) db.getBean("dataSource")).getConnection();
                    PreparedStatement ps = c.prepareStatement("UPDATE IX_NODE_INFO SET PORT=?")) {
                ps.setInt(1, port);
                ps.executeUpdate();
            }
            // Destroys the factory's singletons, the data source among them, once the port is
            // written.
            db.destroySingletons();

            server = new Server();
            ServerConnector conn = new ServerConnector(server);
            conn.setHost("127.0.0.1");
            conn.setPort(port);
            server.addConnector(conn);
            WebAppContext ctx = new WebAppContext(BASE + "/src/main/webapp", "/InfoSmsGateway");
            // Classes come from the test classpath first. The web app and the tests then share
            // those classes and their static state, such as Framework's repositories.
            ctx.setParentLoaderPriority(true);
            // A web app that fails to start makes server.start() throw, so the test fails there
            // instead of later requests failing.
            ctx.setThrowUnavailableOnStartupException(true);
            // JSP pages, as the container of `mvn jetty:run` serves them
            ctx.setAttribute("org.eclipse.jetty.containerInitializers",
                    Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
            // Jasper looks up an InstanceManager in the context to create JSP and tag handler
            // instances.
            ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
            // Runs the initializers set above, Jasper among them, when the context starts.
            ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
            server.setHandler(ctx);
            server.start();
            // the test steps' actions join those that conf.xml declares
            Framework.getActionRepository().addActionDefs(ConfigParser.parseActionDefFile(
                    XMLUtil.getDocRootFromXmlFile(BASE + "/src/test/resources/test-actions.xml")));
        }
        // The port is read back from the connector, so every later call returns the same URL
        // without binding again.
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                + "/InfoSmsGateway/";
    }

    /** A unit of work on a connection. */
    public interface Work<T> {
        T run(Connection conn) throws Exception;
    }

    /** Runs the work in a committed transaction of its own, as a step inside a transaction does. */
    public static <T> T db(Work<T> work) throws Exception {
        // closeTransaction runs with true in the finally, so the transaction is closed even when
        // the work throws.
        Object txn = DBService.getInstance().getTransaction();
        try {
            return work.run(DBService.getInstance().getConnection());
        } finally {
            DBService.getInstance().closeTransaction(txn, true);
        }
    }

    /** Whether TMP_ULC holds a committed row for the user. */
    public static boolean rowExists(String userId) throws Exception {
        Connection conn = DBService.getInstance().getConnection();
        try (PreparedStatement ps = conn.prepareStatement("select count(*) from TMP_ULC where user_id=?")) {
            ps.setString(1, userId);
            // The ResultSet closes when the statement does.
            ResultSet rs = ps.executeQuery();
            // count(*) always yields one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1) > 0;
        } finally {
            // The connection is given back even when the query fails.
            DBService.getInstance().closeConnection(conn);
        }
    }

    /** Polls until c gives a non-null value, up to the given seconds. */
    public static <T> T await(int seconds, Callable<T> c) throws Exception {
        // Polls every 100 ms, seconds * 10 times. For example, await(5, c) calls c up to 50 times,
        // over about 5 s plus the time the calls take. With seconds at 0 or less, it throws
        // without calling c.
        for (int i = 0; i < seconds * 10; i++) {
            T t = c.call();
            if (t != null) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** Runs an action as a channel does, with the given values in its action context. */
    public static ActionContext run(String actionId, Map<String, Object> values) throws Exception {
        // start() first, so the test actions are registered before the lookup below.
        start();
        ActionInfo def = Framework.getActionRepository().getActionDef(actionId);
        DMSDataContext dms = new DMSDataContext();
        dms.setSystemDataContext(Framework.getSystemDataContext());
        // A bare DataContextInfo, so the channel scope gets no definition from conf.xml.
        dms.setChannelDataContext(new DataContextImpl(new DataContextInfo()));
        // the session scope that conf.xml gives each channel: user and session_id
        dms.setSessionDataContext(new DataContextImpl(
                Framework.getChannelRepository().getChannel("XmlChannel").getChannelDef().getSessionContextDef()));
        dms.setActionDataContext(new DataContextImpl(def.getActionContextDef()));
        ActionContext atx = new ActionContext();
        atx.setDmsDataContext(dms);
        atx.setStringValue("action", actionId);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // Each value's type comes from its Java class. These run after "action" is set, so an
            // entry named action replaces it.
            atx.setValue(e.getKey(), DataElementType.getObjType(e.getValue()), e.getValue());
        }
        ActionExecutor.executeAction(null, atx);
        // Returned so callers can read the values the action left in its context.
        return atx;
    }
}
