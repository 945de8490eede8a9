package com.oblelix.framework.services;

import java.util.Vector;

/**
 * 数据库数据矩阵的操作接口
 * 
 */
public interface IMatrixObject {
	/**
	 * 对实现对象进行初始化
	 */
	public void init();
	/**
	 * 返回下一个对象，因为对象是一个二维的结构
	 * 所以返回的是一个Vector对象
	 */
	public Vector nextRow();
	/**
	 * 判断是否有下个对象，与游标逻辑一致
	 */
	public boolean haveNext();
	/**
	 * 返回当前的对象数组的长度
	 */
	public int getSizeOfCurrentRow();
	/**
	 * 获取当前数据中对应的对象
	 * @param col
	 * @return
	 */
	public String getColFromCurrentRow(int col);
}
