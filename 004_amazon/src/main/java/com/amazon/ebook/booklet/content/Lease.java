package com.amazon.ebook.booklet.content;

/**
 * A time-based lease that expires after a timeout and is then renewed.
 */
public class Lease {
  private Timer timer = null;
  private long timeoutMillis;

  public Lease(long timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }

  /**
   * Determine if the timeout has elapsed since the lease was last taken,
   * and renew it if so.
   * @return true if the lease was taken or renewed, false otherwise.
   */
  public boolean isExpired() {
    // The first call always takes the lease; after that it is renewed at most once per timeout,
    // measured from the last renewal.
    if (timer == null) {
      timer = new Timer();
      return true;
    }
    if (timer.hasElapsed(timeoutMillis)) {
      timer.restart();
      return true;
    }
    return false;
  }
}
