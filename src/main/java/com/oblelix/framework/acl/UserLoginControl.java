/*
 * Base class for login control implementations, holding static configuration and one lazily built
 * instance. createInstance loads the class named by defImpl through reflection and calls init.
 * Unless defImpl is the no-control class, init starts a Timer whose KickOutWorker calls the
 * subclass's fresh method periodically. The setters must run before the first createInstance,
 * since later calls return the existing instance.
 */
package com.oblelix.framework.acl;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * <p>
 * Title: 用户登录会话管理
 * </p>
 * <p>
 * Description:两种工作状态 ,KICK_FIRST：新登录的用户将踢掉已经登录的用户 ，KICK_LAST：新登录的用户被拒绝
 * </p>
 * 
 */
public abstract class UserLoginControl {
    protected static Logger log = LogManager.getLogger(UserLoginControl.class);
    private static UserLoginControl insObj = null;
    private static String defImpl = Constant.ULC_NONE;
    private static String defPolicy = Constant.ULC_POLICY_KICKOUT_FIRST;
    private static Map params = new HashMap(1);
    private Timer timer=null;
    private TimerTask task=null;
     

    public static synchronized UserLoginControl createInstance() {
        if (insObj == null) {
            try {
                // The named class needs a public no-argument constructor. If loading or
                // construction fails, the error is logged and null is returned, so the next call
                // tries again; if init throws, the instance is kept.
                insObj = (UserLoginControl) Class.forName(defImpl)
                        .newInstance();
                insObj.init();
                log.info("UserLoginControl implement by : " + defImpl);
                log.info("UserLogInControl policy : " + defPolicy);
            } catch (Throwable t) {
                log.error("UserLoginControl initialize error!", t);
            }
        }
        return insObj;
    }
    
    public boolean isIgnoreAction(String actId){
    	if ( params !=null && params.containsKey(Constant.ULC_IGNORE) ){
    		// This is a substring test on the whole ignoreAction string: with "login,logout", the
    		// actId "log" also counts as ignored. The value must be a String.
    		if ( ((String)params.get(Constant.ULC_IGNORE)).indexOf(actId)>=0)
    			return true;
    		else
    			return false;
    	}else{
    		return false;
    	}
    }

    public static String getDefImpl() {
        return defImpl;
    }

    public static void setDefImpl(String defImpl) {
        UserLoginControl.defImpl = defImpl;
    }

    public static String getDefPolicy() {
        return defPolicy;
    }

    public static void setDefPolicy(String defPolicy) {
        UserLoginControl.defPolicy = defPolicy;
    }

    public static Map getParams() {
        return params;
    }

    public static void setParams(Map params) {
        UserLoginControl.params = params;
    }
    
    public void init(){
    	   synchronized(this){
    	       if ( timer == null && !Constant.ULC_NONE.equals(defImpl) ) {
    	    	   timer=new Timer();
    	    	   task=new KickOutWorker(this);
    	    	   // The first run comes after 2*60*1000 = 120000 ms, then one every
    	    	   // ULC_SESSION_TIMEOUT minutes; the default of 30 gives 30*60*1000 = 1800000 ms.
    	    	   timer.schedule(task, 2*60*1000, Constant.ULC_SESSION_TIMEOUT*60*1000);
    	       }
    	   }	
    }
    
    public void destroy(){
    	   synchronized(this){
    	   	    // The timer field and insObj are kept, so a later init does not schedule again and
    	   	    // createInstance returns this stopped instance.
    	   	    if ( timer !=null ){
    	   	    	timer.cancel();
    	   	    }	
    	   }	    	
    }

    public abstract boolean check(String usrId, String sessionId, String actId);

    public abstract boolean add(String usrId, String sessionId, String actId);

    public abstract void remove(String usrId, String sessionId, String actId);
    
    public abstract void fresh();
    
    class KickOutWorker extends TimerTask{
    	
    	private UserLoginControl ulc=null;
    	
    	public KickOutWorker(UserLoginControl ulc){
    		this.ulc=ulc;
    	}
 
    	public void run(){
    		ulc.fresh();
    	}
    	
    }
}
