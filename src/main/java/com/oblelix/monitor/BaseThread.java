/*
 * Base class for threads that the monitor tracks. Subclasses supply the summary and description
 * text, and register or remove adds or drops the thread in the monitor's list, whose flushes
 * record its id, name, type and liveness.
 */
package com.oblelix.monitor;

public abstract class BaseThread extends Thread {
	protected Long uniqueId;
	protected String type;

	public BaseThread(){
		super();
	}
	
	public BaseThread(ThreadGroup tg, String name) {
		super(tg, name);
	}
	
	/**
	 * Null until the monitor's first flush assigns an id.
	 */
	public Long getUniqueID(){
		return this.uniqueId;
	}
	
	public void setUniqueId(Long id){
		this.uniqueId = id;
	}
	public abstract String getSummary();

	public String getType() {
		return this.type;
	}

	public void setType(String typeName) {
		this.type = typeName;
	}

	public abstract String getDesc();

	public void register() {
		ThreadMonitor.getInstance().register(this);
	}

	public void remove() {
		ThreadMonitor.getInstance().remove(this);
	}
}
