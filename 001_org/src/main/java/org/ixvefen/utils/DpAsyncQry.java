package org.ixvefen.utils;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Class for asynchronous query excecution.
 * Use addStatement method for adding new work for processing.
 * Class forthcoming actions:
 * when starts working:<br>
 * 	-> get next work ithem<br>
 *  -> collect errors that occure during processing<br>
 *  
 * Use setStopped() to finish the thread once the work list is empty<br>
 * Use getWorkResult() for geting error that may occure during work processing
 *
 */
public class DpAsyncQry extends Thread
{
	
	
	private ArrayList<Statement> workList = new ArrayList<>();
	private Boolean stopped = false;
	private Stack<Exception> errors = new Stack<>();
	
	/**
	 * Wrapper for error stack
	 * @return errors list
	 * @throws Exception if the thread is still running
	 */
	public List<Exception> getWorkResult() throws Exception
	{
		// Before start() the thread is not alive either, so this then returns an empty list.
		if(isAlive()) 
			throw new Exception();
		
		return (List<Exception>) Collections.unmodifiableList(errors);		
	}
	
	/**
	 * Add new work for processing
	 * @param newStatement
	 */
	public void addStatement(Statement newStatement)
	{
		synchronized(workList)
		{
			workList.add(newStatement);
		}
		
	}
	
	/**
	 * Get next work details from the list
	 * @return
	 */
	private Statement getNextStatement()
	{
		
		synchronized(workList)
		{
			if(workList.size() <= 0)
			{
				return null;
			}
			
			// Oldest first; taking and removing under one lock keeps two callers from getting the
			// same statement.
			Statement nextWork = workList.get(0);
			workList.remove(0);
			return nextWork;
			
		}
		
		
	}
	
	/**
	 * Check if has work in list or not
	 * @return
	 */
	private boolean hasWork()
	{
		boolean hasWork = false;
		
		synchronized(workList)
		{
			hasWork = workList.size() > 0;
		}
		
		return hasWork;
	}
	
	
	public boolean getStopped()
	{
		
		synchronized(stopped)
		{
			return stopped.booleanValue();
		}
		
	}
	
	public void setStopped()
	{
		
		synchronized(stopped)
		{
			stopped = true;
		}
	}

	/**
	 * Thred execution cycle.<br>
	 * Stops after setStopped() has been called and the work list is empty.
	 */
	@Override
	public void run()
	{
		while(true)
		{
			
			// The loop ends only when stopping was requested and the list is empty, so statements
			// added before setStopped() are still taken first.
			if(getStopped() && !hasWork())
			{
				break;
			}
			
			Statement work = getNextStatement();
			
			if(work == null)
			{
				try {
					// With no work, the list is polled every 100 ms, so new work or a stop request
					// may be noticed up to that much later.
					sleep(100);
				} catch (InterruptedException ex) {
					// An interrupt is only printed and the loop goes on, so interrupting does not
					// end the thread.
					System.err.println(ex);
				}
			} 
			else 
			{
				try {
					
					// The statement itself is not executed, only logged
					System.out.println(currentThread() + " - executing");
					
				} catch (Exception ex) {
					System.out.println(ex);
					errors.push(ex);
				}
			}
			

		}
		
		System.err.println(errors.toString());
	}
	
	

}
