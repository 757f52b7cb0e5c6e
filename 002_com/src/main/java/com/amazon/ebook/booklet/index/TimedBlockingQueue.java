/*
 * A FIFO queue guarded by the object's own monitor, with an optional capacity limit. put waits
 * while the queue is full; take and peek wait while it is empty. A negative timeout waits with no
 * limit; otherwise waiting stops with FullTimeoutException or EmptyTimeoutException once the
 * ElapsedTimer reports expiry. Each put and take wakes all waiters, so producers and consumers
 * waiting on the same monitor both get to re-check.
 */
package com.amazon.ebook.booklet.index;

import java.util.ArrayList;

public class TimedBlockingQueue
{
  private ArrayList items;
  private int capacity;

  public class EmptyTimeoutException extends Exception
  {
    private static final long serialVersionUID = 1L;

    public EmptyTimeoutException()
    {
      super("Timeout expired and Queue is still empty.");
    }
  }

  public class FullTimeoutException extends Exception
  {
    private static final long serialVersionUID = 1L;

    public FullTimeoutException()
    {
      super("Timeout expired and Queue is still full.");
    }
  }

  public TimedBlockingQueue()
  {
    // A capacity of -1 means no limit, so put never waits.
    this(-1);
  }

  public TimedBlockingQueue(final int capacity)
  {
    this.items = new ArrayList();
    this.capacity = capacity;
  }

  public synchronized void put(final Object obj, final long timeout)
      throws FullTimeoutException, InterruptedException
  {
    if (this.capacity != -1)
    {
      if (timeout >= 0)
      {
        final ElapsedTimer timer = new ElapsedTimer();
        // The loop re-checks the size after each wake-up, and each wait uses only the time
        // remaining, so a wake-up that finds the queue still full waits again without extending
        // the timeout.
        while (this.items.size() >= this.capacity)
        {
          if (timer.isExpired(timeout))
          {
            throw new FullTimeoutException();
          }
          this.wait(timer.remaining(timeout));
        }
      }
      else
      {
        while (this.items.size() >= this.capacity)
        {
          this.wait();
        }
      }
    }
    this.items.add(obj);
    // Wakes every waiter, so a consumer is woken even when producers wait on the monitor too.
    this.notifyAll();
  }

  public synchronized Object take(final long timeout) throws EmptyTimeoutException, InterruptedException
  {
    if (this.items.size() == 0)
    {
      if (timeout >= 0)
      {
        final ElapsedTimer timer = new ElapsedTimer();
        while (this.items.size() == 0)
        {
          if (timer.isExpired(timeout))
          {
            throw new EmptyTimeoutException();
          }
          this.wait(timer.remaining(timeout));
        }
      }
      else
      {
        while (this.items.size() == 0)
        {
          this.wait();
        }
      }
    }
    // Removing the head frees a slot, and notifyAll wakes any producer blocked in put.
    final Object obj = this.items.remove(0);
    this.notifyAll();
    return obj;
  }

  public synchronized Object peek(final long timeout) throws EmptyTimeoutException, InterruptedException
  {
    if (this.items.size() == 0)
    {
      if (timeout >= 0)
      {
        final ElapsedTimer timer = new ElapsedTimer();
        while (this.items.size() == 0)
        {
          if (timer.isExpired(timeout))
          {
            throw new EmptyTimeoutException();
          }
          this.wait(timer.remaining(timeout));
        }
      }
      else
      {
        while (this.items.size() == 0)
        {
          this.wait();
        }
      }
    }
    final Object obj = this.items.get(0);
    // The item stays queued; notify wakes a single waiter instead of all of them.
    this.notify();
    return obj;
  }

}
