/*
 * Runs a low-priority thread that flushes registered LogWriters in turn. The writers are kept in a
 * circular singly linked list through their next fields, with a cursor marking the next one to
 * flush. The thread sleeps interval/count between flushes, so with 240000 ms and four writers it
 * waits 60000 ms each time, and each writer is flushed roughly once per interval.
 */
package com.lanvitec.digichat.server;

/**
 * Title:        SessionStats
 * Description:  used to log information to log file
 */
public class SessionStats extends Thread {
	public static final String lineSeparator =
		System.getProperty("line.separator");
	private int count = 0;
	private LogWriter head = null;
	private LogWriter tail = null;
	private LogWriter cursor = null;
	private int interval;

	public void run() {
		try {
			while (true) {
				if (count == 0) {
					Thread.sleep(interval); 
					if (cursor != null) cursor.flush();
				} else {
					Thread.sleep(interval / count); 
					// the last writer may have been removed during the sleep
					synchronized (this) {
						if (cursor != null) {
							cursor.flush();
							cursor = cursor.next;
						}
					}
				} 
			}
		} catch (InterruptedException e) {
			// interrupted: stop cycling and flush below
		} finally {
			// Interruption ends the loop, and the remaining writers are flushed one last time.
			flushAll();
		}
	}
	
	public synchronized void add(LogWriter writer) {
		count++;
		if (head == null) {
			writer.next = writer;
			cursor = tail = head = writer;
		} else {
			tail.next = writer;
			writer.next = head;
			tail = writer;
		}
		// The thread starts on the first registration.
		if (!this.isAlive()) start();
	}
	
	public synchronized void remove(LogWriter writer) {
		if ((head == tail) && (writer == head)) {
			cursor = tail = head = null;
			count--;
		} else {
			LogWriter temp = head;
			// Starting last at tail lets the removal of the head relink the tail to the new head.
			LogWriter last = tail;
			while (temp != writer && temp != tail) {
				last = temp;
				temp = temp.next;
			}
			if (temp == writer) {
				last.next = writer.next;
				count--;
				if (writer == head) head = writer.next;
				if (writer == tail) tail = last;
				if (writer == cursor) cursor = writer.next;
			}
		}
		writer.flush();
	}
	
	public synchronized void flushAll() {
		LogWriter temp = head;
		while (temp != null) {
			temp.flush();
			if (temp == tail) break;
			temp = temp.next;
		}
	}
	
	
	public SessionStats(int intervalInms, int priority) {
		super("Logger");
		interval = intervalInms;
		this.setPriority(priority);
	}
	
	public SessionStats() {
		this(240000, Thread.MIN_PRIORITY);
	}
}
