/*
 * Test log event whose five positional parameters are set through setters and returned by
 * getParams as the live array, in slot order: operator id, create time, function, operator name,
 * description.
 */
package com.oblelix.framework.log.test;

import com.oblelix.framework.log.JdbcLogEvent;

import java.sql.Timestamp;
import java.util.Date;

public class BizLogEvent extends JdbcLogEvent {
	/**
	 * Slots left unset stay null, and toString prints them as 'null'; for example, only
	 * setOperaterID(12) gives "BizLog : '12' 'null' 'null' 'null' 'null'".
	 */
	private Object[] params = new Object[5];
	
	/* （非 Javadoc）
	 * @see com.oblelix.framework.log.JdbcLogEvent#isValid()
	 */
	public boolean isValid() {
		return true;
	}

	public Object[] getParams() {
		return params;
	}
	
	
	
	public void setOperaterID(long id) {
		params[0] = new Long(id);
	}
	
	public void setCreateTime(Date dt) {
		params[1] = new Timestamp(dt.getTime());
	}
	
	public void setFunction(String func) {
		params[2] = func;
	}
	
	public void setOperaterName(String name) {
		params[3] = name;
	}
	
	public void setDesc(String desc) {
		params[4] = desc;
	}
	
	
	/* （非 Javadoc）
	 * @see com.oblelix.framework.log.JdbcLogEvent#toString()
	 */
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("BizLog :");
		for(int i=0;i<params.length;i++) {
			sbuf.append(" '").append(params[i]).append("'");
		}
		return sbuf.toString();
	}

}
