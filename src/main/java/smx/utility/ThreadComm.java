package smx.utility;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;

/**
 * A one-way channel between two threads: one sends messages, the other
 * receives them in the order sent.
 */
public class ThreadComm {

  // ==========================================
  // Instance Fields
  // ==========================================

  private LinkedList queue = new LinkedList();

  public synchronized void send(Object [] data) throws IOException {
    queue.addLast(data);
    notifyAll();
  }

  /**
   * Waits until a message is there.
   */
  public synchronized Object [] receive() throws IOException {
    while ( queue.isEmpty() ) {
      try {
        wait();
      }
      catch ( InterruptedException ie ) {
        throw new InterruptedIOException(ie.toString());
      }
    }
    return (Object [])queue.removeFirst();
  }
}
