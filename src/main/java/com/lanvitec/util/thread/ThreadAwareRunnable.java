package com.lanvitec.util.thread;

/**
 * An extension of java.lang.Runnable which indicates that the class implementing this interface will run in a ThreadPool and
 * will keep track of the current thread through this interface.
 */
public interface ThreadAwareRunnable extends Runnable {

	/**
	 * Called on the pool thread just before run, with the PoolThread that will run the task.
	 */
	public void setThread(PoolThread t);
}
