package com.oblelix.de2;

import com.oblelix.framework.exceptions.FrameException;

/**
 * OA2.0 高级数据交换异常
 * 该异常支持错误堆栈记录
 * 
 *  
 */
public class DEException extends FrameException {

	/**
	 * 构造函数
	 * @param msgKey 消息关键词
	 * @param cause 异常
	 */
	public DEException(String msgKey, Throwable cause) {
		// The error code always comes from the fixed key frm.ecd.DEException; msgKey supplies only
		// the message text.
		super(msgService.getMessage("frm.ecd.DEException"),msgService.getMessage(msgKey),cause);
	}	
	
	/**
	 * 构造函数
	 * @param msgKey 消息关键词
	 * @param cause 异常
	 * @param vals 消息参数
	 */
	public DEException(String msgKey, Throwable cause, Object ... vals) {
		super(msgService.getMessage("frm.ecd.DEException"),msgService.getMessage(msgKey, vals),cause);
	}		
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
 		// The cause's message is appended, so each nested cause adds one "->" segment. A null
 		// cause message shows up as "null".
 		if (this.getCause() != null)
 			return super.getMessage() + "->" + this.getCause().getMessage();
 		else 
 			return super.getMessage();
	}
}
