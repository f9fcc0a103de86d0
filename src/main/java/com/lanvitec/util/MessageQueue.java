package com.lanvitec.util;

import java.util.Vector;

/**
 * A MessageQueue contains a queue of messages being sent from one 
 * thread to another.  
 */

public class MessageQueue {

  private Vector items = new Vector();

  public MessageQueue() { }


  public void enqueue(Object event) {
    synchronized (items) {
      items.addElement(event);
      // Wakes one waiting dequeue caller, under the same lock that guards the add.
      items.notify();
    }
  }

  /**
   * Blocks until an item is available, then returns items oldest first. The call after waking
   * checks the queue again rather than assuming an item is there.
   */
  public Object dequeue() throws InterruptedException {
    synchronized (items) {
      if ( ! items.isEmpty() ) {
        Object event = items.firstElement();
        items.removeElementAt(0);
        return event;
      }
      else {
        items.wait();
        return dequeue();
      }
    }
  }

  public boolean isEmpty() {
    return items.isEmpty();
  }

}
