/*
 * Reports which class, field, operation and condition failed; each part starts as "" and is filled
 * in as the exception passes up through CondChecker, FieldChecker and ClassChecker.
 */
package com.oblelix.po.validate;

public class POValidateException extends Exception{
	private String cls = "";
	private String field = "";
	private String cond = "";
	private String opt = "";
	
	public void setOpt(String opt){
		this.opt = opt;
	}
	public void setCond(String cond){
		this.cond = cond;
	}
	
	public void setField(String field){
		this.field = field;
	}
	
	public void setCls(String cls){
		this.cls = cls;
	}
	
	@Override
	public String getMessage(){
		// For example: "POValidate: User.Name [INSERT] [NotNull] check failed!"
		return "POValidate: "+cls+"."+field+" ["+opt+"] ["+cond+"] check failed!";
	}

	@Override
	public String getLocalizedMessage(){
		return getMessage();
	}
}
