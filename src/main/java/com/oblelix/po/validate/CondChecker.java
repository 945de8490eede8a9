/*
 * Applies one named condition to a value; only "NotNull" (in any case) is handled, and any other
 * handle fails with a plain Exception when check runs, not when it is configured.
 */
package com.oblelix.po.validate;

public class CondChecker {
	private String handle = null;
	
	private String format = null;
	
	public CondChecker(String handle,String format){
		this.handle = handle;
		this.format = format;
	}
	
	public void check(Object val) throws Exception{
		if("NotNull".equalsIgnoreCase(handle)){
			if(val==null){
				POValidateException pe = new POValidateException();
				pe.setCond("NotNull");
				throw pe;
			}else{
				return ;
			}
		}
		
		throw new Exception("NOT suport validate type : "+handle);
	}
}
