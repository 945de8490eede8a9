/*
 * A framework service that copies WorkerCount, ScanTaskInterval and StartService from its init
 * parameters into SchConstant. Only when StartService is "true" does it create the SchMng
 * singleton, whose constructor starts the manager and worker threads. addTaskPlan forwards manual
 * runs to that manager, and destroyService stops it and waits for it.
 */
package com.oblelix.schedule;

import com.oblelix.framework.Service;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.framework.exceptions.ServiceException;
import com.oblelix.framework.services.MessageService;
import com.oblelix.schedule.impl.SchMng;

import java.sql.Connection;
import java.util.Map;

public class ScheduleService implements Service {
    /** 单体模式，唯一实例 */
    private static ScheduleService ss = new ScheduleService();
    
    /** 计划任务管理进程 */
    private SchMng schMng             = null;

    /** 单体模式，不允许外部实例化 */
    private ScheduleService() {
    }
    
    public String getName() {
        return "ScheduleService";
    }

    public void initialize(Map params) throws FrameException {
        String tmp = (String) params.get("WorkerCount");
        if(tmp!=null && tmp.trim().length()>0) {
            // Integer.parseInt throws NumberFormatException on non-numeric text, and initialize
            // does not catch it.
            SchConstant.WORKER_COUNT = Integer.parseInt(tmp);
        }
        
        tmp = (String) params.get("ScanTaskInterval");
        if(tmp!=null && tmp.trim().length()>0) {
            // The value is in minutes and is converted to milliseconds, so "10" becomes 600000.
            SchConstant.MNG_QUERY_INTERVAL = 1000 * 60 * Long.parseLong(tmp);
        }
        
        tmp = (String) params.get("StartService");
        if(tmp!=null && "true".equalsIgnoreCase(tmp)) {
            SchConstant.START_SERVICE = true;
            // This must run after the two settings above, because SchMng's constructor reads
            // START_SERVICE and WORKER_COUNT when it starts the threads.
            schMng = SchMng.getInstance();
        }
    }
    
    public void addTaskPlan(Connection conn, Long planId) throws Exception {
        // schMng stays null when StartService was not "true", so manual runs then fail with
        // EC-SCH-0000.
        if(schMng==null) {
            throw new FrameException("EC-SCH-0000", MessageService.getInstance().getMessage("EC-SCH-0000"),null);
        }
        schMng.addTaskPlan(conn, planId);
    }

    public static ScheduleService getInstance() {
        return ss;
    }

    public void destroyService() throws ServiceException {
        try {
            if(schMng!=null) {
                schMng.stopThread();
                // stopThread has already set the stop flag and joined the workers; join here waits
                // until the manager's run loop sees the flag and returns.
                schMng.join();
            }
        } catch (Throwable e) {
            throw new ServiceException(MessageService.getInstance().getMessage("frm.msg.ServiceException.DestroyError", getName()), e);
        }
    }
}
