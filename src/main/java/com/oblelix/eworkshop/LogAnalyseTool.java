/*
 * Reads a log file incrementally, keeping the last non-blank line read under the key LAST_LINE in
 * a properties file. checkExist finds where that saved text sits in the log. getLogBlock then
 * scans the lines after it and collects each block running from an error marker line through a
 * transaction-end marker line. It saves the newest line back as the next starting point and
 * returns the collected text, or null on an IO error.
 */
package com.oblelix.eworkshop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 日志分析工具
 *
 */
public class LogAnalyseTool {

	/**
	 * 根据配置文件中的记录读取日志文件内容
	 * @param logPath 日志文件地址
	 * @param outFileUrl 配置信息地址
	 * @return String 返回日志中的异常内容，发生IO异常时返回 null
	 */
	public static String getLogBlock(String logPath ,String outFileUrl){
	    try{
	    	// Opening and at once closing a reader makes a missing log file throw
	    	// FileNotFoundException here, before the properties file is read or rewritten.
	    	File file=new File(logPath);
		    FileReader fr=new FileReader(file);
		    fr.close();
	    	//读取记录点
	    	FileInputStream fisProperties = new FileInputStream(outFileUrl);
	    	Properties properties = new Properties();
	    	properties.load(fisProperties);
	    	fisProperties.close();
	    	String lastLineOld = properties.getProperty("LAST_LINE");
	    	//读取日志文件
	    	InputStreamReader read = new InputStreamReader(new FileInputStream(file),"UTF-8");					   
	        BufferedReader br = new BufferedReader(read);
	    	
	        String currentLineStr  = null;
	        //  获取异常内容
	        StringBuffer errorLog = new StringBuffer();
	        boolean error = false;
	        //lastLine 最后读取的行内容为本次读取的记录点
	        String lastLine = "";
	        //查看上次的结束行是否存在
	        int lineNumOld = checkExist(lastLineOld,file);
	        if (lineNumOld != 0){
		        int i = 0;
		        while ((currentLineStr = br.readLine()) != null) {
		        	i++;
		        	if(i > lineNumOld){
			        	// The result must be greater than zero, so the marker has to follow at
			        	// least one character on the line; a line that begins with the marker does
			        	// not start a block.
			        	int begin = currentLineStr.indexOf("[http-8080-1] ERROR [");
			        	//获取error
			        	if(begin > 0){
			        		error = true;
			        	}
			        	//已经读到error
			        	if(error){
			        		errorLog.append(currentLineStr+"\n");
			        		//看读取的行是否是结束行
			        		int end = currentLineStr.indexOf("End of excute actionstep : [com.oblelix.framework.actions.EndTransactionAction]");
			        		if(end > 0){
			        			//结束本次异常读取
			        			error = false;
			        		}
			        	}
			        	//排除空行，空行做记录点没有任何意义
			        	if(currentLineStr.trim().length() > 0){
			        		lastLine = currentLineStr;
			        	}
		        	}
		        	
		        }
	        }else{
	        	//没有可读的记录点 从第一条日志开始读取
	        	while ((currentLineStr = br.readLine()) != null) {
		        	int begin = currentLineStr.indexOf("[http-8080-1] ERROR [");
		        	//获取error
		        	if(begin > 0){
		        		error = true;
		        	}
		        	//已经读到error
		        	if(error){
		        		errorLog.append(currentLineStr+"\n");
		        		//看读取的行是否是结束行
		        		int end = currentLineStr.indexOf("End of excute actionstep : [com.oblelix.framework.actions.EndTransactionAction]");
		        		if(end > 0){
		        			//结束本次异常读取
		        			error = false;
		        		}
		        	}
		        	//排除空行，空行做记录点没有任何意义
		        	if(currentLineStr != null && currentLineStr.trim().length() > 0){
		        		//最后记录行
		        		lastLine = currentLineStr;
		        	}
		        }
	        }
	        read.close();
	        br.close();
	        //处理记录文件
	        FileOutputStream fos = new FileOutputStream(outFileUrl);
	        //没有读到新行时记录点不变
	        if(lastLine.length() > 0){
	        	properties.setProperty("LAST_LINE", lastLine);
	        }
	        // Rewrites the whole properties file, keeping any other keys loaded earlier.
	        properties.store(fos,"RECORD_DATE");
	        fos.flush();
	        fos.close();
	        return errorLog.toString();
		   }catch(FileNotFoundException e){
		   	e.printStackTrace();
		   }catch(IOException e){
		    e.printStackTrace();
		   }
		   return null;
	}
	
	/**
	 * 判断是否有可读的记录点
	 * @param text 上次记录的结束行内容
	 * @param file 日志文件
	 * @return 记录点所在行号，不存在时返回 0
	 * @throws IOException
	 */
	private static int checkExist(String text,File file) throws IOException{
		// A null or blank saved text gives 0, meaning scan from the top.
		if(text != null && text.trim().length() >= 1){
	    	InputStreamReader read = new InputStreamReader(new FileInputStream(file),"UTF-8");
	        BufferedReader br = new BufferedReader(read);
			 int lineNum = 0;
		     String currentLineStr  = null;
			 while((currentLineStr = br.readLine()) != null){
				 lineNum++;
				 // Matching is by substring, so the first line that contains the saved text wins;
				 // the returned number is 1-based.
				 int begin = currentLineStr.indexOf(text);
				 if(begin >= 0){
					 return lineNum;
				 }
			}
		}
		return 0;
	}
}
