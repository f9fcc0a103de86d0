package com.lanvitec.util.thread;

/**
 * Keeps one long-lived Thread that sleeps between tasks instead of creating a new one for each
 * task.
 */
public class RecyclingThread extends PoolThread {

	@Override
	protected void start() {
		// Wakes the waiting loop in run instead of starting a new thread. The task must be set
		// before this call.
		synchronized (this) {
			// The task must already be set. A notify with no task lets the loop wait again.
			notify();
		}
	}

	@Override
	public void run() {
		while (true) {
			if (task != null) {
				if (task instanceof ThreadAwareRunnable) {
					((ThreadAwareRunnable) task).setThread(this);
				}

				try {
					// Catching Throwable keeps this long-lived thread alive when a task fails.
					task.run();
				} catch (final Throwable t) {
					// a failing task is ignored; the thread is recycled below
				} finally {
					// Clears the task before recycling, so the loop goes back to waiting and does
					// not run the same task twice.
					task = null;
					owner.recycle(this);
				}
			} else {
				synchronized (this) {
					try {
						// checked again under start's lock, so a task set meanwhile is not missed
						if (task == null) wait();
					} catch (final InterruptedException ie) {
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		return "REThread[" + thread + "," + task + "," + owner + "]";
	}

	public RecyclingThread(final ThreadPool p) {
		super(p);
		// The Thread is started once here. Its loop never ends, so it lasts as long as the
		// program.
		thread = new Thread(this);
		thread.start();
	}
}
