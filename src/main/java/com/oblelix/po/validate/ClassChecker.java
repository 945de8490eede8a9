/*
 * Holds the field checkers for one bean class and runs them in the order they were added, stopping
 * at the first failure; a POValidateException is tagged with the class's simple name before it is
 * rethrown.
 */
package com.oblelix.po.validate;

import com.oblelix.po.DataBean;

import java.util.LinkedList;

public class ClassChecker {
	private LinkedList<FieldChecker> chks;

	private Class cls = null;
	
	public ClassChecker(Class cls){
		this.chks = new LinkedList<FieldChecker>();
		this.cls = cls;
	}
	
	public Class getPOClass(){
		return cls;
	}
	
	public void add(FieldChecker chk){
		chks.add(chk);
	}
	
	public int size(){
		return chks.size();
	}
	
	public FieldChecker get(int idx){
		if(idx>=0 && idx<chks.size()){
			return chks.get(idx);
		}else{
			return null;
		}
	}
	
	public void check(DataBean bean,int type) throws Exception{
		// Exact class equality is required, so an instance of a subclass of cls is rejected.
		if(!cls.equals(bean.getClass())){
			throw new Exception("ClassChecker : class type not match!");
		}
		
		try{
			for(FieldChecker chk:chks){
				chk.check(bean, type);
			}	
		}catch(POValidateException e){
			e.setCls(cls.getSimpleName());
			
			throw e;
		}
	}
}
