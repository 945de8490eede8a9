/*
 * Keeps a per-thread map of named values and uses it to give each thread one database connection.
 * A connection or transaction already stored on the thread, or in its action context, is reused
 * before DBService is asked for a new one. clean empties only the current thread's map.
 */
package com.oblelix.framework.util;

import com.oblelix.framework.datacontext.ActionContext;
import com.oblelix.framework.services.DBService;

import java.sql.Connection;
import java.util.HashMap;

public class ThreadLocalContext
{
	public static final String ACT_CTX = "ACT_CTX" ;
	public static final String TXN = "TXN" ;
	public static final String DEF_CONN = "DEF_CONN" ;
	private static ThreadLocal localVar = new ThreadLocal()
	{
		protected synchronized Object initialValue()
		{
			// Each thread gets its own small HashMap on first access, so set and get need no
			// cross-thread locking.
			return new HashMap(5, 1.0f) ;
		}
	} ;

	public static void set(Object key, Object val)
	{
		((HashMap) localVar.get()).put(key, val) ;
	}

	public static Object get(Object key)
	{
		return ((HashMap) localVar.get()).get(key) ;
	}

	public static void clean()
	{
		((HashMap) localVar.get()).clear() ;
	}

	public static Connection getConnection()
	{
		ActionContext ctx = (ActionContext) get(ACT_CTX) ;
		Object ut = get(TXN) ;
		if (ctx != null && ut == null) ut = ctx.getObjValue("transaction") ;
		Connection conn = (Connection) get(DEF_CONN) ;
		if (ctx != null && conn == null)
		{
			conn = (Connection) ctx.getObjValue("connection") ;
		}

		// A transaction is begun only when none exists yet, and each new object is saved on the
		// thread and in the context so later calls on this thread return the same connection.
		if (conn == null)
		{
			if (ut == null)
			{
				ut = DBService.getInstance().getTransaction() ;
				set(TXN, ut) ;
				if (ctx != null) ctx.setObjValue("transaction", ut) ;
			}
			conn = DBService.getInstance().getConnection() ;
			set(DEF_CONN, conn) ;
			if (ctx != null) ctx.setObjValue("connection", conn) ;

			return conn ;
		}

		return conn ;
	}
}
