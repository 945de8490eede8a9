/*
 * Checks one bean property, read through its getter, against a list of conditions, but only for
 * the operations it was configured for.
 */
package com.oblelix.po.validate;

import com.oblelix.po.DataBean;

import java.lang.reflect.Method;
import java.util.LinkedList;

public class FieldChecker {
	private int chkTypes;
	
	private Method field;
	
	private LinkedList<CondChecker> chks = new LinkedList<CondChecker>();
	
	public FieldChecker(Method field,boolean insert,boolean delete,
			boolean update,boolean select){
		this.field = field;
		
		// chkTypes is a bit mask that matches POValidate's constants: insert 1, update 2, delete
		// 4, select 8; insert plus update gives 3.
		if(insert)
			chkTypes++;
		
		if(delete)
			chkTypes+=4;
		
		if(update)
			chkTypes+=2;
		
		if(select)
			chkTypes+=8;
	}
	
	public void add(CondChecker ck){
		chks.add(ck);
	}
	
	public int size(){
		return chks.size();
	}
	
	public void check(DataBean bean,int type) throws Exception{
		// Skips unless every bit of type is set in the mask: with a mask of 3, type 2 is checked
		// and type 4 is not.
		if((type&chkTypes)!=type)
			return ;
		
		Object val = field.invoke(bean, null);
		try{
			for(CondChecker chk:chks){
				chk.check(val);
			}	
		}catch(POValidateException e){
			// OPTS is indexed by the type value, so the single flag 8 gives "SELECT"; substring(3)
			// drops the "get" prefix from the getter name.
			e.setOpt(POValidate.OPTS[type]);
			e.setField(field.getName().substring(3));
			throw e;
		}
	}
}
