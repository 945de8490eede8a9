/*
 * Holds the scheduler's shared settings and key strings. START_SERVICE, MNG_QUERY_INTERVAL and
 * WORKER_COUNT are not final: ScheduleService.initialize overwrites them, SchMng reads them when
 * it is built, and its scan loop reads the interval.
 */
package com.oblelix.schedule;

/**
 * The default scan interval, 1000 * 60 * 5, is 300000 ms; a configured value is given in minutes
 * and multiplied by 60000.
 */
public class SchConstant {
    /** 日志对象 */
    public static final Class LOG_SCH             = ScheduleService.class;
    
    /** 是否启动计划任务服务 */
    public static boolean START_SERVICE           = false;
    
    /** 计划任务管理进程扫描数据库计划任务表的间隔时间,5分钟,可以外部配置 */
    public static long    MNG_QUERY_INTERVAL      = 1000 * 60 * 5;
    
    /** 计划任务执行进程数量,可以外部配置 */
    public static int     WORKER_COUNT            = 2;
    
    /** 计划任务进程名 */
    public static final String WORKER_PREFIX      = "SWK";
    
    /** 缺省事务 */
    public static final int DEF_TRASACTION_LIVE   = 600;
    
    /** 任务类型，SYS系统任务，CMP业务组件任务，USR用户自行开发的任务 */
    public static final String TASK_TYPE_SYS      = "SYS";
    public static final String TASK_TYPE_CMP      = "CMP";
    public static final String TASK_TYPE_USR      = "USR";
    
    /** 任务重复类型 */
    public static final String REPEAT_TYPE_NONE   = "NONE";
    /**
     * Each plan row carries a repeat type, which SchMng passes to SchUtil.canBeExecute together
     * with the plan's execute time and last run to decide whether it is due.
     */
    public static final String REPEAT_TYPE_MINUTE = "MINUTE";
    public static final String REPEAT_TYPE_HOUR   = "HOUR";
    public static final String REPEAT_TYPE_DAY    = "DAY";
    public static final String REPEAT_TYPE_WEEK   = "WEEK";
    public static final String REPEAT_TYPE_MONTH  = "MONTH";
    public static final String REPEAT_TYPE_YEAR   = "YEAR";
    
    /**
     * SchMng stores MANUAL in SchParams.invokeType for plans queued through addTaskPlan, and
     * SYSTEM for plans its periodic scan finds due.
     */
    public static final String EXEC_TYPE_MANUAL   = "MANUAL";
    public static final String EXEC_TYPE_SYSTEM   = "SYSTEM";
    
    /** 任务执行信息变量，返回执行结果 */
    public static final String SCH_EXEC_MSG       = "SCH_EXEC_MSG";

    /** 任务执行周期变量 */
    public static final String SCH_EXEC_DURATION  = "SCH_EXEC_DURATION";
    
    /** 任务执行类型（MANUAL：手工执行，SYSTEM：系统调度执行） */
    public static final String SCH_INVOKE_TYPE    = "SCH_INVOKE_TYPE";
    
    /** 任务所有者的ID */
    public static final String SCH_TASK_OWNER     = "SCH_TASK_OWNER";
}
