/*
 * Loads properties resource bundles into one static table keyed by a locale prefix plus the
 * message key, and resolves messages from it, falling back from language-and-country to language
 * to the base bundle. initialize reads the locale list, then loads each named resource once for
 * the base and once per known locale. getMessage reads that table and records misses in a second
 * table. Both tables are static and shared by all callers of the single instance, and
 * destroyService empties them.
 */
package com.oblelix.framework.services;

import com.oblelix.framework.Service;
import com.oblelix.framework.exceptions.FrameException;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MessageService implements Service
{
	private static Logger logger = LogManager.getLogger(MessageService.class) ;
	private static MessageService singleton = new MessageService() ;
	private static HashMap<String, String> localeMapping = new HashMap<String, String>() ;
	private static HashMap<String, String> noFoundMapping = new HashMap<String, String>() ;
	private static Locale defLocale = Locale.getDefault() ;
	/**
	 * Starts with the JVM default locale and only grows, since each initialize call adds to it.
	 */
	private static Set<Locale> lans = new HashSet<Locale>() ;

	static
	{
		lans.add(defLocale) ;
	}

	public String getName()
	{
		return "MessageService" ;
	}

	public void initialize(Map params) throws FrameException
	{
		String tmp = (String) params.get("Locales") ;
		// "Locales" is a semicolon list such as "zh_CN;en": an item with an underscore becomes
		// language plus country from its first two parts, and any other item becomes a
		// language-only locale.
		String[] langus = (tmp == null || tmp.trim().length() == 0) ? new String[0] : tmp.split(";") ;
		for (String item : langus)
		{
			if (item.indexOf("_") > 0)
			{
				String[] ids = item.split("_") ;
				lans.add(new Locale(ids[0], ids[1], "")) ;
			}
			else lans.add(new Locale(item.trim(), "", "")) ;
		}

		// Removing this entry changes the caller's map and leaves only resource base names as
		// values.
		params.remove("Locales") ;
		for (Object val : params.values())
		{
			loadResource(null, (String) val) ;
			for (Locale loc : lans)
				loadResource(loc, (String) val) ;
		}
	}

	public void destroyService() throws FrameException
	{
		localeMapping.clear() ;
		noFoundMapping.clear() ;
	}

	public static MessageService getInstance()
	{
		return singleton ;
	}

	private MessageService()
	{

	}

	public void loadResource(Locale locale, String resName)
	{
		ResourceBundle rb = null ;
		String file = null ;

		try
		{
			if (locale == null)
			{
				file = resName + ".properties" ;
			}
			else
			{
				file = resName + "_" + locale.toString() + ".properties" ;
			}

			InputStream in = this.getClass().getResourceAsStream("/" + file) ;
			// The exact file must exist, because getBundle would otherwise fall back to another
			// candidate bundle and store its text under this locale's prefix.
			if (in == null)
			{
				logger.warn("Can't find [" + (locale == null ? "" : locale.toString()) + "] resource bundle : " + file) ;
				return ;
			}

			if (locale == null)
			{
				rb = PropertyResourceBundle.getBundle(resName, new Locale("", "", "")) ;
			}
			else
			{
				rb = PropertyResourceBundle.getBundle(resName, locale) ;
			}
			logger.warn("Load [" + (locale == null ? "" : locale.toString()) + "] resource bundle : " + file) ;
		}
		catch (Exception e)
		{
			e.printStackTrace() ;
		}

		if (rb == null) return ;

		// The prefix is "" for the base bundle, so "title" is stored as ".title" from the base
		// file and as "en_US.title" from the en_US file.
		String tmp = locale == null ? "" : locale.toString() ;
		Enumeration<String> enu = rb.getKeys() ;
		String key = null ;

		while (enu.hasMoreElements())
		{
			key = (String) enu.nextElement() ;
			// The first value stored for a prefixed key wins, and later resources with the same
			// key are only logged.
			if (localeMapping.containsKey(tmp + "." + key))
			{
				logger.warn("Message key was duplicated : " + key) ;
				continue ;
			}
			localeMapping.put(tmp + "." + key, rb.getString(key)) ;
		}

		// Cached misses are dropped so that keys added by this load become visible.
		noFoundMapping.clear() ;
	}

	private String getMessage(Locale locale, String key, Object[] objs)
	{
		// A key that was missing once for a locale keeps returning its "???key???" marker for that
		// locale until the next loadResource or destroyService.
		if (noFoundMapping.containsKey(locale.toString() + "." + key))
		{
			return (String) noFoundMapping.get(locale.toString() + "." + key) ;
		}

		String msg = null ;

		// For en_US and "title", the lookup tries "en_US.title", then "en.title", then ".title".
		msg = localeMapping.get(locale.toString() + "." + key) ; // Language + Country
		if (msg == null)
		{
			msg = localeMapping.get(locale.getLanguage() + "." + key) ; // Language
			if (msg == null) msg = localeMapping.get("." + key) ;
		}

		if (msg != null)
		{
			// MessageFormat is used only when arguments are given, so a message without arguments
			// comes back exactly as stored.
			if (objs != null && objs.length != 0) return MessageFormat.format(msg, objs) ;
			return msg ;
		}

		noFoundMapping.put(locale.toString() + "." + key, "???" + key + "???") ;
		return (String) noFoundMapping.get(locale.toString() + "." + key) ;
	}

	public String getLocalizedMessage(Locale locale, String key)
	{
		return getMessage(locale, key, null) ;
	}

	public String getLocalizedMessage(Locale locale, String key, Object... params)
	{
		return getMessage(locale, key, params) ;
	}

	public String getMessage(String key)
	{
		return getMessage(defLocale, key, null) ;
	}

	public String getMessage(String key, Object... params)
	{
		return getMessage(defLocale, key, params) ;
	}
}
