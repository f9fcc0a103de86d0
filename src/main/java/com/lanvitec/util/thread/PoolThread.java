/*
 * A worker that ThreadPool gives a task through setTask before calling start. start creates a new
 * Thread that runs the task once. Afterwards the worker hands itself back to its owner with
 * recycle.
 */
package com.lanvitec.util.thread;

public class PoolThread implements Runnable {

	protected Runnable task;
	protected ThreadRecycler owner;
	protected Thread thread;

	protected void start() {
		thread = new Thread(this);
		thread.start();
	}

	protected void setTask(final Runnable theTask) {
		task = theTask;
	}

	public void run() {
		if (task instanceof ThreadAwareRunnable) {
			((ThreadAwareRunnable) task).setThread(this);
		}

		try {
			task.run();
		} catch (final Throwable t) {
			// a failing task is ignored; the thread is recycled below
		} finally {
			// This runs in finally, so the worker returns to the idle queue even when the task
			// throws.
			owner.recycle(this);
		}
	}

	@Override
	public String toString() {
		return "EThread[" + thread + "," + task + "," + owner + "]";
	}

	public PoolThread(final ThreadPool p) {
		owner = p;
	}
}
