/*
 * Runs a receiver thread bound to one queue address that reads one message at a time through a
 * driver from the adapter, then either hands it to a SyncMsgExcAgent thread or stores it in the
 * file server together with a tracking record. The database transaction is closed before the
 * driver is committed. On any failure the driver is rolled back, the transaction is closed with
 * false and the queue is reported to AgentMng as unavailable. Before each read run asks AgentMng
 * whether the queue is usable, pauses when doTask reports an empty queue and waits longer while
 * the queue is marked unreachable.
 */
package com.oblelix.de2.agents;

import com.oblelix.de2.DEConstant;
import com.oblelix.de2.DEDriver;
import com.oblelix.de2.DEDriverAdapter;
import com.oblelix.de2.DEMessage;
import com.oblelix.de2.infox.DEInfoXDriver;
import com.oblelix.de2.po.DeMsgInfoPO;
import com.oblelix.fileserver.FileServerService;
import com.oblelix.framework.services.DBService;
import com.oblelix.monitor.BaseThread;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.HashMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ReciveAgent extends BaseThread
{
  private static Logger loger = LogManager.getLogger(ReciveAgent.class);
  private String address;
  private volatile boolean stopFlag = false;
  private int success;
  private int failed;
  private static int syncCount = 0;
  private DEDriverAdapter driAdapter ;
  private AgentMng mng;

  public String getDesc()
  {
    return "";
  }

  public String getSummary()
  {
    return "接收消息成功" + this.success + "条，失败" + this.failed + "条！";
  }

  /**
   * Returns the elapsed milliseconds of one receive, or -100 when the driver had no message; the
   * -100 path still passes through finally, which closes the driver and closes the transaction
   * with false.
   */
  private long  doTask()
  {
    long st= 0;
    Object txn = null;
    Connection conn = null;
    DEDriver driver = null;
    DEMessage deMsg = null;
    DeMsgInfoPO po = null;
    try
    {
      st = System.currentTimeMillis();
      txn = DBService.getInstance().getTransaction(DBService.NonContainedTxnManager);
      conn = DBService.getInstance().getConnection();

      HashMap<String, Object> map = new HashMap<String, Object>();
      // Opens the driver for reading on this agent's address, with the adapter name as the
      // component; the same map is passed on to readMessage.
      map.put(DEConstant.DE_DRIVER_PARAM_OPENTYPE, DEConstant.DE_DRIVER_PARAM_OPENTYPE_READ );
      map.put( DEConstant.DE_DRIVER_PARAM_ADDRESS , this.address );
      map.put(DEConstant.DE_DRIVER_PARAM_COMPONENT, this.driAdapter.getAdapterName() );
      driver = this.driAdapter.getDriverInstance();
      driver.open(conn, map);

      deMsg = driver.readMessage(conn,map);
      if( deMsg == null){
        return -100;

      }
      loger.debug( "接收异步消息：" + MsgUtils.genDebugInfo(deMsg));

      // Sync priority with a REPLY_ADDRESS head marks a synchronous request. It is handed to its own
      // daemon thread and is not stored. syncCount is a static counter incremented without
      // synchronization, so thread names may repeat.
      if ((deMsg.getPriority().intValue() == DEMessage.PRIORITY_SYNC) && (deMsg.getHeads() != null) && (deMsg.getHeads().get("REPLY_ADDRESS") != null))
      {
        Thread t = new Thread( new SyncMsgExcAgent( deMsg ,this.driAdapter ) , "SyncExc-" + syncCount++ );
        t.setDaemon(true);
        t.start();
      }
      else
      {

        // The message is serialized with the adapter's convertor and saved as a file under its
        // destination; the returned file id links the file to the tracking record written next on
        // the same connection.
        byte[] data = this.driAdapter.getMsgConvertor().convert(deMsg);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);

        Long fid = FileServerService.getInstance().writeFile(conn,
                this.driAdapter.getAdapterName(), deMsg.getDestination(),
                "DeRcvMsg.dat", bais, null);

        //保存消息
        po = MsgUtils.saveMsgToDB(conn, this.driAdapter.getAdapterName(), DEConstant.DE_MSG_RCV, deMsg, fid);
      }

      // The database work is closed with true before the driver commits, so if driver.commit
      // throws, the catch below rolls back the driver while the stored file and record have
      // already been closed with true.
      DBService.getInstance().closeTransaction(DBService.NonContainedTxnManager, txn, true);
      DBService.getInstance().closeConnection(conn);
      // Clearing both references tells the catch and finally blocks that the transaction and
      // connection are already closed.
      txn = conn = null;

      driver.commit();

      // po is null on the sync path, so this log entry then carries no message details.
      loger.info( "接收消息成功：" + MsgUtils.genDebugInfo(po) );
      this.success += 1;
    }
    catch (Throwable e)
    {
      loger.error( "接收消息失败：" + this.address, e);
      this.failed += 1;
      try{
        // DEInfoXDriver's rollback takes the exception message, while other drivers use the
        // no-argument rollback.
        if( driver instanceof DEInfoXDriver ){
            //infox 有自己的特殊性需要进行处理
            ((DEInfoXDriver) driver).rollback(e.getMessage());
        }else{
            driver.rollback();
        }
      }catch(Throwable t ){
        loger.error( "Driver Rollbakc错误",t);
      }

      try{
        if( txn != null ){
            DBService.getInstance().closeTransaction(DBService.NonContainedTxnManager, txn, false);
        }
        if( conn != null ){
            DBService.getInstance().closeConnection(conn);
        }
        // Cleared so that the finally block does not close them a second time.
        txn = conn = null;
      }catch(Throwable t ){
        loger.error( "Driver关闭事务或数据库连接错误",t);
      }

        // Marks the queue unavailable, so run stops reading it until the manager reports it usable
        // again; a driver that was never created gives a null URL.
        mng.changeQueueStatus(driver!= null ? driver.getURL() : null, false);
    }finally{

      try{
        driver.close();
      }catch(Throwable t ){
        loger.error("Driver关闭出错",t);
      }

      try{
        if( txn != null ){
            DBService.getInstance().closeTransaction(DBService.NonContainedTxnManager, txn, false);
        }
        if( conn != null ){
            DBService.getInstance().closeConnection(conn);
        }
      }catch(Throwable t ){
        loger.error( "Driver关闭事务或数据库连接错误",t);
      }
    }

    return System.currentTimeMillis() - st ;
  }



  public ReciveAgent(DEDriverAdapter driAdapter , AgentMng mng , String address, ThreadGroup g,
      String name)
  {
    super(g, name);
    setType(AgentConstant.AGENT_TYPE_RCV);
    this.address = address;
    this.driAdapter = driAdapter;
    this.mng = mng;
  }

  public void run()
  {
    register();

    // Same startup delay as MsgExcAgent: up to 1201 sleeps of START_WAITING_INTERVAL, ended early
    // by stopFlag.
    int i = 1200;
    for (; (!this.stopFlag) && (i >= 0); i--)
    {
      try
      {
        Thread.sleep(AgentConstant.START_WAITING_INTERVAL);
      }
      catch (Throwable t)
      {
      }

    }

    long time = 0;
    while (!this.stopFlag)
    {
      if( mng.checkQueueStatus(address)){
        time = 0;
        try{
          time = doTask();
        }
        catch (Throwable e)
        {
          loger.error("doTask执行错误",e);
        }
        if( time > 0){
          loger.info( "处理消息用时 ：" + time + "ms." );
        }
        else if( time == -100){
            loger.info( "[" + this.address + "] 队列为空,休息 [" + AgentConstant.RCV_AGENT_SLEEP + "ms]" );
            for( i= 50; (!this.stopFlag) && (i>=0) ; i-- ){
              try{
                Thread.sleep(AgentConstant.RCV_AGENT_SLEEP_INTERVAL);
              }catch( Throwable t){}
            }


        }
      }
    	else
    	{
    	  // While AgentMng reports the queue as unusable, each pass only waits
    	  // QUEUES_UNREACHABLE_WAIT and does not read.
    	  try{
    	    Thread.sleep(AgentConstant.QUEUES_UNREACHABLE_WAIT);
    	  }catch(Throwable t){}
    	}
    }
    remove();
  }

  public void stopThread()
  {
    this.stopFlag = true;
  }
}
