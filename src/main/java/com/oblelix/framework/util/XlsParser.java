/*
 * Turns the first sheet of an Excel workbook into a list of beans, driven by a properties
 * template. The constructor reads the template first: the start cell, the ROW or COL layout, the
 * bean kind and class, the primary-key field and the bean.field.* entries. It then copies every
 * cell of sheet 0 as text into matrix. getBeans walks the matrix from the start cell. In ROW form
 * each row becomes one bean and a field's idx is a column offset, while in COL form each column
 * becomes one bean and idx is a row offset. Cells that fail to convert are recorded in errors
 * rather than stopping the parse, so hasErrors should be checked after getBeans.
 */
package com.oblelix.framework.util;

import com.oblelix.po.DataBean;
import com.oblelix.po.DynaBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import jxl.Sheet;
import jxl.Workbook;

public class XlsParser {
	/**
	 * Cell text indexed [row][column], holding the whole first sheet.
	 */
	private String[][] matrix = null;
	/**
	 * Zero-based start row and column from bean.zero "row,col"; "1,0" skips one header row.
	 */
	private int stRow = 0;
	private int stCol = 0;
	private String form = null;
	/**
	 * Prototype used only to tell the bean kind and class when new beans are created.
	 */
	private Object beanIns = null;
	private String priKey = null;
	/**
	 * Position in fields of the bean.prikey field; it stays -1 until a matching field is read.
	 */
	private int priKeyIdx = -1;
	private LinkedList<FieldInfo> fields = new LinkedList<FieldInfo>();
	/**
	 * One DynaBean per failed cell, holding ROW, COL and EXCEPTION.
	 */
	private LinkedList<DynaBean> errors = new LinkedList<DynaBean>();
	
	public XlsParser(String template, String fileName) throws Exception {
		this(new FileInputStream(template), new FileInputStream(fileName));
	}
	
	public XlsParser(String template, File file) throws Exception {
		this(new FileInputStream(template), new FileInputStream(file));
	}
	
	/**
	 * The template is parsed before the sheet; the try block closes both streams even if parsing
	 * fails.
	 */
	public XlsParser(InputStream template, InputStream fileins) throws Exception {
		// Both streams are read to their end here, and closed here too.
		try (template; fileins) {
			parseTmpFile(template);
			parseXlsFile(fileins);
		}
	}
	
	public boolean hasErrors(){
		return errors.size() != 0;
	}
	
	public List<DynaBean> getErrors(){
		return errors;
	}
	
	/**
	 * Each call builds fresh beans, but errors are appended to the same list, so calling it twice
	 * repeats the error entries.
	 */
	public List getBeans() throws Exception {
		LinkedList<Object> ret = new LinkedList<Object>();
		Object bean = null;
		if("ROW".equalsIgnoreCase(this.form)){
			for(int i=stRow; i < matrix.length; i++) {
				// Rows whose primary-key cell is blank after trimming are skipped; with stCol 1
				// and key idx 2, column 3 is tested.
				if(matrix[i][fields.get(this.priKeyIdx).idx+stCol].trim().length() == 0) continue;
				bean = crtBean(this.beanIns);
				for(int j=0; j < fields.size(); j++){
					try{
						// The column is the field's idx plus stCol, so fields are placed by idx
						// and not by their order in the list.
						setBeanField(bean, fields.get(j), matrix[i][fields.get(j).idx+stCol]);
					}catch(Exception e){
						DynaBean error = new DynaBean("ERROR");
						error.add("ROW", i);
						error.add("COL", fields.get(j).idx+stCol);
						error.add("EXCEPTION", e);
						errors.addLast(error);
					}
				}
				// The bean is kept even when some fields failed; those fields stay unset.
				ret.addLast(bean);
			}
			return ret;
		}
		if("COL".equalsIgnoreCase(this.form)){
			// The width comes from row 0, and this form has no primary-key skip, so every column
			// from stCol on yields a bean.
			for(int i=stCol; i < matrix[0].length; i++) {
				bean = crtBean(this.beanIns);
				for(int j=0; j < fields.size(); j++){
					try{
						setBeanField(bean, fields.get(j), matrix[fields.get(j).idx+stRow][i]);
					}catch(Exception e){
						DynaBean error = new DynaBean("ERROR");
						error.add("ROW", fields.get(j).idx+stRow);
						error.add("COL", i);
						error.add("EXCEPTION", e);
						errors.addLast(error);
					}
				}
				ret.addLast(bean);
			}
			return ret;
		}
		
		// Any other form, including a missing bean.form, ends in this exception.
		throw new Exception("not supported data form : "+this.form);
	}
	
	private void setBeanField(Object bean, FieldInfo finfo, String val) throws Exception {
		// Blank cells leave the field unset and record no error.
		if(val == null || val.trim().length() == 0)return;
		if(bean instanceof DynaBean) {
			((DynaBean)bean).add(finfo.name, castValType(finfo, val));
		}else{
			if(finfo.method == null){
				// The setter name is built from the field name, so "userName" gives "setUserName"
				// with parameter type finfo.type; it is looked up once and cached in finfo for
				// later beans.
				String name = finfo.name.substring(0, 1).toUpperCase()+finfo.name.substring(1);
				finfo.method = bean.getClass().getMethod("set"+name, finfo.type);
			}
			finfo.method.invoke(bean, new Object[]{castValType(finfo, val)});
		}
	}
	
	/**
	 * Parse failures propagate: "3.5" for an Integer field throws NumberFormatException, which
	 * getBeans records as an error for that cell.
	 */
	private Object castValType(FieldInfo finfo, String val) throws Exception {
		if(String.class.equals(finfo.type)){
			return val;
		}else if(Integer.class.equals(finfo.type)){
			return Integer.parseInt(val);
		}else if(Long.class.equals(finfo.type)){
			return Long.parseLong(val);
		}else if(Float.class.equals(finfo.type)){
			return Float.parseFloat(val);
		}else if(Double.class.equals(finfo.type)){
			return Double.parseDouble(val);
		}else if(Date.class.equals(finfo.type)){
			if(finfo.fmtObj == null){
				// The date format is built once per field and reused for each later bean.
				finfo.fmtObj = new SimpleDateFormat(finfo.format==null?null:finfo.format);
			}
			return finfo.fmtObj.parseObject(val);
		}else {
			// An unsupported type throws for every non-blank cell of that field, and each throw
			// becomes an error entry.
			throw new Exception("not supported date type : "+finfo.type);
		}
	}
	
	/**
	 * A DynaBean copy keeps only the bean name; other classes need a public no-argument
	 * constructor.
	 */
	private Object crtBean(Object beanIns) throws Exception{
		Object obj = null;
		if(beanIns instanceof DynaBean){
			obj = new DynaBean(((DynaBean)beanIns).getBeanName());
		}else{
			obj = beanIns.getClass().newInstance();
		}
		return obj;
	}
	
	private void parseTmpFile(InputStream ins) throws Exception {
		Properties prop = new Properties();
		prop.load(ins);
		String[] tmps = null; 
		
		// The bean.zero and bean.type keys are required, because their values are split without a
		// null check.
		tmps = prop.getProperty("bean.zero").split(",");
		stRow = Integer.parseInt(tmps[0]);
		stCol = Integer.parseInt(tmps[1]);
		
		this.form = prop.getProperty("bean.form");
		
		tmps = prop.getProperty("bean.type").split(",");
		// bean.type is "DynaBean,name" for a dynamic bean, or any other first part with a class
		// name as the second part.
		if("DynaBean".equalsIgnoreCase( tmps[0]) ){
			beanIns = new DynaBean(tmps[1]);
		}else{
			beanIns = Class.forName(tmps[1]).newInstance();
		}
		
		this.priKey = prop.getProperty("bean.prikey");
		// Properties is hash-based, so fields are appended in no set order, which is why cells are
		// matched through idx.
		for(Object key : prop.keySet()){
			if( ((String)key).startsWith("bean.field.") ){
				fields.addLast(new FieldInfo((String)key, prop.getProperty((String)key)));
				// bean.prikey must be set, because equals is called on it for every field entry.
				if(priKey.equals(fields.getLast().name))
					this.priKeyIdx = fields.size()-1;
			}
		}
	}
	
	private void parseXlsFile(InputStream ins) throws Exception {
		Workbook book = null;
		try {
			book = Workbook.getWorkbook(ins);
			// Only sheet 0 is read, and it is held in memory in full.
			Sheet sheet = book.getSheet(0);
			int row = sheet.getRows();
			int col = sheet.getColumns();
			matrix = new String[row][col];
			for(int i=0; i < row; i++) {
				for(int j=0; j < col; j++) {
					// jxl's getCell takes (column, row), the reverse of the matrix order.
					matrix[i][j] = sheet.getCell(j, i).getContents();
				}
			}
		} catch (Exception e) {
			throw e;
		}finally{
			// The workbook is always closed; the constructor closes the input stream.
			if(book != null) book.close();
		}
	}
	
	public String toString(){
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("Excel file content : \n");
		for(int i=0; i < matrix.length; i++) {
			sbuf.append("[");
			for(int j=0; j < matrix[i].length; j++) {
				sbuf.append(" ").append(matrix[i][j]).append(";");
			}
			// Removes the trailing ';', so a row {"a","b"} becomes "[ a; b ]".
			sbuf.deleteCharAt(sbuf.length()-1);
			sbuf.append(" ]\n");
		}
		return sbuf.toString();
	}
	
	/**
	 * Parses a fixed template and workbook, times the constructor plus getBeans, and prints each
	 * bean as XML, which assumes the beans are DataBeans.
	 */
	public static void main(String[] args) throws Exception {
		String file = "D:\\ISWork\\InfoFrame2\\InfoFrame2Web\\WebContent\\WEB-INF\\template\\a.xls";
		String tmp = "D:\\ISWork\\InfoFrame2\\InfoFrame2Web\\WebContent\\WEB-INF\\template\\test.properties";
		long st = System.currentTimeMillis();
		XlsParser parser = new XlsParser(tmp, file);
		List li = parser.getBeans();
		st = System.currentTimeMillis()-st;
		for(int i=0; i < li.size(); i++){
			System.out.println( ((DataBean)li.get(i)).toXMLString());
		}
		System.out.println("======>"+st);
	}
}
