/*
 * A manual exercise of the expression builder: each instance method assembles a SelectStatement,
 * prints its SQL and parameters, and runs it. main runs only oneTab, on a connection opened by
 * getCon.
 */
package com.oblelix.po.exp;

import com.oblelix.po.POFactoryUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Test {
	
	
	public static Connection getCon() throws Exception{		
		// Registers the JDBC driver by class name before DriverManager is asked for a connection.
		Class.forName("oracle.jdbc.driver.OracleDriver");
		String Url="jdbc:oracle:thin:@172.16.20.133:1521:orcl";
		// 登录名和密码取自系统属性 db.user、db.password
		String user=System.getProperty("db.user");
		Connection con=DriverManager.getConnection(Url, user, System.getProperty("db.password"));
		return con;		
	}
	
   public static void showResult(ResultSet rs) throws Exception{
	   // Maps every row to dynamic beans named "Test" and prints each one.
	   List result = POFactoryUtil.getDynaBeansFromResultSet("Test", rs);
       for(int i=0;i<result.size();i++)
    	   System.out.println(result.get(i));
   }
   public static void showParams(List params){
	   System.out.println("=========params===========");
	   for(int i=0;i<params.size();i++){
		   System.out.println( params.get(i));
	   }
   }
    
	public void oneTab(Connection conn) throws Exception {
	    ArrayList li = new ArrayList();
	    li.add("1");
	    li.add("2");
	    li.add("3");
	    
  	    SelectStatement ss = SqlExp.create();
		// Three conditions are added to Where in order: a Like pattern, an IN over the list li,
		// and an equality.
		ss.add( SqlExp.crtFrom().add(SqlExp.from("fs_file_info")))
		  .add( SqlExp.crtWhere()
				  .add(SqlExp.like("file_name","D%"))
		          .add( SqlExp.in("App_ID",li))
				  .add(SqlExp.eq("file_name","d") )
				  
				  );
		System.out.println(ss.toString());
		// The returned beans are discarded; only the printed SQL and any exception matter here.
		ss.Query(conn, "test");
	}
	public void MultTab(Connection conn) throws Exception {
	
		SelectStatement ss = SqlExp.create();
		// Two tables, the second aliased, linked by a raw-string condition in Where plus a date
		// range built with and.
		ss.add( SqlExp.crtFrom().add( SqlExp.from("pqr_main")).add(SqlExp.from("pqr_part","part")))
		  .add( SqlExp.crtWhere()
				  .add("part.pqr_no=Pqr_main.pqr_no")
				  .add(SqlExp.and(
		  	  			SqlExp.be("pqr_systemdate", new Date()),
						SqlExp.le("pqr_systemdate", new Date())
	  					))	
				  )
				  .add( SqlExp.crtOrderBy().add(SqlExp.orderAsc("pqr_systemdate")));
		
		String sql = ss.genSql();
		
		
		List li = ss.getParams();
	
		System.out.println( sql);
		showParams(li);
		
		// Opens a fresh connection through getCon instead of using conn, and reads the result set
		// returned by Query(Connection).
		ResultSet rs = ss.Query(getCon());
		showResult( rs);
}
public void joinTab(Connection conn) throws Exception {
		
	SelectStatement ss = SqlExp.create();
	// A Select list with one aliased column, read from a left join of the two tables.
	ss.add( SqlExp.crtSelect()
			.add(SqlExp.select("par_name","Name"))
			.add(SqlExp.select("PQR_no"))
			.add(SqlExp.select("ok")))
	  .add( SqlExp.crtFrom().add( SqlExp.LeftJoin("pqr_main","pqr_part","pqr_part.pqr_no=pqr_main.pqr_no")))
	  .add( SqlExp.crtWhere()
			  .add(SqlExp.and(
	  	  			SqlExp.be("pqr_systemdate", new Date()),
					SqlExp.le("pqr_systemdate", new Date())
  						))	
			  )
			  .add( SqlExp.crtOrderBy().add(SqlExp.orderAsc("pqr_systemdate")));
	
	String sql = ss.genSql();
	List li = ss.getParams();
	                                 
	System.out.println( sql);
	showParams(li);
	
	ResultSet rs = ss.Query(getCon());
	showResult( rs);
}

public void other(Connection conn,String name,Date dt,String own_id) throws Exception {
}

public static void  main(String args[]) throws Exception{
	System.out.println("==============");
	Test tt = new Test();
	
	
    // Only oneTab runs, on a connection from getCon.
    tt.oneTab(Test.getCon());
	
}

}
