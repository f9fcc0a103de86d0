package com.lanvitec.digichat.util;

/**
 * Array-backed FIFO that grows when full. Every public method locks on the instance.
 */
public class CircularQueue {
	private int 			head = 0;	//	0 to elements.length-1
	private int 			tail = 0;	//	0 to elements.length-1
	private int 			count = 0;
	private Object[] 		elements;				// 	For a queue of capacity N, 
													//	you need an array of at least N + 1 elements.
													
	public synchronized boolean isEmpty() {
		return (head == tail);
	}

	public synchronized Object dequeue() {
		// Head equal to tail means empty, so dequeue throws rather than return null.
		if(head == tail) {
			throw	new ArrayIndexOutOfBoundsException("Queue is empty");
		}

		Object	o = elements[head];
		// Clearing the slot drops the queue's reference to the removed object.
		elements[head] = null;
		head = (head+1) % elements.length;
		count--;
		return	o;
	}

	public synchronized void enqueue(Object o) {
		// Full when tail sits just behind head. N usable slots grow to 2N, e.g. 11 slots become
		// 21.
		if(((tail + 1) % elements.length) == head) {
			//	Buffer is full. Double its capacity.
			
			Object[] newElements = new Object[2*(elements.length-1) + 1];
			
			//	Copy the elements from head to the end of the elements array
			System.arraycopy(elements, head, newElements, 0, elements.length-head);			
			
			//	Copy the elements from the beginning of the elements array 
			//	to the point just before head to the new array
			if(head != 0) {		// Skip this if head is 0 or you'll get an array out of bounds at head-1
				System.arraycopy(elements, 0, newElements, elements.length - head, head - 1);
			}
			head = 0;
			// After copying, items start at index 0, so the next free slot is count.
			tail = count;
			elements = newElements;
		}
		
		elements[tail] = o;
		tail = (tail+1) % elements.length;
		count++;
	}

	public synchronized void clear() {
		for(int i = 0;i < elements.length;i++) {
			elements[i] = null;
		}

		head = tail = count = 0;
	}

	public CircularQueue() {
		this(10);
	}

	public CircularQueue(int capacity) {
		//	One slot stays free so a full queue can be told apart from an empty one
		elements = new Object[capacity + 1];
	}
}
