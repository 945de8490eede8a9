package com.oblelix.fileserver;

import com.oblelix.framework.exceptions.FrameException;

/**
 *  FileServerException类
 *  FileServer的异常
 * 
 */

public class FileServerException extends FrameException
{
    /**
     * @param errCode
     * @param errMsg
     * @param t
     */
    public FileServerException(String errCode, String errMsg, Throwable t) 
    {
        // Passes the code, message and cause to FrameException unchanged.
        super(errCode,errMsg,t);
    }
    
}
