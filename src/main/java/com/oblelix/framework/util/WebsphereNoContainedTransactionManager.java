/*
 * Adapts Spring's AbstractPlatformTransactionManager to a JTA UserTransaction fetched from JNDI
 * under the configured name. The template calls doGetTransaction for each transactional call and
 * asks isExistingTransaction whether to join. It then hands the same object to doBegin, doCommit,
 * doRollback or doSetRollbackOnly, each of which casts it back to UserTransaction and rethrows any
 * failure as a Spring TransactionException subtype.
 */
package com.oblelix.framework.util;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.NoTransactionException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionUsageException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

public class WebsphereNoContainedTransactionManager extends
		AbstractPlatformTransactionManager
{
	/**
	 * Set as a bean property before the first transaction; it is looked up again on every
	 * doGetTransaction call.
	 */
	private String jndiUserTransaction = null ;
	protected void doBegin(Object txn, TransactionDefinition def)
			throws TransactionException
	{
		if(txn == null)
		{
			throw new NoTransactionException("not exist transaction error") ;
		}

		try
		{
			UserTransaction utxn = (UserTransaction)txn ;
			// Spring's default timeout is -1, so only a positive value in seconds is applied;
			// otherwise the UserTransaction keeps its current timeout setting.
			if(def.getTimeout() > 0)
			{
				utxn.setTransactionTimeout(def.getTimeout()) ;
			}
			utxn.begin() ;
		}
		catch (Throwable t)
		{
			// Catching Throwable turns JTA's NotSupportedException for a nested begin, and
			// SystemException, into a TransactionUsageException for Spring.
			throw new TransactionUsageException("begin transaction error", t) ;
		}
		
	}

	protected void doCommit(DefaultTransactionStatus status)
			throws TransactionException
	{
		if(status == null || status.getTransaction() == null)
			throw new NoTransactionException("not exist transaction error") ;
		
		UserTransaction txn = null ;
		
		try
		{
			txn = (UserTransaction)status.getTransaction() ;
			// A RollbackException from commit, raised when the transaction was marked
			// rollback-only, also surfaces as TransactionUsageException.
			txn.commit() ;
		}
		catch (Throwable t)
		{
			throw new TransactionUsageException("commit transaction error", t) ;
		}
		
	}

	protected Object doGetTransaction() throws TransactionException
	{
		try
		{
			UserTransaction txn = null ;
			// narrow converts the JNDI object for RMI-IIOP lookups, and any lookup or cast failure
			// becomes CannotCreateTransactionException.
			txn = (UserTransaction)PortableRemoteObject.narrow (new InitialContext().lookup(this.jndiUserTransaction), UserTransaction.class) ;
			return txn ;
		}
		catch (Throwable e)
		{
			throw new CannotCreateTransactionException("Get none container managed transaction error", e) ;
		}
	}

	/**
	 * A UserTransaction that is already active is an existing transaction, so a method with default
	 * propagation joins it instead of beginning it again.
	 */
	protected boolean isExistingTransaction(Object txn) throws TransactionException
	{
		try
		{
			return ((UserTransaction)txn).getStatus() != Status.STATUS_NO_TRANSACTION ;
		}
		catch (Throwable t)
		{
			throw new TransactionUsageException("get transaction status error", t) ;
		}
	}

	/**
	 * A participant that rolls back marks the joined transaction rollback-only.
	 */
	protected void doSetRollbackOnly(DefaultTransactionStatus status)
			throws TransactionException
	{
		try
		{
			((UserTransaction)status.getTransaction()).setRollbackOnly() ;
		}
		catch (Throwable t)
		{
			throw new TransactionUsageException("set rollback only error", t) ;
		}
	}

	protected void doRollback(DefaultTransactionStatus status)
			throws TransactionException
	{
		if(status == null || status.getTransaction() == null)
			throw new NoTransactionException("not exist transaction error") ;
		
		UserTransaction txn = null ;
		
		try
		{
			txn = (UserTransaction)status.getTransaction() ;
			txn.rollback() ;
		}
		catch (Throwable t)
		{
			throw new TransactionUsageException("rollback transaction error", t) ;
		}
	}

	public String getJndiUserTransaction()
	{
		return jndiUserTransaction;
	}
	public void setJndiUserTransaction(String jndiUserTransaction)
	{
		this.jndiUserTransaction = jndiUserTransaction;
	}
	 

}
