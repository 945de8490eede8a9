/*
 * Builds a standalone test environment from a Spring XML file. Logging is set once when the class
 * loads. Each instance then opens a transaction, takes a database connection for getConnection to
 * return, and initializes MessageService so code that reads message templates can run.
 */
package com.oblelix.po;

import com.oblelix.framework.services.MessageService;

import java.sql.Connection;
import java.util.HashMap;

import javax.sql.DataSource;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;

/**
 * Sets up console logging, a Spring transaction and a database connection for
 * running code outside a web container. commit() and rollback() end the
 * transaction and exit the process.
 */
public class TestEnv {

	static{
		BasicConfigurator.configure();
		LogManager.getRootLogger().setLevel(Level.INFO);
		
		LogManager.getLogger("com.oblelix").setLevel(Level.DEBUG);
		
		
		PatternLayout layout = new PatternLayout("%d{MM-dd HH:mm:ss,SSS} %5p [%C{1}:%L] - %m%n");
		ConsoleAppender apd = new ConsoleAppender(layout,"System.out");
		
		// BasicConfigurator already added a console appender to the root; removing it first keeps
		// each line from printing twice, once through that appender and once through the patterned
		// one.
		LogManager.getRootLogger().removeAllAppenders();
		LogManager.getRootLogger().addAppender(apd);
		

		// Static initializers run in source order and the field declaration below has no
		// initializer, so this null stands until a constructor replaces it.
		springBeanFactory = null;
	}
	private Logger logger = LogManager.getLogger(TestEnv.class);
	
	private PlatformTransactionManager txnManager = null;
	private TransactionStatus txn = null;
	private Connection conn = null;
	
	private static XmlBeanFactory springBeanFactory;
	
	/**
	 * @param confFile Spring的XML配置文件的路径
	 */
	public  TestEnv(String confFile) {
		
	    Resource resource = new FileSystemResource(confFile);
	    // The field is static, so each new instance replaces the factory for the whole class.
	    springBeanFactory = new XmlBeanFactory(resource);
	    
	    txnManager =  (PlatformTransactionManager)springBeanFactory.getBean("DbTxnManager");
	    // A null definition asks for Spring's default transaction settings; beginning it before
	    // taking the connection lets DataSourceUtils return the connection bound to this
	    // transaction.
	    txn = txnManager.getTransaction(null);
	    
	    
	    DataSource ds = (DataSource)springBeanFactory.getBean("dataSource");
	    
	    
	    conn =  DataSourceUtils.getConnection(ds);
	    
   
	    HashMap infos = new HashMap();
	    infos.put("InfoFrame","InfoFrame");
	    try{
	    // A failure here is printed and ignored, so construction still succeeds.
	    MessageService.getInstance().initialize(infos);
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    logger.info("==============Enviroument initial success!========================");
	    
	}
	
	public synchronized Connection getConnection(){
		return conn;
		
	}
	
	
	public synchronized void commit(){
		// Clearing txn makes a repeated call skip the manager; the process exits with status 0
		// either way, while rollback exits with 1.
		if ( txn != null){
			txnManager.commit(txn);
			conn = null;
			txn   = null;
		    }
		logger.info("=====================commit transaction!=====================");
		System.exit(0);
	}
	
	public synchronized void rollback(){
		if ( txn != null){
			txnManager.rollback(txn);
			conn = null;
			txn   = null;
		    }
		logger.info("====================rollback transaction!=====================");
		System.exit(1);
	}
}
