/*
 * Wraps one IBM MQ queue manager connection and one open queue for an address of the form
 * host:port:channel:ccsid:queueManager:queue. A caller constructs it and calls open for input or
 * output. It then uses send, recive, commit, rollback or putToDeadLetterQueue, and finally close,
 * which releases the queue, the connection and the pool token taken by open. send1 and recive1 run
 * that whole sequence for one message each, and a static block installs a shared connection pool
 * for all instances.
 */
package com.oblelix.de2.mq;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPoolToken;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.MQSimpleConnectionManager;

import java.util.Hashtable;


public class MQDriver2 {

    /**
     * Thirty minutes in milliseconds (1,800,000), used as the pool's timeout.
     */
    public static final int POOL_CONN_LIVE_TIME=30*60*1000;
    public static final int POOL_CONN_SIZE=50;

    public static final String OPEN_TYPE_OUTPUT="OUTPUT";
    public static final String OPEN_TYPE_INPUT="INPUT";

    public static final String ADR_IP="hostname";
    public static final String ADR_PORT="port";
    public static final String ADR_CHANNEL="channel";
    public static final String ADR_MQM="mqm";
    public static final String ADR_QUEUE="que";
    public static final String ADR_CCSID="CCSID";

    /**
     * Milliseconds a get waits before reporting no message, here 60 seconds; it is public and
     * mutable, so a change affects every later receive.
     */
    public static int WAIT_ON_QUEUE_TIME = 60*1000;

    public static final String DEAD_QUEUE_NAME = "SYSTEM.DEAD.LETTER.QUEUE";
    public static final int FAIL_COUNT_TO_DEADQUEUE = 5;

    private MQPoolToken      token = null;
    private MQQueueManager mqm = null;
    private MQQueue que = null;
    /**
     * Address parts keyed by the MQ connection property names, passed as the properties table to
     * the queue manager constructor.
     */
    private Hashtable params = new Hashtable();

    static {
        MQEnvironment.disableTracing();
        MQSimpleConnectionManager myConnMan = new MQSimpleConnectionManager();
        myConnMan.setActive(0);
        myConnMan.setTimeout(POOL_CONN_LIVE_TIME);
        myConnMan.setHighThreshold(POOL_CONN_SIZE);
        MQEnvironment.setDefaultConnectionManager(myConnMan);

        MQException.log = null;
    }

    /**
     * Example: "mqhost:1414:APP.SVRCONN:819:QM1:IN.Q" gives host mqhost, port 1414, channel
     * APP.SVRCONN, CCSID 819, manager QM1 and queue IN.Q. Fewer than six fields throw
     * ArrayIndexOutOfBoundsException, and a non-numeric port or CCSID throws
     * NumberFormatException.
     */
    public MQDriver2(String address){
        String[] tmp=address.split(":");

        params.put(ADR_IP,tmp[0]);
        params.put(ADR_PORT,new Integer(tmp[1]));
        params.put(ADR_CHANNEL,tmp[2]);
        params.put(ADR_CCSID,new Integer(tmp[3]));
        params.put(ADR_MQM,tmp[4]);
        params.put(ADR_QUEUE,tmp[5]);

    }

    /**
     * Takes a pool token before connecting, so the connection goes through the pool set up in the
     * static block; close gives the token back.
     */
    public void open(String type) throws Exception{
        addMQMPool();
        mqm=new MQQueueManager((String)params.get(ADR_MQM),params);

        int opt = 0;
        if(OPEN_TYPE_OUTPUT.equals(type)){
            // output, inquire, fail if quiescing, bind not fixed
            opt = 41008;
        }else{
            // shared input, inquire, fail if quiescing
            opt = 8226;
        }
        que=mqm.accessQueue((String)params.get(ADR_QUEUE),
                                 opt
                             );
    }

    public void send(MQMessage msg)throws Exception{
        MQPutMessageOptions  pmo = new MQPutMessageOptions();
        pmo.options = 0;
        pmo.options += 2;
        que.put(msg, pmo);
    }

    /**
     * A null message is replaced by a new one. It returns null when nothing arrives within
     * WAIT_ON_QUEUE_TIME and rethrows every other MQ error.
     */
    public MQMessage recive(MQMessage msg)throws Exception{
        MQGetMessageOptions  gmo = new MQGetMessageOptions();
        gmo.waitInterval = WAIT_ON_QUEUE_TIME;
        gmo.options=1;
        gmo.options += 65536;
        gmo.options += 2;
        try{
            if(msg == null)
                msg=new MQMessage();
            que.get(msg, gmo);
            return msg;
        }catch(MQException e){
            if(e.reasonCode==MQException.MQRC_NO_MSG_AVAILABLE)
                return null;
            else
                throw e;
        }    
    }


    public void close()throws Exception{
        try{
            try{
                if(que != null && que.isOpen()){
                    que.close();
                }
            }finally{
                // The queue manager is closed and disconnected even when closing the queue fails.
                if(mqm != null && mqm.isOpen())
                    mqm.close();
                if(mqm != null && mqm.isConnected())
                    mqm.disconnect();
            }
        }catch(Exception e){
            throw e;
        }finally{
            // Runs even if closing or disconnecting fails, so the pool token is released in every
            // case.
            removeMQMPool();
        }

    }


    /**
     * Does nothing before open, when no queue manager exists; rollback behaves the same way.
     */
    public void commit() throws Exception{
        try{
            if(mqm != null)
                mqm.commit();
        }catch(Exception e){
            throw e;
        }
    }

    public void rollback() throws Exception{
        try{
            if(mqm != null)
                mqm.backout();
        }catch(Exception e){
            throw e;
        }
    }

    private void addMQMPool(){
        token = MQEnvironment.addConnectionPoolToken();
    }

    private void removeMQMPool(){
        if(token != null){
            MQEnvironment.removeConnectionPoolToken(token);
            token = null;
        }
    }

    /**
     * A null name selects SYSTEM.DEAD.LETTER.QUEUE on the already connected manager, so open must
     * have been called first. The dead-letter queue is closed in all cases.
     */
    public void putToDeadLetterQueue(String deadQueueName,MQMessage msg) throws Exception{
        MQQueue deadQueue = null;
        try {
            int opt = 41008;
            deadQueue=mqm.accessQueue(deadQueueName != null?deadQueueName:DEAD_QUEUE_NAME, opt);
            deadQueue.put(msg);
        } catch (Exception e) {
            throw e;
        }finally{
            if(deadQueue != null)
                deadQueue.close();
        }
    }

    /**
     * Uses its own driver and connection: open, put and commit, with rollback on failure and close
     * in every case, so the message is committed before this returns.
     */
    public static void send1(String address, MQMessage msg) throws Exception{
        MQDriver2 driver = null;
        try{
            driver= new MQDriver2(address);
            driver.open(MQDriver2.OPEN_TYPE_OUTPUT);
            driver.send(msg);
            driver.commit();

        }catch(Exception e){
            if(driver != null)
                driver.rollback();
            throw e;
        }finally{
            if(driver != null)
                driver.close();
        }
    }

    /**
     * Same one-shot pattern as send1 for a get; returns null, after committing, when nothing
     * arrives within the wait interval.
     */
    public static MQMessage recive1(String address, MQMessage msg) throws Exception{
        MQDriver2 driver = null;
        try{
            driver = new MQDriver2(address);
            driver.open(MQDriver2.OPEN_TYPE_INPUT);

            msg = driver.recive(msg);

            driver.commit();

            return msg;
        }catch(Exception e){
            if(driver != null)
                driver.rollback();
            throw e;
        }finally{
            if(driver != null)
                driver.close();
        }
    }

  /**
   * Manual load test that sends 10000 numbered UTF-8 text messages, each through send1 with its
   * own connection.
   */
  public static void main(String argv[]) throws Exception{
      long st=0;
      try{

        String address = "192.168.3.187:1818:SYSTEM.ADMIN.SVRCONN:1381:TMQ:TQ";

        for(int i=0; i < 10000; i++){
            System.out.println("------> send " + i);
            MQMessage sendMsg=new MQMessage();
            sendMsg.messageId=(new Integer(i)).toString().getBytes();
            sendMsg.write(("hello 123 中文！"+i).getBytes("UTF-8"));
            send1(address, sendMsg);
        }


        System.out.println("------> send over" );



    }catch(Exception e){
        throw e;
    }
  }


}
