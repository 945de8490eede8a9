/*
 * Keeps one lazily created instance whose check method opens a hardware lock handle through
 * WkJavaApi with the given firm and user codes. It returns true when a handle is obtained and
 * throws otherwise, releasing the handle in either case.
 */
package com.oblelix.eworkshop;

import com.oblelix.framework.FrameworkInitializer;
import com.wibu.WkJavaApi;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AuthenticationWibu
{
	private static Logger log = null; 
    private static AuthenticationWibu aw = null;
	
	//构造方法
	private AuthenticationWibu()
	{
		log = LogManager.getLogger(FrameworkInitializer.class);
		
	}
	
	//获取单例
	public static AuthenticationWibu getInstance()
	{
		if(aw == null)
		{
			aw = new AuthenticationWibu();
			
		}
		return aw;
	}
	
	
	public boolean check(long lfirmCode,long luserCode) throws Exception
	{
		
		long wb=0;
		
		try
		{
			// 打开加密锁
			wb = WkJavaApi.WkbOpen2(1,7,null,lfirmCode,luserCode,null);
	        if (0 == wb)
	        {
	        	WkJavaApi.WkbClose2(wb);
	        	log.info("用户名密码错误，不能连接到设备");
	        	throw new Exception("不能连接到设备");
	        }
		}catch(Exception e)
		{
			
			// Any failure inside the try, including the zero-handle case above, surfaces as this
			// same generic exception, so callers cannot tell the causes apart.
			throw new Exception("不能连接到设备");
	        
		}finally
		{
	        // 释放对加密锁资源的占用。
			WkJavaApi.WkbClose2(wb);
	        System.out.println("关闭WEIBU: " + WkJavaApi.WkbClose2(wb));
	        
		}
		
		return true;
		
	}
	
}
