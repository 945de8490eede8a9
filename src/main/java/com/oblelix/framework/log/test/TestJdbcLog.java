/*
 * Timing test for the BIZLOG logger. initLog configures log4j from a classpath properties file,
 * and writeLog then passes 10,000 generated BizLogEvent objects as messages and prints the elapsed
 * milliseconds. initLog must run first, since log stays null until then.
 */
package com.oblelix.framework.log.test;

import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TestJdbcLog {
	
	private Random rand = new Random(System.currentTimeMillis());
	private Logger log = null;

	
	public void initLog(String clsFile) throws Exception {
		// getResourceAsStream returns null when the resource is absent, so props.load would then
		// throw and the exception propagates out of initLog.
		InputStream in = getClass().getClassLoader().getResourceAsStream(clsFile);
		Properties props = new Properties();
		props.load(in);
		in.close();
		PropertyConfigurator.configure(props);
		log = LogManager.getLogger("BIZLOG");
	}
	
	
	public BizLogEvent crtBizLogEvent() {
		BizLogEvent biz = new BizLogEvent();
		// nextInt(10000) gives operator ids from 0 to 9999.
		biz.setOperaterID(rand.nextInt(10000));
		biz.setOperaterName("ABC");
		biz.setFunction("fucntion");
		biz.setDesc("desc for opt");
		biz.setCreateTime(new Date());
		return biz;
	}
	
	public void writeLog() {
		long st = System.currentTimeMillis();
		
		for(int i=0;i<10000;i++)
			log.info(crtBizLogEvent());
		
		System.out.println("Time : " + (System.currentTimeMillis() - st));
	}
	
	
	public static void main(String[] args) throws Exception {
		TestJdbcLog tjl = new TestJdbcLog();
		tjl.initLog("example.properties");
		tjl.writeLog();
	}

}
