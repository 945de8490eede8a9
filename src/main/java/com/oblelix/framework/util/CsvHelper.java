/*
 * Builds CSV text in an in-memory buffer, encoding each line in the chosen charset (GBK by
 * default) and ending it with "\n". Lines come from a raw string, from an array of fields, or from
 * a list of beans whose named fields are read through DynaBean.get or through getter reflection.
 * The result is read as bytes or as a stream after the lines are added.
 */
package com.oblelix.framework.util;

import com.oblelix.po.DynaBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CsvHelper
{
	private String encoding = "GBK" ;
	private String EOL = "\n" ;
	private ByteArrayOutputStream out = null ;

	public CsvHelper(String fileName)
	{
		out = new ByteArrayOutputStream(4096) ;
	}

	public CsvHelper(String fileName, String encoding)
	{
		out = new ByteArrayOutputStream(4096) ;
		this.encoding = encoding ;
	}

	public void addLine(String title) throws Exception
	{
		out.write(title.getBytes(encoding)) ;
		out.write(EOL.getBytes(encoding)) ;
	}

	public void addLine(String[] fields) throws Exception
	{
		StringBuffer sbuf = new StringBuffer() ;
		for (String tmp : fields)
			sbuf.append(tmp + ",") ;
		// The trailing comma is dropped, and fields are joined exactly as given.
		if (sbuf.length() > 0) sbuf.deleteCharAt(sbuf.length() - 1) ;
		addLine(sbuf.toString()) ;
	}

	public void addBean(List<?> beans, String[] fields) throws Exception
	{
		StringBuffer sbuf = new StringBuffer() ;
		Class cls = null ;
		String methodName = null ;
		Object[] params = new Object[0] ;
		Class[] paramCls = new Class[0] ;

		for (Object obj : beans)
		{
			sbuf.setLength(0) ;
			if (obj instanceof DynaBean)
			{
				for (String field : fields)
				{
					sbuf.append("\"") ;
					String tmp = String.valueOf(((DynaBean) obj).get(field)) ;
					// Each bean value is quoted with inner quotes doubled, so a"b becomes "a""b",
					// and a null value prints as null.
					sbuf.append(tmp.replaceAll("\"", "\"\"")) ;
					sbuf.append("\",") ;
				}
			}
			else
			{
				for (String field : fields)
				{
					cls = obj.getClass() ;
					// Field "name" maps to the public no-argument getName, and a missing getter
					// throws NoSuchMethodException out of addBean.
					methodName = "get" + field.substring(0, 1).toUpperCase() + field.substring(1) ;
					sbuf.append("\"") ;
					String tmp = String.valueOf((cls.getMethod(methodName, paramCls).invoke(obj, params))) ;
					sbuf.append(tmp.replaceAll("\"", "\"\"")) ;
					sbuf.append("\",") ;
				}
			}
			if (sbuf.length() > 0) sbuf.deleteCharAt(sbuf.length() - 1) ;
			addLine(sbuf.toString()) ;
		}
	}

	public byte[] getByteResult() throws Exception
	{
		// Closing a ByteArrayOutputStream has no effect, so lines can still be added and the
		// result read again.
		out.close() ;

		return out.toByteArray() ;
	}

	public InputStream getInputStreamResult() throws IOException
	{
		out.close() ;
		return new ByteArrayInputStream(out.toByteArray()) ;
	}
}
