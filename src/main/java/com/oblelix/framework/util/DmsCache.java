/*
 * Lazily created singleton over an Ehcache CacheManager configured from /DmsCache.xml on the
 * classpath. It exposes four caches, AppCache, OrgCache, UsrCache and FrmCache. Organization and
 * user entries use list keys built from their scoping ids. Each public method passes a cache name
 * to the private put, get or remove, which pick the cache by comparing that name.
 */
package com.oblelix.framework.util;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DmsCache
{
	private static DmsCache insObj = null ;
	private Logger log = LogManager.getLogger(DmsCache.class) ;
	private CacheManager mng = null ;
	private String app = "AppCache" ;
	private String org = "OrgCache" ;
	private String usr = "UsrCache" ;
	private String frm = "FrmCache" ;

	public static synchronized DmsCache getInstance()
	{
		// Synchronized so that concurrent first calls still create only one CacheManager.
		if (insObj == null) insObj = new DmsCache() ;
		return insObj ;
	}

	private DmsCache()
	{
		URL url = getClass().getResource("/DmsCache.xml") ;
		// The four cache names must be defined in that XML, because getCache returns null for an
		// unknown name and the later calls would then throw NullPointerException.
		mng = CacheManager.create(url) ;
	}

	public void appPut(String key, Serializable val)
	{
		put(app, key, val) ;
	}

	public void orgPut(String orgCode, String key, Serializable val)
	{
		// Org keys are the list [orgCode, key], so org "A" with key "B_C" and org "A_B" with key
		// "C" stay apart.
		put(org, key(orgCode, key), val) ;
	}

	public void usrPut(String orgCode, String uid, String key, Serializable val)
	{
		// User keys are the list [orgCode, uid, key].
		put(usr, key(orgCode, uid, key), val) ;
	}

	public Object appGet(String key)
	{
		return get(app, key) ;
	}

	public Object orgGet(String orgCode, String key)
	{
		return get(org, key(orgCode, key)) ;
	}

	public Object usrGet(String orgCode, String uid, String key)
	{
		return get(usr, key(orgCode, uid, key)) ;
	}

	public void appRemove(String key)
	{
		remove(app, key) ;
	}

	public void orgRemove(String orgCode, String key)
	{
		remove(org, key(orgCode, key)) ;
	}

	public void usrRemove(String orgCode, String uid, String key)
	{
		remove(usr, key(orgCode, uid, key)) ;
	}

	private static Serializable key(String... parts)
	{
		// Copying into an ArrayList makes the key Serializable, and list equality compares the
		// parts in order, so the same ids always give equal keys.
		return new ArrayList<String>(Arrays.asList(parts)) ;
	}

	public void shutdown()
	{
		mng.shutdown() ;
	}

	public void frmPut(Serializable key, Serializable val)
	{
		put(frm, key, val) ;
	}

	public Object frmGet(Serializable key)
	{
		return get(frm, key) ;
	}

	public void frmRemove(Serializable key)
	{
		remove(frm, key) ;
	}

	private void put(String type, Serializable key, Serializable val)
	{
		Element el = new Element(key, val) ;
		// Any name other than the FrmCache, AppCache and OrgCache names falls through to the user
		// cache.
		if (frm.equals(type)) mng.getCache(frm).put(el) ;
		else if (app.equals(type))
			mng.getCache(app).put(el) ;
		else if (org.equals(type))
			mng.getCache(org).put(el) ;
		else mng.getCache(usr).put(el) ;
	}

	private Object get(String type, Serializable key)
	{
		Element el = null ;
		if (frm.equals(type)) el = mng.getCache(frm).get(key) ;
		else if (app.equals(type))
			el = mng.getCache(app).get(key) ;
		else if (org.equals(type))
			el = mng.getCache(org).get(key) ;
		else el = mng.getCache(usr).get(key) ;

		// A missing, expired or evicted entry yields null.
		if (el == null) return null ;
		else return el.getObjectValue() ;
	}

	private boolean remove(String type, Serializable key)
	{
		if (frm.equals(type)) return mng.getCache(frm).remove(key) ;
		else if (app.equals(type))
			return mng.getCache(app).remove(key) ;
		else if (org.equals(type))
			return mng.getCache(org).remove(key) ;
		else return mng.getCache(usr).remove(key) ;
	}

	/**
	 * Fills FrmCache with 1000 entries, waits 70 seconds, prints each value (null for an entry no
	 * longer held), then shuts the manager down.
	 */
	public static void main(String[] args) throws Exception
	{
		DmsCache cache = getInstance() ;
		for (int i = 0; i < 1000; i++)
			cache.frmPut("key_" + i, "val_" + i) ;

		Thread.sleep(70000) ;
		for (int i = 0; i < 1000; i++)
			System.out.println(DmsCache.getInstance().frmGet("key_" + i)) ;

		DmsCache.getInstance().shutdown() ;
	}
}
