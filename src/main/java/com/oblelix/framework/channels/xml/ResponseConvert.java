package com.oblelix.framework.channels.xml;

import com.oblelix.de2.vo.VO;
import com.oblelix.framework.conf.DataElementInfo;
import com.oblelix.framework.datacontext.DataElementType;
import com.oblelix.po.DataBean;
import com.oblelix.po.DynaBean;

import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 响应流转换器。
 */
public class ResponseConvert { 
	
	/**
	 * One per thread, since SimpleDateFormat keeps mutable state and concurrent writers would
	 * corrupt each other's dates. Dates come out as, e.g., 2024-01-05 13:07:09 with no zone.
	 */
	private static ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	
	/**
	 * 写响应信息开始部分
	 * @param writer
	 * @throws Exception
	 */
	public static void begin(OutputStreamWriter writer) throws Exception{
		// The declaration promises UTF-8, so the writer passed in has to encode UTF-8 or non-ASCII
		// text will not match it.
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		writer.write("<msg>\n");
	}
	
	/**
	 * 写响应信息中的元数据信息开始部分
	 * @param writer
	 * @throws Exception
	 */
	public static void beginMeta(OutputStreamWriter writer) throws Exception{
		writer.write("<meta>\n");
	}
	
	/**
	 * 写入一项元信息
	 * @param writer
	 * @param name
	 * @param val
	 * @throws Exception
	 */
	public static void writeMeta(OutputStreamWriter writer,String name,Object val) throws Exception{
		// Neither name nor value is escaped here, so a quote or ampersand in either yields
		// malformed XML.
		writer.write("\t<data name=\"" + name + "\" value=\"" + (val==null?"":val) + "\"/>\n");
	}
	
	/**
	 * 写响应信息中的元数据信息结束部分
	 * @param writer
	 * @throws Exception
	 */
	public static void endMeta(OutputStreamWriter writer) throws Exception{
		writer.write("</meta>\n");
	}
	
	/**
	 * 写响应信息中的数据区开始部分
	 * @param writer
	 * @throws Exception
	 */
	public static void beginBody(OutputStreamWriter writer) throws Exception{
		writer.write("<body>\n");
	}
	
	/**
	 * 写响应信息中的某个变量
	 * @param writer
	 * @param dataDef
	 * @param val
	 * @throws Exception
	 */
	public static void writeVar(OutputStreamWriter writer,DataElementInfo dataDef,Object val) throws Exception{
		// Null values and empty arrays write nothing at all, not even an empty var element.
		if(null == val) return ;
		if(val instanceof Object[]){
			if(((Object[])val).length == 0) return ;
		}
		// A type code matching none of the branches is skipped silently.
		if(DataElementType.TYPE_STRING == dataDef.getType()){
			writer.write("\t<var name=\"" + dataDef.getName() + "\" type=\"string\" value=\""
					+ (val==null?"":escape((String)val)) + "\"/>\n");
		}else if(DataElementType.TYPE_INTEGER == dataDef.getType()){
			writer.write("\t<var name=\"" + dataDef.getName() + "\" type=\"int\" value=\""
					+ (val==null?"":val) + "\"/>\n");
		}else if(DataElementType.TYPE_LONG == dataDef.getType()){
			writer.write("\t<var name=\"" + dataDef.getName() + "\" type=\"long\" value=\""
					+ (val==null?"":val) + "\"/>\n");
		}else if(DataElementType.TYPE_FLOAT == dataDef.getType()){
			writer.write("\t<var name=\"" + dataDef.getName() + "\" type=\"float\" value=\""
					+ (val==null?"":val) + "\"/>\n");
		}else if(DataElementType.TYPE_DOUBLE == dataDef.getType()){
			writer.write("\t<var name=\"" + dataDef.getName() + "\" type=\"double\" value=\""
					+ (val==null?"":val) + "\"/>\n");
		}else if(DataElementType.TYPE_OBJECT == dataDef.getType()){
			// The opening tag goes out before the bean type is checked, so an unsupported type
			// throws after partial output is already in the writer.
			writer.write("\t<var name=\"" + dataDef.getName() + "\" type=\"object\">\n");
			if(val instanceof DynaBean){
				writeDynaBean(writer, "\t\t", (DynaBean)val);
			}else if(val instanceof VO){
				writeVO(writer, "\t\t", (VO)val);
			}else if(val instanceof DataBean){
				writeDataBean(writer, "\t\t", (DataBean)val);
			}else{
				throw new Exception("not supported object type:" + val.getClass());
			}
			writer.write("\t</var>\n");		
		}else if(DataElementType.TYPE_ARRAY == dataDef.getType()){
			// Throws ClassCastException when an array-typed element holds a non-array value.
			Object[] objs = (Object[])val;
			writer.write("\t<var name=\"" + dataDef.getName() + "\" type=\"array\">\n");
			for(Object obj : objs){
				// A null element fails every instanceof test and reaches obj.getClass(), throwing
				// NullPointerException.
				if(obj instanceof DynaBean){
					writeDynaBean(writer, "\t\t",(DynaBean)obj);
				}else if(obj instanceof VO){
					writeVO(writer, "\t\t",(VO)obj);
				}else if(obj instanceof DataBean){
					writeDataBean(writer, "\t\t", (DataBean)obj);
				}else{
					throw new Exception("not supported object type:" + obj.getClass());
				}
			}
			writer.write("\t</var>\n");			
		}
	}
	
	/**
	 * 写响应信息中的数据区结束部分
	 * @param writer
	 * @throws Exception
	 */
	public static void endBody(OutputStreamWriter writer) throws Exception{
		writer.write("</body>\n");
	}	
		
	/**
	 * 写入响应信息结束部分
	 * @param writer
	 * @throws Exception
	 */
	public static void end(OutputStreamWriter writer) throws Exception{
		writer.write("</msg>\n");
	}
	
	/**
	 * 写入一个DataBean
	 * @param writer
	 * @param prefix
	 * @param dataBean
	 * @throws Exception
	 */
	private static void writeDataBean(OutputStreamWriter writer, String prefix,DataBean dataBean) throws Exception{
		if(null == dataBean) return ;
		writer.write(prefix + "<vo name=\"" + dataBean.getClass().getSimpleName() + "\" class=\""
				+ dataBean.getClass().getName() + "\">\n");
		// getMethods returns public methods in no guaranteed order, so field order in the output
		// can vary between runs or JVMs.
		Method[] methods = dataBean.getClass().getMethods();
		Class retType = null;
		Object val = null;
		Object[] params = new Object[]{};
		String name = null;
		for(Method m : methods){
			// Only zero-argument getters are expected; a public get method taking parameters makes
			// invoke throw IllegalArgumentException.
			if(m.getName().startsWith("set")) continue ;
			if(m.getName().equals("getClass")) continue ;
			if(!m.getName().startsWith("get")) continue ;
			// Name keeps the capitalised remainder: getUserId gives "UserId". Boolean "is" getters
			// are never visited.
			name = m.getName().substring(3);
			retType = m.getReturnType();
			val = m.invoke(dataBean, params);
			if(retType.equals(Integer.class) || retType.equals(int.class)){
				writer.write(prefix + "\t<field name=\"" + name + "\" type=\"int\" val=\""
						+ (val == null ? "" : val.toString()) + "\"/>\n");
			}else if(retType.equals(Long.class) || retType.equals(long.class)){
				writer.write(prefix + "\t<field name=\"" + name + "\" type=\"long\" val=\""
						+ (val == null ? "" : val.toString()) + "\"/>\n");
			}else if(retType.equals(Float.class) || retType.equals(float.class)){
				writer.write(prefix + "\t<field name=\"" + name + "\" type=\"float\" val=\""
						+ (val == null ? "" : val.toString()) + "\"/>\n");
			}else if(retType.equals(Double.class) || retType.equals(double.class)){
				writer.write(prefix + "\t<field name=\"" + name + "\" type=\"double\" val=\""
						+ (val == null ? "" : val.toString()) + "\"/>\n");
			}else if(retType.equals(String.class)){
				writer.write(prefix + "\t<field name=\"" + name + "\" type=\"string\" val=\""
						+ (val == null ? "" : escape(val.toString())) + "\"/>\n");
			}else if(retType.equals(Date.class)){
				// Only exactly java.util.Date matches; a subclass such as java.sql.Timestamp as
				// the declared type falls to the error branch.
				writer.write(prefix + "\t<field name=\"" + name + "\" type=\"date\" val=\""
						+ (val == null ? "" : sdf.get().format((Date)val)) + "\"/>\n");
			}else {
				throw new Exception("not support! Name=" + name + " retType=" + retType + " val=" + val);
			}			
		}
		writer.write(prefix + "</vo>\n");
	}
	
	/**
	 * 写入一个VO
	 * @param writer
	 * @param prefix
	 * @param vo
	 * @throws Exception
	 */
	private static void writeVO(OutputStreamWriter writer, String prefix, VO vo) throws Exception{
		if(null == vo) return ;
		writer.write(prefix + "<vo name=\"" + vo.getClass().getSimpleName() + "\" class=\""
				+ vo.getClass().getName() + "\">\n");
		Method[] methods = vo.getClass().getMethods();
		Class retType = null;
		Object val = null;
		Object[] params = new Object[]{};
		String name = null;
		for(Method m : methods){
			if(m.getName().startsWith("set")) continue ;
			if(m.getName().equals("getClass")) continue ;
			if(!m.getName().startsWith("get")) continue ;
			name = m.getName().substring(3);
			retType = m.getReturnType();
			val = m.invoke(vo, params);
			if(retType.equals(Integer.class) || retType.equals(int.class)){
				writer.write(prefix + "\t<field name=\"" + name + "\" type=\"int\" val=\""
						+ (val == null ? "" : val.toString()) + "\"/>\n");
			}else if(retType.equals(Long.class) || retType.equals(long.class)){
				writer.write(prefix + "\t<field name=\"" + name + "\" type=\"long\" val=\""
						+ (val == null ? "" : val.toString()) + "\"/>\n");
			}else if(retType.equals(Float.class) || retType.equals(float.class)){
				writer.write(prefix + "\t<field name=\"" + name + "\" type=\"float\" val=\""
						+ (val == null ? "" : val.toString()) + "\"/>\n");
			}else if(retType.equals(Double.class) || retType.equals(double.class)){
				writer.write(prefix + "\t<field name=\"" + name + "\" type=\"double\" val=\""
						+ (val == null ? "" : val.toString()) + "\"/>\n");
			}else if(retType.equals(String.class)){
				writer.write(prefix + "\t<field name=\"" + name + "\" type=\"string\" val=\""
						+ (val == null ? "" : escape(val.toString())) + "\"/>\n");
			}else if(retType.equals(Date.class)){
				writer.write(prefix + "\t<field name=\"" + name + "\" type=\"date\" val=\""
						+ (val == null ? "" : sdf.get().format((Date)val)) + "\"/>\n");
			}else if(retType.equals(LinkedList.class)){
				// A null list and an empty list both produce the same self-closing list field.
				if(val == null || ((LinkedList)val).size() <= 0){
					writer.write(prefix + "\t<field name=\"" + name + "\" type=\"list\"/>\n");
				}else{
					writer.write(prefix + "\t<field name=\"" + name + "\" type=\"list\">\n");
					// Each element is cast to VO and written recursively two tabs deeper; a non-VO
					// element throws ClassCastException, and a null one writes nothing.
					for(Object obj : (LinkedList)val){
						writeVO(writer, prefix + "\t\t",(VO)obj);
					}
					writer.write(prefix + "\t</field>\n");
				}
			}else{
				throw new Exception("not support! Name=" + name + " retType=" + retType + " val=" + val);
			}			
		}
		writer.write(prefix + "</vo>\n");
	}
	
	/**
	 * 写入一个DynaBean
	 * @param writer
	 * @param prefix
	 * @param bean
	 * @throws Exception
	 */
	private static void writeDynaBean(OutputStreamWriter writer, String prefix,DynaBean bean) throws Exception{
		if(null == bean) return ;
		writer.write(prefix + "<vo name=\"" + bean.getBeanName() + "\" class=\""
				+ bean.getClass().getName() + "\">\n");
		// Unlike the VO and DataBean writers, attributes here are named value rather than val, and
		// null entries are omitted instead of written empty.
		Iterator ite = bean.getNames();
		String key = null;
		Object val = null;
		while(ite.hasNext()){//迭代每个key, 格式为: <field name='key' type='string|int|long|float|double|date' value=''/>
			key = (String)ite.next();
			val = bean.get(key);
			// Skipped entirely, so a reader cannot tell a null entry from a missing key.
			if(null == val) continue ;
			writer.write(prefix + "\t<field name=\"" + key + "\" ");
			if(val instanceof String){
				writer.write("type=\"string\" value=\"" + escape((String)val) + "\"/>\n");
			}else if(val instanceof Integer){
				writer.write("type=\"int\" value=\"" + val + "\"/>\n");
			}else if(val instanceof Long){
				writer.write("type=\"long\" value=\"" + val + "\"/>\n");
			}else if(val instanceof Float){
				writer.write("type=\"float\" value=\"" + val + "\"/>\n");
			}else if(val instanceof Double){
				writer.write("type=\"double\" value=\"" + val + "\"/>\n");
			}else if(val instanceof Date){
				writer.write("type=\"date\" value=\"" + sdf.get().format(val) + "\"/>\n");
			}else{
				throw new Exception("not supported type : " + val.getClass().getName());
			}
		}//end of while
		writer.write(prefix + "</vo>\n");
	}
	
	/**
	 * Escapes the characters in a <code>String</code> using XML entities.
	 * <p>
	 * For example: <tt>"bread" & "butter"</tt> => <tt>&amp;quot;bread&amp;quot; &amp;amp; &amp;quot;butter&amp;quot;</tt>. 
	 * </p>
	 * <p>
	 * &amp;, &lt;, &gt;, &apos; and &quot; are escaped, and line breaks and tabs become character
	 * references; all other characters are kept as they are.
	 * </p>
	 *
	 * @param text The <code>String</code> to escape.
	 * @return A new escaped <code>String</code>, or the input itself if it is <code>null</code> or empty.
	 */
	public static String escape(String text) {
		// Null and empty input are returned unchanged, so callers must handle a null result
		// themselves.
		if(null == text || text.length() == 0) return text;
		StringBuilder sbd = new StringBuilder();
		for(int i=0;i<text.length();i++){
			// Each character is handled on its own, so an existing entity such as &amp; is escaped
			// again to &amp;amp;.
			if(text.charAt(i) == '&'){
				sbd.append("&amp;");
			}else if(text.charAt(i) == '\''){
				sbd.append("&apos;");
			}else if(text.charAt(i) == '"'){
				sbd.append("&quot;");
			}else if(text.charAt(i) == '>'){
				sbd.append("&gt;");
			}else if(text.charAt(i) == '<'){
				sbd.append("&lt;");
			}else if(text.charAt(i) == '\n' || text.charAt(i) == '\r' || text.charAt(i) == '\t'){
				// In an attribute value a line break or tab is kept only as a character reference;
				// written as it is, the reader's parser turns it into a space.
				sbd.append("&#").append((int) text.charAt(i)).append(';');
			}else{
				// Other control characters and all other characters are copied as they are.
				sbd.append(text.charAt(i));
			}
		}
		return sbd.toString();
	}

}
