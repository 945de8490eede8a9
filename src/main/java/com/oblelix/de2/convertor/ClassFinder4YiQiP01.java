/*
 * Resolves a simple class name to a Class by trying each package prefix listed as a value in the
 * classpath resource ClassFinder4YiQiP01.properties. Successful lookups are cached in a static
 * map. The prefixes are loaded once, when getInstance first builds the singleton. Their order
 * follows Properties.values() iteration, which is hash order rather than the order of the file.
 */
package com.oblelix.de2.convertor;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

/**
 * 
 * 根据短类名或类名创建类实例.
 */
public class ClassFinder4YiQiP01 {
	private static ClassFinder4YiQiP01 ins = null;

	private static HashMap<String, Class> map = new HashMap<String, Class>();

	private static LinkedList<String> prefixs = new LinkedList<String>();

	public String getShortName(Class cls) {
		if (cls == null)
			return null;
		return cls.getSimpleName();
	}

	public Class getClassByShortName(String name) {
		// Only hits are cached, so an unknown name retries every prefix on each call.
		if (map.containsKey(name)) {
			return map.get(name);
		}

		return findClassBySName(name);
	}

	private ClassFinder4YiQiP01() throws Exception {
		// If the resource is missing the prefix list stays empty, and every lookup of an uncached
		// name returns null.
		InputStream in = ClassFinder4YiQiP01.class.getResourceAsStream("/ClassFinder4YiQiP01.properties");
		if (in != null) {
			Properties pros = new Properties();
			pros.load(in);
			for (Object obj : pros.values()) {
				prefixs.addLast((String) obj);
			}
			return;
		}
	}

	public static ClassFinder4YiQiP01 getInstance() throws Exception {
		if (ins == null) {
			ins = new ClassFinder4YiQiP01();
		}
		return ins;
	}

	private Class findClassBySName(String sName) {
		Class cls = null;
		// The first prefix that loads wins: with prefixes a.b and c.d, "Attribute" tries
		// a.b.Attribute, then c.d.Attribute.
		for (String prefix : prefixs) {
			try {
				cls = Class.forName(prefix + "." + sName);
				if (cls != null)
					map.put(sName, cls);
				else
					continue;
			} catch (Exception e) {
				continue;
			}

			break;
		}

		// Null when no prefix produced a loadable class.
		return cls;
	}

	public static void main(String[] args) throws Exception {
		ClassFinder4YiQiP01 ins = ClassFinder4YiQiP01.getInstance();
		System.out.println(ins.getClassByShortName("Attribute"));
	}
}
