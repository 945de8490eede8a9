/*
 * Exception for a failure to present a page, keeping the method and content that were being
 * presented; both constructors get the error code and message through msgService, filling method
 * and content into the message.
 */
package com.oblelix.framework.channels.http;

import com.oblelix.framework.exceptions.FrameException;

public class DMSPresentJSPException extends FrameException{
	String method = null;
	String content = null;
	
    public DMSPresentJSPException( String method,String content,boolean b){
    	super(msgService.getMessage(HttpChannelConstant.EC_HTTP_PRESENT_ERROR),
    	      msgService.getMessage(HttpChannelConstant.MSG_HTTP_PRESENT_ERROR,new Object[]{method,content}),
    	      null
        );
    	this.method = method;
    	this.content = content;
    }
    
    /**
     * Same code and message as the constructor above, but keeps rootException as the cause.
     */
    public DMSPresentJSPException( String method,String content,Throwable rootException){
    	super(msgService.getMessage(HttpChannelConstant.EC_HTTP_PRESENT_ERROR),
    	      msgService.getMessage(HttpChannelConstant.MSG_HTTP_PRESENT_ERROR,new Object[]{method,content}),
    	      rootException
        );
    	this.method = method;
    	this.content = content;
    }

}
