/*
 * Daemon thread that restarts DEService once a day at a configured time. It polls the clock every
 * ten seconds; when hour and minute match, it destroys the service, waits two minutes and
 * initializes it again with the same parameters.
 */
package com.oblelix.de2;

import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 消息监控线程
 *  
 */
public class DEMonitor extends Thread  {
  
   private static Logger logger = LogManager.getLogger(DEMonitor.class);   
   /**
    * Set by the constructor; DEService.initialize checks it and starts no second monitor while it
    * is true.
    */
   protected static boolean isRunning = false;
   private int[] t = new int[2]; 
   private Map params = null;
   
   /**
    * 构造函数
    * @param time 执行时间，精度为分，24小时格式,格式为：'07:30'
    * @throws Exception 错误的时间配置
    */
	public DEMonitor(String time,Map params)throws Exception {
		super("DEMonitor");
		this.setDaemon(true);
		isRunning = true;
		this.params = params;
		// "07:30" gives t = {7, 30}; a value without ':' or with non-numeric parts throws, which
		// DEService.initialize wraps in a FrameException.
		String[] tmp = time.split(":");
		t[0] = Integer.parseInt(tmp[0]);
		t[1] = Integer.parseInt(tmp[1]);		
		
		logger.info(" restart de at : " + time);
	}   
    
    
	/**
	 * 启动线程
	 */
	public void run() {
		long count = 0;
		while(true) {
			
			Calendar cal = Calendar.getInstance();
			if (cal.get(Calendar.HOUR_OF_DAY) == t[0] &&
				cal.get(Calendar.MINUTE) == t[1]) {
				restart();
			}else{
				// With ten-second sleeps, every thirtieth pass logs, about once every five
				// minutes.
				if (count++ % 30 == 0) {
					//提示正在运行
				   logger.info("DEMonitor is running!");
				}
				try {
					sleep(1000 * 10);
				}catch(Exception e) {
				}
			}	
		}
	}
	
	/**
	 * 重启DE
	 *
	 */
	private void restart() {
		// The two-minute waits carry the clock past the matching minute, so run does not restart
		// twice within it.
		try {
			logger.info("-----------Destroy  DE----------------");
			DEService.getInstance().destroyService();
			//在这里停2分钟
			sleep(1000 * 60 * 2);			
			
			logger.info("-----------Restart  DE----------------");
			DEService.getInstance().initialize(params);
		}catch(Throwable e) {
			logger.error(e.getMessage(),e);
			//出错时也停2分钟, 以免在同一分钟内反复重启
			try {
				sleep(1000 * 60 * 2);
			}catch(InterruptedException ie) {
			}
		}
					
	}
}
