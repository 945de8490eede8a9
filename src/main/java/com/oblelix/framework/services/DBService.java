/*
 * Holds one shared instance that builds a Spring XML bean factory from the file named by the
 * ConfFile param, appended to FrameworkConstant.APP_CONTEXT_PATH, takes its "dataSource" bean, and
 * looks up transaction managers by bean name on each call. initialize must run first: until then
 * the factory and data source are null, and transaction calls fail with a DAOException. A
 * transaction opened with getTransaction goes back to closeTransaction under the same manager
 * name. A connection from getConnection goes back through closeConnection, so Spring can keep one
 * bound to the thread's transaction open. destroyService tears down the factory's singletons.
 */
package com.oblelix.framework.services;

import com.oblelix.framework.FrameworkConstant;
import com.oblelix.framework.Service;
import com.oblelix.framework.exceptions.ConfigException;
import com.oblelix.framework.exceptions.DAOException;
import com.oblelix.framework.exceptions.FrameException;

import java.sql.Connection;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Database service: the data source and the transaction managers come from the Spring beans file
 * named by the ConfFile param, relative to the web application root. Transactions are Spring
 * TransactionStatus objects, and connections are those bound to the thread's transaction.
 */
public class DBService implements Service {

    /**
     * Bean name of the transaction manager for transactions that the container does not manage.
     */
    public static String NonContainedTxnManager = "NonContainedTxnManager";

    /**
     * Used only by the connection methods; transaction errors are wrapped without being logged
     * here.
     */
    private static Logger log = LogManager.getLogger(DBService.class);

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static DBService ins = new DBService();

    /**
     * Null until initialize succeeds; getTxnManager reads it, and the resulting
     * NullPointerException is wrapped by the transaction methods.
     */
    private XmlBeanFactory beanFactory = null;

    private DataSource dataSource = null;

    private DBService() {
    }

    public static DBService getInstance() {
        return ins;
    }

    public String getName() {
        return FrameworkConstant.SERVICE_DB_SERVICE;
    }

    /**
     * A missing ConfFile concatenates as "null" into the path, so loading fails and surfaces as
     * the ConfigException.
     */
    public void initialize(Map params) throws FrameException {
        String fi = (String) params.get("ConfFile");
        try {
            beanFactory = new XmlBeanFactory(new FileSystemResource(FrameworkConstant.APP_CONTEXT_PATH + fi));
            // The bean must be named "dataSource" and be a DataSource; otherwise the lookup or the
            // cast throws, and that is wrapped as the ConfigException too.
            dataSource = (DataSource) beanFactory.getBean("dataSource");
        } catch (Exception e) {
            throw new ConfigException("MSG_FRM_CANNOT_CREATE_SERVICE", e);
        }
    }

    /**
     * Does nothing before a successful initialize.
     */
    public void destroyService() throws FrameException {
        if (beanFactory != null) {
            beanFactory.destroySingletons();
        }
    }

    public Object getTransaction() {
        return getTransaction("DbTxnManager");
    }

    public Object getTransaction(String txnManager) {
        return getTransaction(txnManager, -1);
    }

    /**
     * Only a positive timeout is applied, so the -1 passed by the shorter overload and 0 both keep
     * the manager's default. The definition's default propagation, REQUIRED, joins a transaction
     * already bound to the thread instead of opening a new one. The caller gets back a Spring
     * TransactionStatus typed as Object.
     */
    public Object getTransaction(String txnManager, int timeoutSeconds) {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        if (timeoutSeconds > 0) {
            def.setTimeout(timeoutSeconds);
        }
        try {
            return getTxnManager(txnManager).getTransaction(def);
        } catch (Exception e) {
            throw new DAOException("frm.msg.DAOException.GetTxnErr", e);
        }
    }

    public void closeTransaction(Object txn, boolean commit) {
        closeTransaction("DbTxnManager", txn, commit);
    }

    public void closeTransaction(String txnManager, Object txn, boolean commit) {
        // The cast sits outside the try, so passing an object that is not a TransactionStatus
        // throws ClassCastException unwrapped.
        TransactionStatus status = (TransactionStatus) txn;
        // A null or already finished status returns quietly, so closing the same transaction
        // twice, or after a failed open, is harmless.
        if (status == null || status.isCompleted()) {
            return;
        }
        try {
            if (commit) {
                getTxnManager(txnManager).commit(status);
            } else {
                getTxnManager(txnManager).rollback(status);
            }
        } catch (Exception e) {
            throw new DAOException("frm.msg.DAOException.CloseTxnErr", e);
        }
    }

    public Connection getConnection() {
        try {
            // DataSourceUtils returns the connection bound to the thread's Spring transaction when
            // there is one, and otherwise a new connection from the data source.
            return DataSourceUtils.getConnection(dataSource);
        } catch (Exception e) {
            log.error("get connection error", e);
            throw new DAOException("frm.msg.DAOException.GetConnErr", e);
        }
    }

    /**
     * Failures are only logged, never thrown, so this can be called in a finally block. Null or
     * already closed connections are skipped.
     */
    public void closeConnection(Connection conn) {
        try {
            if (conn != null && !conn.isClosed()) {
                // releaseConnection closes the connection only when no transaction holds it.
                DataSourceUtils.releaseConnection(conn, dataSource);
            }
        } catch (Exception e) {
            log.error("close connection error", e);
        }
    }

    /**
     * A missing bean or a bean of another type throws here; both callers wrap that in a
     * DAOException.
     */
    private PlatformTransactionManager getTxnManager(String name) {
        return (PlatformTransactionManager) beanFactory.getBean(name);
    }
}
