package com.lanvitec.util.thread;

/**
 * Takes back a thread that has finished its task.
 */
public interface ThreadRecycler {

	/**
	 * Called by a PoolThread after its task has finished, whether the task succeeded or failed.
	 */
	public void recycle(PoolThread t);
}
