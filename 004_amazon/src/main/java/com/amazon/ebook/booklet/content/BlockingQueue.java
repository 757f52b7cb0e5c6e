package com.amazon.ebook.booklet.content;

import java.util.ArrayList;

/**
 * Bounded queue with blocking methods.
 */
public class BlockingQueue {
  /**
   * The queue elements.
   */
  private ArrayList items;
  /**
   * Queue capacity.
   */
  private int capacity;

  /**
   * Default capacity (infinite) queue.
   */
  public BlockingQueue() {
    this(-1);
  }

  /**
   * @param capacity the capacity of the new queue, or -1 meaning unbounded.
   */
  public BlockingQueue(int capacity) {
    items = new ArrayList();
    this.capacity = capacity;
  }

  /**
   * Put an item, blocking if the queue is at capacity.
   * @param o item to be added.
   * @param timeoutMillis return after this many milliseconds, or -1 for forever.
   * @throws PutTimeoutException if the timeout expired and the queue
   * was still at capacity.
   * @throws InterruptedException if the thread was interrupted while waiting to enqueue.
   */
  public synchronized void put(Object o, long timeoutMillis)
    throws PutTimeoutException, InterruptedException {
    // Capacity -1 means unbounded, so put never waits and never throws a timeout.
    if (capacity == -1) {
      // unlimited capacity queue, don't worry about putting!
    } else if (timeoutMillis >= 0) {
      Timer to = new Timer();
      // Waits loop on the size check, so a wakeup that finds the queue still full waits again for
      // only the remaining time.
      while (items.size() >= capacity) {
        if (to.hasElapsed(timeoutMillis))
          throw new PutTimeoutException();
        // The wait uses the time left on the same timer, so the total wait stays within
        // timeoutMillis across wakeups.
        wait(to.remaining(timeoutMillis));
      }
    }
    else {
      while (items.size() >= capacity)
        wait();
    }
    items.add(o);
    // Wakes every waiter, so a waiting taker is woken even when putters wait on the monitor too.
    notifyAll();
  }

  /**
   * Take an item, blocking if the queue is empty.
   * @param timeoutMillis return after this many milliseconds, or -1 for forever.
   * @return the oldest item on the queue
   * @throws TakeTimeoutException if the timeout expired and the queue
   * was still empty.
   * @throws InterruptedException if the thread was interrupted while waiting to dequeue.
   */
  public synchronized Object take(long timeoutMillis)
    throws TakeTimeoutException, InterruptedException {
    // A negative timeout other than -1 also waits forever, because only timeoutMillis >= 0 takes
    // the timed path.
    if (items.size() == 0) {
      if (timeoutMillis >= 0) {
        Timer to = new Timer();
        while (items.size() == 0) {
          if (to.hasElapsed(timeoutMillis))
            throw new TakeTimeoutException();
          wait(to.remaining(timeoutMillis));
        }
      } else {
        while (items.size() == 0)
          wait();
      }
    }
    // Removing from index 0 keeps FIFO order; an ArrayList shifts the rest, so each take is linear
    // in the queue size.
    Object o = items.remove(0);
    notifyAll();
    return o;
  }

  /**
   * Peeks an item, blocking if the queue is empty.
   * Does not remove the item from the queue.
   *
   * @param timeoutMillis return after this many milliseconds, or -1 for forever.
   * @return the oldest item on the queue
   * @throws TakeTimeoutException if the timeout expired and the queue
   *         was still empty.
   * @throws InterruptedException if the thread was interrupted while waiting to dequeue.
   */
  public synchronized Object peek(long timeoutMillis)
    throws TakeTimeoutException, InterruptedException {
    if (items.size() == 0) {
      if (timeoutMillis >= 0) {
        Timer to = new Timer();
        while (items.size() == 0) {
          if (to.hasElapsed(timeoutMillis)) {
            throw new TakeTimeoutException();
          } else {
            wait(to.remaining(timeoutMillis));
          }
        }
      } else {
        while (items.size() == 0)
          wait();
      }
    }
    // The item stays queued, so a later take returns this same element unless another take runs
    // first.
    Object o = items.get(0);
    notify();
    return o;
  }

  /**
   * Thrown by a blocking {@link #put put} operation if the queue is at capacity.
   */
  public class PutTimeoutException extends Exception {
    private static final long serialVersionUID = 1L;

    public PutTimeoutException() {
      super("Timeout expired and Queue is still full.");
    }
  }

  /**
   * Thrown by a blocking {@link #take take} operation if the queue is empty.
   */
  public class TakeTimeoutException extends Exception {
    private static final long serialVersionUID = 1L;

    public TakeTimeoutException() {
      super("Timeout expired and Queue is still empty.");
    }
  }
}
