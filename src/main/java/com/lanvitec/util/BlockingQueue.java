/*
 * A FIFO queue shared between threads. enqueue appends an item and wakes one waiter, and dequeue
 * blocks while the queue is empty, then removes the head.
 */
package com.lanvitec.util;

import java.util.Vector;

public class BlockingQueue {

	private Vector items = new Vector();

	public void enqueue(final Object item) {
		synchronized (items) {
			items.addElement(item);
			items.notify();
		}
	}

	public Object dequeue() throws InterruptedException {
		synchronized (items) {
			if (items.isEmpty()) {
				items.wait();
				// Recursing checks for an item again after waking, so a wakeup that finds the
				// queue empty waits once more.
				return dequeue();
			}

			final Object item = items.firstElement();
			items.removeElementAt(0);

			return item;
		}
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public int size() {
		return items.size();
	}
}
