package com.oblelix.framework;

import com.oblelix.framework.exceptions.FrameException;

import java.util.Map;

/**
 * Description:: Super Interface for all services.
 */

public interface Service {

    /**
     * Used for log messages during shutdown.
     */
    String getName();

    /**
     * Called once at startup with the Param map parsed from the Service element.
     */
    void initialize(Map params) throws FrameException;

    /**
     * Called at servlet destroy. Exceptions are logged and do not stop other services.
     */
    void destroyService() throws FrameException;

}
