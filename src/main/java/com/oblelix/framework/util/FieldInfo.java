/*
 * Holds one field definition parsed from a property pair. The last dot segment of the key gives
 * idx (for example "col.3" gives 3), and the value "name,class[,format]" gives name, type and an
 * optional format.
 */
package com.oblelix.framework.util;

import java.lang.reflect.Method;
import java.text.Format;

class FieldInfo
{
	int idx = 0 ;
	String name = null ;
	Method method = null ;
	Class type = null ;
	String format = null ;
	Format fmtObj = null ;

	public FieldInfo(String key, String val) throws Exception
	{
		idx = Integer.parseInt(key.substring(key.lastIndexOf(".") + 1)) ;
		String[] tmp = val.split(",") ;
		name = tmp[0] ;
		type = Class.forName(tmp[1]) ;

		if (tmp.length > 2 && tmp[2].trim().length() > 0) format = tmp[2] ;
	}
}
