/*
 * A dispatcher thread that pairs queued tasks with idle workers. execute adds tasks to taskQueue,
 * run waits for an idle worker and then for a task, and finished workers return through recycle.
 * The constructor does not start the dispatcher, so tasks run only after start() is called.
 */
package com.lanvitec.util.thread;

import com.lanvitec.util.BlockingQueue;

public class ThreadPool extends Thread implements ThreadRecycler {

	protected int poolSize;
	protected int maxQueued;
	protected BlockingQueue taskQueue;
	protected BlockingQueue idleThreads;
	protected boolean running = true;

	private final void spawnThreads() {
		// The property only needs to be present. Its value is never read.
		if (System.getProperty("groopz.recyclethreads") != null) {
			while (idleThreads.size() < poolSize) {
				idleThreads.enqueue(new RecyclingThread(this));
			}
		} else {
			while (idleThreads.size() < poolSize) {
				idleThreads.enqueue(new PoolThread(this));
			}
		}
	}

	public void recycle(final PoolThread t) {
		idleThreads.enqueue(t);
	}

	private final int busyThreads() {
		return poolSize - idleThreads.size();
	}

	public boolean execute(final Runnable r) {
		boolean result = false;

		if (running) {
			// Counts running plus waiting tasks. For example, with maxQueued 5, 3 busy workers and
			// 2 queued tasks, 3 + 2 = 5 is not below 5, so the task is rejected.
			if (busyThreads() + taskQueue.size() < maxQueued) {
				taskQueue.enqueue(r);
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}

	@Override
	public void run() {
		while (running) {
			try {
				// An idle worker is taken before a task, so a queued task waits until some worker
				// is free.
				final PoolThread p = (PoolThread) idleThreads.dequeue();

				p.setTask((Runnable) taskQueue.dequeue());
				p.start();

				synchronized (taskQueue) {
					taskQueue.notifyAll();
				}
			} catch (final InterruptedException ie) {
			}
		}
	}

	public ThreadPool(final int poolSize) {
		this(poolSize, Integer.MAX_VALUE);
	}

	public ThreadPool(final int poolSize, final int maxQueued) {
		super("ThreadPool");
		// As a daemon, the dispatcher does not keep the JVM running.
		setDaemon(true);
		taskQueue = new BlockingQueue();
		idleThreads = new BlockingQueue();

		this.poolSize = poolSize;
		this.maxQueued = maxQueued;
		spawnThreads();
	}
}
