/*
 * Maps DataBean objects to single-table SQL statements. Each public method reads the bean's column
 * metadata through POFactoryUtil.getDataBeanInfo, has POFactoryUtil build the statement text, and
 * then binds parameters by walking the columns in index order and skipping null values, so the
 * placeholders must appear in that same column order. Most operations first pass the bean through
 * POValidate. Failures inside the try blocks are wrapped in DAOException. The version-based
 * methods read and bump a getVer/setVer property by reflection and reuse update and
 * selectForUpdate, and none of the methods commit or close the Connection.
 */
package com.oblelix.po;

import com.oblelix.framework.exceptions.DAOException;
import com.oblelix.framework.services.MessageService;
import com.oblelix.framework.util.ThreadLocalContext;
import com.oblelix.po.validate.POValidate;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * <p>Title: Po对象的增删改查操作类</p>
 * 所有操作均支持具有一级继承的对象，但不适合于具有数据库关联的类的操作，如1对多
 * 的情况
 */
public class POFactory {
  /**
   * Shared logger; each statement's SQL text and its bound values are written at debug level.
   */
  protected static Logger logger = LogManager.getLogger(POFactory.class);

  /**
   * 获取数据库连接对象Connection
   * @return Connection
   */
  public static Connection getConnection() {
	  // Returns the connection that ThreadLocalContext holds for the current thread; the methods
	  // below take their Connection as a parameter instead of calling this.
	  return ThreadLocalContext.getConnection();
  }

  /**
   * 数据插入操作
   * @param conn Connection 数据库连接
   * @param bean DataBean DataBean的子类
   * @throws Exception 操作异常，一般是SQL操作异常，错误堆栈能得到对应的SQLException
   */
  public static void insert(Connection conn, DataBean bean){ //插入记录
    // A null bean or connection makes the insert return quietly without raising anything, so
    // callers get no signal that nothing was written.
    if (bean == null) return;
    if (conn == null) return;

    PreparedStatement ps = null;
    // String forms of the bound values, kept only for the debug log line.
    LinkedList<String> params =new LinkedList<String>();
    try{
      // 数据验证（插入）
      POValidate.getInstance().validate(bean, 1);
      // 获得对象对应信息
      BeanInfo binfo = POFactoryUtil.getDataBeanInfo(bean);
      // 产生Insert SQL
      String sql = POFactoryUtil.getInsertSql(binfo, bean);
      // 生成PreparedStatement
      ps = conn.prepareStatement(sql);
      // 处理参数
      int size = binfo.getColSize();
      Object obj = null;
      // JDBC parameter indexes start at 1 and advance only for non-null columns: with columns a=5,
      // b=null, c='x', a is bound at 1 and c at 2, so the insert SQL has to list the same non-null
      // columns in the same order.
      int idx = 1;
      // 循环对象所有字段
      for (int i = 0; i < size; i++) {
        obj = binfo.getColVal(bean, i);
        // Only non-null values reach setObj from here, so its null branches are never taken by
        // insert.
        if (obj != null) {
        // 通用填充Statement
        setObj(ps, idx, binfo.getColType(i), obj);
          idx++;
          params.addLast(obj.toString());
        }
      }
      logger.debug(sql+ " " + params);
      ps.execute();
    }catch (Throwable t) {
      // Validation, metadata and SQL errors alike end up under the generic message key, with the
      // original Throwable kept as the cause.
      throw new DAOException("frm.msg.DAOException",t);
    }finally{
      // Only the statement is closed; the connection stays open for the caller's next operation.
      clean(ps,null); // 关闭资源
    }
  }

  // 为Statement填充值的缺省实现
  private static void setObj(PreparedStatement ps,int idx, Class type,Object val)
      throws Exception {
    // The binding is chosen by the declared column type, not the runtime class: only an exact
    // java.util.Date column goes through toSqlDate into a timestamp, and for nulls the SQL type
    // given is TIMESTAMP, CHAR or NUMERIC accordingly.
    if (type.equals(Date.class)) {
      if (val == null) {
        ps.setNull(idx, Types.TIMESTAMP);
      } else {
        ps.setTimestamp(idx, POFactoryUtil.toSqlDate((Date) val));
      }
    } else if (type.equals(String.class)) {
      if (val == null) {
        ps.setNull(idx, Types.CHAR);
      } else {
        ps.setObject(idx, val);
      }
    } else {
      if (val == null) {
        ps.setNull(idx, Types.NUMERIC);
      } else {
        ps.setObject(idx, val);
      }

    }
  }


  /**
   * 数据插入操作
   * @param conn Connection 数据库连接
   * @param beans List DataBean 或 DataBean的子类列表列表，插入的数据对象
   * @throws Exception 操作异常，一般是SQL操作异常，错误堆栈能得到对应的SQLException
   */
  public static void insert(Connection conn, List<? extends DataBean> beans)
      throws Exception { //插入记录
    // Inserts one bean at a time on the same connection. A failure part way leaves the earlier
    // rows in place unless the caller rolls back, null elements are skipped by the single-bean
    // insert, and a null list fails with a NullPointerException before anything is inserted.
    for (int i=0;i<beans.size();i++){
      insert(conn,beans.get(i));
    }
  }

  /**
   * 方法描述： 根据DataBean更新数据
   *@param conn Connection 数据库连接
   *@param condition bean 更新条件对象
   *@param value bean 更新数据对象
   *@return int 更新成功记录数，失败或无记录更新返回0
   */
  public static int update(Connection conn, DataBean condition, DataBean value) {
    // Column metadata is taken from condition and is also used to read value, so both beans are
    // expected to share the same column layout.
    PreparedStatement ps = null;
    LinkedList<String> params = new LinkedList<String>();
    try {
      // 验证数据（更新）
      POValidate.getInstance().validate(condition, 2);
      // 获得数据对象相关信息
      BeanInfo binfo = POFactoryUtil.getDataBeanInfo(condition);
      // 产生Update SQL
      String sql = POFactoryUtil.getUpdateSql(binfo, condition, value);
      // 生成PreparedStatement
      ps = conn.prepareStatement(sql);
      // 填充参数
      int size = binfo.getColSize();
      // One running index covers both loops: value's non-null columns are bound first for the SET
      // part, then condition's for the WHERE part. Example: value {name='B'} and condition {id=7}
      // bind name at 1 and id at 2.
      int idx = 1;
      Object obj = null;
      logger.debug("condition= "+condition);
      logger.debug("value= "+value);
      // 填充值对象
      for (int i = 0; i < size; i++) {
        // Null fields in value are skipped, so this method cannot set a column to NULL;
        // updateByNull covers that case.
        obj = binfo.getColVal(value, i);
        if (obj != null) {
          if (binfo.getColType(i).equals(Date.class)) {
            ps.setTimestamp(idx, POFactoryUtil.toSqlDate((Date) obj));
          } else {
            ps.setObject(idx, obj);
          }
          idx++;
          params.addLast(obj.toString());
        }
      }
      //填充条件对象参数
      for (int i = 0; i < size; i++) {
        // A null field in condition adds no test, so only the fields actually set narrow the rows
        // that are updated.
        obj = binfo.getColVal(condition, i);
        if (obj != null) {
          if (binfo.getColType(i).equals(Date.class)) {
            ps.setTimestamp(idx, POFactoryUtil.toSqlDate((Date) obj));
          } else {
            ps.setObject(idx, binfo.getColVal(condition, i));
          }
          idx++;
          params.addLast(obj.toString());
        }
      }
      logger.debug(sql+ " " +params);
      // 执行更新
      int executeUpdate = ps.executeUpdate();
	// Number of rows changed, which is 0 when the condition matched nothing.
	return executeUpdate;
    } catch (Throwable t) {
      throw new DAOException("frm.msg.DAOException",t);
    } finally {
    	clean(ps, null);
    }
  }
 /*
  *等于null的字段也更新
  */
  public static int updateByNull(Connection conn, DataBean condition, DataBean value,List conList) {
	    // Like update, except that columns whose names appear in conList are written even when
	    // value holds null for them. The same list is passed to getUpdateSqlNull so that the SET
	    // clause and the bindings line up.
	    PreparedStatement ps = null;
	    LinkedList<String> params = new LinkedList<String>();
	    try {
	      // 验证数据（更新）
	      POValidate.getInstance().validate(condition, 2);
	      // 获得数据对象相关信息
	      BeanInfo binfo = POFactoryUtil.getDataBeanInfo(condition);
	      // 产生Update SQL
	      String sql = POFactoryUtil.getUpdateSqlNull(binfo, condition, value,conList);
	      // 生成PreparedStatement
	      ps = conn.prepareStatement(sql);
		  logger.debug("sql= "+sql);
	      // 填充参数
	      int size = binfo.getColSize();
	      int idx = 1;
	      Object obj = null;
		  logger.debug("value= "+size);
	      // 填充值对象
	      for (int i = 0; i < size; i++) {
	    	obj = binfo.getColVal(value, i); 
			logger.debug(i+"obj= "+obj);	
	    	
	        // A value column is skipped only when it is null and its name is not listed; names are
	        // compared against binfo.getColName, so conList entries must use the same spelling.
	        if ( obj== null && !conList.contains(binfo.getColName(i))){
	          continue;
	        }
	        
	        // A non-null Date always binds its timestamp. Any other listed column is bound as NULL
	        // even if value holds something, typed DATE for Date, NUMERIC for Number subclasses
	        // and VARCHAR for everything else.
	        if (binfo.getColType(i).equals(Date.class) && obj != null ) {
	            ps.setTimestamp(idx, POFactoryUtil.toSqlDate((Date) obj));
	          }else if(conList.contains(binfo.getColName(i))){
					// 按列的类型给出NULL的SQL类型
					ps.setNull(idx, binfo.getColType(i).equals(Date.class) ? Types.DATE
							: Number.class.isAssignableFrom(binfo.getColType(i)) ? Types.NUMERIC : Types.VARCHAR);
			  }else {
	            ps.setObject(idx, obj);
	          }
	    	  idx++;
			logger.debug(i+"idx obj= "+obj);
	    	  // Unlisted columns reaching this point are known to be non-null because of the skip
	    	  // above, so toString cannot fail here.
	    	  if(conList.contains(binfo.getColName(i)))
				  params.addLast("NULL");
	    	  else
	    		  params.addLast(obj.toString());
	      }
	      //填充条件对象参数
	      for (int i = 0; i < size; i++) {
	        obj = binfo.getColVal(condition, i);
	        if (obj != null) {
	          if (binfo.getColType(i).equals(Date.class)) {
	            ps.setTimestamp(idx, POFactoryUtil.toSqlDate((Date) obj));
	          } else {
	            ps.setObject(idx, binfo.getColVal(condition, i));
	          }
	          idx++;
	          params.addLast(obj.toString());
	        }
	      }
	      logger.debug(sql+ " " +params);
	      // 执行更新
	      int executeUpdate = ps.executeUpdate();
		return executeUpdate;
	    } catch (Throwable t) {
	      throw new DAOException("frm.msg.DAOException",t);
	    } finally {
	    	clean(ps, null);
	    }
	  }
  
  /*
   *有一个或多个等于NULL，则加上这个字段,条件为  IS NULL
   */
   public static int updateNull(Connection conn, DataBean condition, DataBean value,List conList) {
 	    // Binding is identical to update. conList only shapes the SQL from getUpdateSqlNull2, and
 	    // an IS NULL test carries no placeholder, which is why nothing extra is bound for the
 	    // listed columns.
 	    PreparedStatement ps = null;
 	    LinkedList<String> params = new LinkedList<String>();
 	    try {
 	      // 验证数据（更新）
 	      POValidate.getInstance().validate(condition, 2);
 	      // 获得数据对象相关信息
 	      BeanInfo binfo = POFactoryUtil.getDataBeanInfo(condition);
 	      // 产生Update SQL
 	      String sql = POFactoryUtil.getUpdateSqlNull2(binfo, condition, value,conList);
 	      // 生成PreparedStatement
 	      ps = conn.prepareStatement(sql);
 	      // 填充参数
 	      int size = binfo.getColSize();
 	      int idx = 1;
 	      Object obj = null;
 	      logger.debug("condition= "+condition);
 	      logger.debug("value= "+value);
 	      // 填充值对象
 	      for (int i = 0; i < size; i++) {
 	    	  
 	        obj = binfo.getColVal(value, i);
 	        // As in update, null fields in value are left out of the SET part.
 	        if (obj != null) {
 	          if (binfo.getColType(i).equals(Date.class)) {
 	            ps.setTimestamp(idx, POFactoryUtil.toSqlDate((Date) obj));
 	          } else {
 	            ps.setObject(idx, obj);
 	          }
 	          idx++;
 	          params.addLast(obj.toString());
 	        }
 	        
 	      }
 	      //填充条件对象参数
 	      for (int i = 0; i < size; i++) {
 	        obj = binfo.getColVal(condition, i);
 	        if (obj != null) {
 	          if (binfo.getColType(i).equals(Date.class)) {
 	            ps.setTimestamp(idx, POFactoryUtil.toSqlDate((Date) obj));
 	          } else {
 	            ps.setObject(idx, binfo.getColVal(condition, i));
 	          }
 	          idx++;
 	          params.addLast(obj.toString());
 	        }
 	      }
 	      logger.debug(sql+ " " +params);
 	      // 执行更新
 	      int executeUpdate = ps.executeUpdate();
 		return executeUpdate;
 	    } catch (Throwable t) {
 	      throw new DAOException("frm.msg.DAOException",t);
 	    } finally {
 	    	clean(ps, null);
 	    }
 	  }
   
  /**
   * update 检查版本号用的
   * @param conn Connection
   * @param condition DataBean
   * @param value DataBean
   * @return int 更新的记录数，成功时为1
   * @throws DAOException
   */
  public static int updateByVer(Connection conn, DataBean condition,
                                        DataBean value) throws DAOException {
    // Optimistic update: condition must carry the version the caller last read, and value receives
    // that version plus one before delegating to update.
    try {
      // 验证数据（更新）
      POValidate.getInstance().validate(condition, 2);
	  // 检查条件对象的版本号
      Method m = condition.getClass().getMethod("getVer", new Class[] {});
      // The getVer result is cast to Number, so a version property of another type fails here and
      // is wrapped as a generic DAOException.
      Number ver = (Number) m.invoke(condition, (Object[]) null);
      if (ver == null) {
        throw new DAOException("frm.msg.DAOException.NoSetVersion"); //"没有版本号"
      }
	  // 值对象的版本号+1, 与getVer同为Integer或Long
      Class verType = m.getReturnType();
      // setVer is looked up on condition's class but invoked on value, so value must be an
      // instance of that class; otherwise invoke fails and the error is wrapped below.
      m = condition.getClass().getMethod("setVer", new Class[] {verType});
      m.invoke(value,nextVer(verType, ver));
      // 更新数据
      int total = POFactory.update(conn, condition, value);
      // When more than one row matched, they have already been updated before this exception;
      // undoing them is left to the caller's rollback.
      if (total > 1) {
        throw new DAOException("frm.msg.DAOException.MultipleRecordsLocked"); //"锁定多条记录"
      }
      if (total == 0) {
        throw new DAOException("frm.msg.DAOException.NotLockRecord"); //"没有锁定记录"
      }
      return total;
    } catch (DAOException e) {
      // Rethrown unchanged so the specific message key survives instead of being wrapped in the
      // generic one.
      throw e;
    } catch (Throwable t) {
      throw new DAOException("frm.msg.DAOException",t);
    }
  }

  /**
   * 版本号+1, 类型与getVer的返回类型(Integer或Long)相同
   */
  private static Number nextVer(Class verType, Number ver) {
    // Only a declared Long type yields a Long; every other type yields an Integer. Example: 41L
    // becomes 42L and 9 becomes 10, while Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
    return Long.class.equals(verType) ? (Number) new Long(ver.longValue() + 1) : new Integer(ver.intValue() + 1);
  }


  /**
   * 按条件对象删除数据
   * @param conn Connection 数据库连接
   * @param condition DataBean 删除条件对象
   * @return int 影响记录数，可能为0
   * @throws Exception 操作异常，一般是SQL操作异常，错误堆栈能得到对应的SQLException
   */
  public static int delete(Connection conn, DataBean condition) {
    // Deletes rows matching every non-null field of condition; the return value is the driver's
    // affected-row count.
    PreparedStatement ps = null;
    LinkedList<String> params = new LinkedList<String>();
    try {
      // 验证数据（删除）
      POValidate.getInstance().validate(condition, 4);
      // 获得数据对象相关信息
      BeanInfo binfo = POFactoryUtil.getDataBeanInfo(condition);
      // 产生删除SQL
      String sql = POFactoryUtil.getDeleteSql(binfo, condition);
      // 生成PreparedStatement
      ps = conn.prepareStatement(sql);
      //填充SQL参数
      int size = binfo.getColSize();
      int idx = 1;
      Object obj = null;
      for (int i = 0; i < size; i++) {
        if (binfo.getColVal(condition, i) != null) {
          obj = binfo.getColVal(condition, i);
          if (binfo.getColType(i).equals(Date.class)) {
            // Dates are converted with toSqlDate and handed to setObject, so the driver picks the
            // SQL type from the converted object.
            ps.setObject(idx, POFactoryUtil.toSqlDate((Date) obj));
          } else {
            ps.setObject(idx, obj);
          }
          idx++;
          params.addLast(obj.toString());
        }
      }
      logger.debug(sql+ " " +params);
      // 执行删除
      int executeUpdate = ps.executeUpdate();
	return executeUpdate;
    } catch (Throwable t) {
      throw new DAOException("frm.msg.DAOException",t);
    } finally {
    	clean(ps, null);
    }
  }

  /**
   * 查询数据记录并加锁（For Update），以便随后更新
   * @param conn Connection 数据库连接
   * @param condition DataBean or Databoen的子类 查询的条件对象
   * @throws Exception 操作异常，主要是SQL异常
   * @return List DataBean的子类的列表，查询的结果对象
   */
  public static <T extends DataBean>  List<T> selectForUpdate(Connection conn, T condition) {
    // Appends a FOR UPDATE clause, so the matched rows stay locked until the caller's transaction
    // ends; with auto-commit on, the lock is released as soon as the statement completes.
    PreparedStatement ps = null;
    ResultSet rs = null;
    LinkedList<String> params = new LinkedList<String>();
    try{
      // 验证数据（查询）
      POValidate.getInstance().validate(condition, 8);
      // 获得数据对象相关信息
      BeanInfo binfo = POFactoryUtil.getDataBeanInfo(condition);
      // 产生查询SQL
      String sql = POFactoryUtil.getSelectSql(binfo,condition);
      // 添加lock关键字
      sql += " For Update ";
      // 生成PreparedStatement
      ps = conn.prepareStatement(sql);
      // 填充参数
      int size = binfo.getColSize();
      int idx = 1;
      // Values are bound as-is with setObject, without the Date conversion that update and delete
      // apply.
      for (int i =0; i<size; i++ ){
        if (binfo.getColVal(condition,i) !=null){
          ps.setObject(idx, binfo.getColVal(condition,i));
          idx ++ ;
          params.addLast(binfo.getColVal(condition,i).toString());
        }
      }
      logger.debug(sql+ " " +params);
      // 执行查询
      rs = ps.executeQuery();
      // 封装查询结果到List中
      List<T> dataBeansFromResultSet = POFactoryUtil.getDataBeansFromResultSet(
          condition, rs);
	// Result rows are turned into beans of the condition's type by POFactoryUtil.
	return dataBeansFromResultSet;
    }catch (Throwable t) {
      throw new DAOException("frm.msg.DAOException",t);
    }finally{
    	clean(ps, rs);
    }
  }

  /**
   * 用于悲观锁定的操作
   * 调用者只需要初始化好主键或其它唯一标识条件类，即可返还数据库中同一条的数据
   * @param conn Connection 数据库连接
   * @param condition DataBean or Databoen的子类 查询的条件对象
   * @throws Exception 操作异常，错误堆栈包含SQLException
   * @return DataBean or Databoen的子类 加锁得到的结果对象
   */
  public static <T extends DataBean> T lockByVersion(Connection conn, T condition) {
    // ps and rs are never assigned in this method, so the clean call in finally has nothing to
    // close; selectForUpdate closes its own resources.
    PreparedStatement ps = null;
    ResultSet rs = null;

    // The version is an Integer or a Long, as the bean's getVer returns it.
    Number ver = null;

    try {
      // 获得版本号
      Method m = condition.getClass().getMethod("getVer", new Class[] {});
      ver = (Number) m.invoke(condition, (Object[]) null);
      // The declared return type is remembered so that the matching setVer can be found and the
      // next version created with the same wrapper type.
      Class verType = m.getReturnType();

      if (ver == null) {
        throw new DAOException("frm.msg.DAOException.NoSetVersion"); //"没有版本号"
      }
      // 加锁获得数据对象
      List<T> li = selectForUpdate(conn, condition);
      // Exactly one row must match; zero and several rows raise different message keys.
      if (li.size() == 0) {
        throw new DAOException("frm.msg.DAOException.NotLockRecord"); //"没有锁定记录"
      } else if (li.size() > 1) {
        throw new DAOException(
            "frm.msg.DAOException.MultipleRecordsLocked"); //", 锁定多条记录"
      } else {
		// 更新数据版本号
        Object val = condition.getClass().newInstance();
        m = condition.getClass().getMethod("setVer", new Class[] {verType});
        m.invoke(val,nextVer(verType, ver));
        // The returned bean gets the same new version, so it mirrors the database. Example: ver 3
        // locks the row, stores 4, and the caller receives a bean showing 4 for a later
        // updateByVer.
        m.invoke(li.get(0),nextVer(verType, ver));
        // The row count from this update is not checked; the row is already held by the lock taken
        // above.
        update(conn,condition,(DataBean)val);
      }
		return li.get(0);

    }catch (DAOException e) {
      throw e;
    }catch (Throwable t) {
      throw new DAOException("frm.msg.DAOException",t);
    }finally{
    	clean(ps, rs);
    }
  }

  /**
   * <p>方法描述： 根据DataBean查询记录数</p>
   * @param conn Connection 数据库连接
   * @param condition DataBean or Databoen的子类 查询的条件对象
   * @throws Exception 操作异常，主要是SQLException
   * @return int 查询到的记录结果数
   */
  public static int count(Connection conn, DataBean condition){
    // Skips POValidate and builds its SQL directly instead of going through POFactoryUtil.
    PreparedStatement ps = null;
    ResultSet rs = null;
    LinkedList<String> params = new LinkedList<String>();
    try{
      // 获得数据对象相关信息
      BeanInfo binfo = POFactoryUtil.getDataBeanInfo(condition);
      // 生成查询SQL
      StringBuffer sql = new StringBuffer();
      // WHERE 1=1 lets every test be appended with AND; a condition with no non-null fields counts
      // the whole table. Example: status='A' and type=2 gives two "AND col=?" tests.
      sql.append("SELECT COUNT(*) AS POCOUNT FROM ").append(binfo.getTabName()).
          append( " WHERE 1=1");
      int size = binfo.getColSize();
      for (int i =0; i<size; i++ ){
        if (binfo.getColVal(condition,i) !=null)
          sql.append(" AND " ).append(binfo.getColName(i)).append("=?");
      }
      ps = conn.prepareStatement(sql.toString());
      // 填充SQL参数
      int idx = 1;
      // This second pass must skip exactly the same null fields as the first one, or the
      // placeholders and bound values fall out of step.
      for (int i =0; i<size; i++ ){
        if (binfo.getColVal(condition,i) !=null){
          ps.setObject(idx, binfo.getColVal(condition,i));
          idx ++ ;
          params.addLast(binfo.getColVal(condition,i).toString());
        }
      }
      logger.debug(sql+ " " +params);

      // 执行查询
      rs = ps.executeQuery();
      // COUNT(*) always returns one row, so the result of next() is not checked.
      rs.next();
	  // 返回记录数
      int total= rs.getInt("POCOUNT");
	return total;
    }catch (Throwable t) {
      throw new DAOException("frm.msg.DAOException",t);
    }finally{
    	clean(ps, rs);
    }
  }

  /**
   * 按照给定条件对象查询数据，并将结果返回到List 中
   * @param conn Connection 数据库连接
   * @param condition DataBean or Databoen的子类 查询的条件对象
   * @throws Exception 操作异常，主要是SQLException
   * @return List DataBean的子类的列表，查询的结果对象
   */
  public static <T  extends DataBean> List<T>  select(Connection conn, T condition) {
    // Returns every row matching all non-null fields of condition, built as beans of condition's
    // type.
    PreparedStatement ps = null;
    ResultSet rs = null;
    LinkedList<String> params = new LinkedList<String>();
    try{
          // 验证数据（查询）
      POValidate.getInstance().validate(condition, 8);
        // 获得数据对象相关信息
      BeanInfo binfo = POFactoryUtil.getDataBeanInfo(condition);
        // 产生查询SQL
      String sql = POFactoryUtil.getSelectSql(binfo,condition);
        // 生成PreparedStatement
      ps = conn.prepareStatement(sql);
        // 填充SQL参数
      int size = binfo.getColSize();
      int idx = 1;
      for (int i =0; i< size; i++ ){
        if (binfo.getColVal(condition,i) !=null){
          ps.setObject(idx, binfo.getColVal(condition,i));
          idx ++;
          params.addLast(binfo.getColVal(condition,i).toString());
        }
      }
      logger.debug(sql+ " " +params);
          // 执行查询
      rs = ps.executeQuery();
          // 这张结果集封装成DataBean 对象，并保存到List中
      List<T> dataBeansFromResultSet = POFactoryUtil.getDataBeansFromResultSet(
          condition, rs);
	return dataBeansFromResultSet;
    }catch (Throwable t) {
      throw new DAOException("frm.msg.DAOException",t);
    }finally{
    	clean(ps, rs);
    }
  }

  /**
   * 按照给定条件对象查询数据，并将结果返回到DynaBean列表中。
   * @param conn Connection 数据库连接
   * @param condition DataBean 查询的条件对象
   * @param dynaBeanName String 保存成对象的classname
   * @throws Exception 操作异常，主要是SQLException
   * @return  List<DynaBean> 查询到的动态Bean结合
   */
  public static List<DynaBean> select(Connection conn, DataBean condition, String dynaBeanName) {
    // Runs the same query as the typed select, but the rows are wrapped by
    // getDynaBeansFromResultSet under dynaBeanName instead of being built as condition's class.
    PreparedStatement ps = null;
    ResultSet rs = null;
    LinkedList<String> params = new LinkedList<String>();
    try{
          // 验证数据（查询）
      POValidate.getInstance().validate(condition, 8);
        // 获得数据对象相关信息
      BeanInfo binfo = POFactoryUtil.getDataBeanInfo(condition);
        // 产生查询SQL
      String sql = POFactoryUtil.getSelectSql(binfo,condition);
        // 生成PreparedStatement
      ps = conn.prepareStatement(sql);
        // 填充SQL参数
      int size = binfo.getColSize();
      int idx = 1;
      for (int i =0; i< size; i++ ){
        if (binfo.getColVal(condition,i) !=null){
          ps.setObject(idx, binfo.getColVal(condition,i));
          idx ++;
          params.addLast(binfo.getColVal(condition,i).toString());
        }
      }
      logger.debug(sql+ " " +params);
          // 执行查询
      rs = ps.executeQuery();
          // 这张结果集封装成DynaBean 对象，并保存到List中
      List<DynaBean> dynaBeansFromResultSet = POFactoryUtil.getDynaBeansFromResultSet(
          dynaBeanName, rs);
	return dynaBeansFromResultSet;
    }catch (Throwable t) {
      throw new DAOException("frm.msg.DAOException",t);
    }finally{
    	clean(ps, rs);
    }
  }


  /**
   * 按照给定条件对象查询的主键，该方法当前不支持联合主键的情况
   * 调用数据库的函数或存储过程，完成取值操作
   * @param conn Connection 数据库连接
   * @param bean DataBean 或 DataBean的子类 待取主键的DataBean对象
   * @throws Exception 操作异常，错误堆栈信息包含SQLException信息
   * @return Long 主键的Long型值
   */
  public static Long getLongPriKey(Connection conn, DataBean bean) {
    // These steps run outside any try block, so errors from the metadata lookup or MessageService
    // propagate unwrapped.
    BeanInfo binfo = POFactoryUtil.getDataBeanInfo(bean);
    // 以"PROC:"开头的配置表示调用存储过程，否则按函数查询
    String sql = MessageService.getInstance().
                                 getMessage("frm.sql.po.getpk");
    
    // In the procedure form the message is formatted with the full table name and the five
    // characters of "PROC:" are cut off before the call is prepared.
    if(sql.startsWith("PROC:")){
    	System.out.println("binfo.getTabName()"+binfo.getTabName());
    	sql=MessageService.getInstance().
        getMessage("frm.sql.po.getpk",binfo.getTabName());
    	System.out.println("binfo.1getTabName()"+sql);
    	System.out.println("binfo.1getTabName()"+sql.substring(5));
    	return getLongPkByCallProcedure(conn,sql.substring(5));
    }else{
		System.out.println("binfo.getTabName()" + binfo.getTabName());
		System.out.println("binfo.getTabName()" + sql);
		System.out.println("binfo.getTabName()" + binfo.getTabName().substring(3));
		System.out.println("binfo.getTabName()" + new Object[] { binfo.getTabName().substring(3) });
		// Otherwise the configured text is used as a MessageFormat pattern whose argument {0} is
		// the table name without its first three characters; a table name shorter than three
		// characters throws StringIndexOutOfBoundsException.
		return getLongPkByCallFunc(conn, MessageFormat.format(sql, new Object[] { binfo.getTabName().substring(3) }));
	}
  }
  /**
   * 获得的DataBean对象的主键Int型值。
   * 调用数据库的函数或存储过程，获得DataBean类的对象的主键值。
   * @param conn Connection 数据库连接
   * @param bean DataBean 待取主键的DataBean对象
   * @throws Exception 操作异常，错误堆栈包含SQLException信息
   * @return Integer 取得到到主键值，一般用于设置后插入
   */
  public static Integer getIntPriKey(Connection conn,DataBean bean) {
    // intValue keeps only the low 32 bits, so a key above Integer.MAX_VALUE comes back wrapped.
    return getLongPriKey(conn,bean).intValue();
  }
  
  /**
   * 通过数据库函数查询获取主键
   * @param conn
   * @param sql
   * @return Long 主键值
   */
  private static Long getLongPkByCallFunc(Connection conn ,String sql){
	Statement st = null;
	ResultSet rs = null;
	try{
		st = conn.createStatement();
		rs = st.executeQuery(sql);
		// A query returning no row makes getLong throw, and that error is wrapped as a
		// DAOException.
		rs.next();
		// getLong returns 0 for SQL NULL, so a null key comes back as 0 rather than null.
		Long l = rs.getLong(1);
		return l;
	}catch (Throwable t) {	    	logger.error("sql :" + sql);
      throw new DAOException("frm.msg.DAOException",t);
    }finally{
    	clean(st, rs);
    }
  }
  
  //从数据库过程获取主键
  private static Long getLongPkByCallProcedure(Connection conn ,String sql){
	CallableStatement cs = null;
	ResultSet rs = null;
	try{
		System.out.println("binfo.2getTabName()"+sql);
		cs = conn.prepareCall(sql);
		// The first placeholder of the configured call must be the OUT parameter, registered as
		// NUMERIC.
		cs.registerOutParameter(1, Types.NUMERIC);
		cs.execute();
		// As with the function form, a NULL output is read as 0.
		Long l = cs.getLong(1);
		return l;
	}catch (Throwable t) {	
      throw new DAOException("frm.msg.DAOException",t);
    }finally{
    	clean(cs, rs);
    }
  }
  /**
   *  方法描述：UR隔离级别
   * @param conn
   * @param condition
   * @return <T extends DataBean> List<T>
   */
  public static <T extends DataBean> List<T> selectWithUR(Connection conn, T condition) {
    // Appends the " with ur" clause, which asks for uncommitted-read isolation so the query can
    // see rows from transactions that have not yet committed.
    PreparedStatement ps = null;
    ResultSet rs = null;
    LinkedList<String> params = new LinkedList<String>();
    try{
      // 验证数据（查询）
      POValidate.getInstance().validate(condition, 8);
      // 获得数据对象相关信息
      BeanInfo binfo = POFactoryUtil.getDataBeanInfo(condition);
      // 产生查询SQL
      String sql = POFactoryUtil.getSelectSql(binfo, condition) + " with ur";
      // 生成PreparedStatement
      ps = conn.prepareStatement(sql);
      // 填充参数
      int size = binfo.getColSize();
      int idx = 1;
      for (int i = 0; i < size; i++) {
        if (binfo.getColVal(condition, i) != null) {
          ps.setObject(idx, binfo.getColVal(condition, i));
          idx++;
          params.addLast(binfo.getColVal(condition, i).toString());
        }
      }
      logger.debug(sql+ " " +params);
      // 执行查询
      rs = ps.executeQuery();
      // 封装查询结果到List中
      List<T> dataBeansFromResultSet = POFactoryUtil.getDataBeansFromResultSet(condition,
          rs);
	return dataBeansFromResultSet;
    } catch (Throwable t) {
      throw new DAOException("frm.msg.DAOException",t);
    } finally {
      clean(ps, rs);
    }
  }
  
  /**
   * 方法描述：UR隔离级别查询，结果封装为DynaBean列表
   * @param conn
   * @param condition
   * @param dynaBeanName
   * @return List<DynaBean>
   */
  public static List<DynaBean> selectWithUR(Connection conn, DataBean condition, String dynaBeanName) {
	    // The DynaBean variant of the uncommitted-read query; parameters are bound exactly as in
	    // the typed version.
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    LinkedList<String> params = new LinkedList<String>();
	    try{
	          // 验证数据（查询）
	      POValidate.getInstance().validate(condition, 8);
	        // 获得数据对象相关信息
	      BeanInfo binfo = POFactoryUtil.getDataBeanInfo(condition);
	        // 产生查询SQL
	      String sql = POFactoryUtil.getSelectSql(binfo,condition) + " with ur";
	        // 生成PreparedStatement
	      ps = conn.prepareStatement(sql);
	        // 填充SQL参数
	      int size = binfo.getColSize();
	      int idx = 1;
	      for (int i =0; i< size; i++ ){
	        if (binfo.getColVal(condition,i) !=null){
	          ps.setObject(idx, binfo.getColVal(condition,i));
	          idx ++;
	          params.addLast(binfo.getColVal(condition,i).toString());
	        }
	      }
	      logger.debug(sql+ " " +params);
	          // 执行查询
	      rs = ps.executeQuery();
	          // 这张结果集封装成DynaBean 对象，并保存到List中
	      List<DynaBean> dynaBeansFromResultSet = POFactoryUtil.getDynaBeansFromResultSet(
	          dynaBeanName, rs);
		return dynaBeansFromResultSet;
	    }catch (Throwable t) {
	      throw new DAOException("frm.msg.DAOException",t);
	    }finally{
	    	clean(ps, rs);
	    }
	  }
  
  /**
   * 方法描述： 获得指定主键的数据对象bean
   *@param conn
   *@param bean
   *@return <T extends DataBean> T
   */
  public static <T extends DataBean> T getByPriKey(Connection conn, T bean) throws DAOException{

    // Matches on every non-null field of bean, not only its key; when several rows match, the
    // first one returned by the query is used, and null is returned when none match.
    List<T> li = select(conn, bean);

    if (li != null && li.size()>0){
      return li.get(0);
    }else{
      return null;
    }
  }

  /**
   * 方法描述： 关闭资源
   *@param ps
   *@param rs
   */
  public static void clean(Statement ps, ResultSet rs) {
    // The result set is closed before its statement. If rs.close throws, the statement is left
    // unclosed, and because this runs from finally blocks, the DAOException thrown here replaces
    // any exception already propagating.
    try {
      if (rs != null) {
        rs.close();
      }
      if (ps != null) {
        ps.close();
      }
    } catch (Throwable t) {
      throw new DAOException("frm.msg.DAOException",t);
    }
  }
}
