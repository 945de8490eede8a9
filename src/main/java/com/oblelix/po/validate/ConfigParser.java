/*
 * Reads an XML file from the classpath into a map from bean class to ClassChecker. parse walks
 * each /validate/po element, parsePO loads its @class and builds one FieldChecker for each field
 * element, and parseField turns each check element into a CondChecker. Entries that end up with no
 * checks are dropped at each level, so the map holds only classes that have at least one
 * condition.
 */
package com.oblelix.po.validate;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ConfigParser {
	private Document doc = null;
	
	public ConfigParser(String config) throws Exception{
		// The path is resolved against the classpath; POValidate checks that the resource exists
		// before it creates this parser.
		InputStream in = ConfigParser.class.getResourceAsStream(config);
		SAXReader reader = new SAXReader();
		// External entities are turned off, so the parser does not fetch outside content that the
		// document refers to.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setIgnoreComments(true);
		doc = reader.read(in);
	}
	
	public HashMap<Class,ClassChecker> parse() throws Exception{
		HashMap<Class,ClassChecker> map = new HashMap<Class,ClassChecker>();
		
		List li = doc.selectNodes("/validate/po");
		ClassChecker clsChk = null;
		for(Object obj:li){
			clsChk = parsePO((Element)obj);
			if(clsChk==null||clsChk.size()==0)
				continue;
			
			// A later po element for the same class replaces the earlier one.
			map.put(clsChk.getPOClass(), clsChk);
		}
		
		return map;
	}
	
	private ClassChecker parsePO(Element po) throws Exception{
		Class cls = ConfigParser.class.getClassLoader().loadClass(po.valueOf("@class"));
		
		List li = po.selectNodes("./field");
		if(li==null||li.size()==0)
			return null;
		
		ClassChecker clsChk = new ClassChecker(cls);
		FieldChecker FidChk = null;
		for(Object obj:li){
			FidChk = parseField(cls,(Element)obj);
			if(FidChk==null||FidChk.size()==0)
				continue;
			
			clsChk.add(FidChk);
		}
		
		if(clsChk.size()>0)
			return clsChk;
		else 
			return null;
	}
	
	private FieldChecker parseField(Class cls,Element po) throws Exception{
		// "get" is prefixed to @name unchanged, so name="Name" looks up getName(); getMethod
		// throws if there is no public no-argument getter with that name.
		String name = "get"+po.valueOf("@name");
		// Each flag is true only for the literal "true" in any case; a missing attribute gives
		// false.
		boolean insert = "true".equalsIgnoreCase(po.valueOf("@insert"));
		boolean delete = "true".equalsIgnoreCase(po.valueOf("@delete"));
		boolean update = "true".equalsIgnoreCase(po.valueOf("@update"));
		boolean select = "true".equalsIgnoreCase(po.valueOf("@select"));
		
		FieldChecker fchk = new FieldChecker(cls.getMethod(name, null),insert,delete,update,select);
		
		List li = po.selectNodes("./check");
		CondChecker cchk = null;
		String handle = null;
		String format = null;
		for(Object obj:li){
			handle = ((Element)obj).valueOf("@handle");
			format = ((Element)obj).valueOf("@format");
			// check elements without a handle are skipped; the handle itself is not tested until
			// check time.
			if (handle==null||handle.trim().length()==0)
				continue;
			
			cchk = new CondChecker(handle,format);
			fchk.add(cchk);
		}
		
		if(fchk.size()>0)
			return fchk;
		else
			return null;
	}
}
