package com.pelsavio.ds.events.stream;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for components that queue KinesisProducerActions and consume them on their own thread.
 */
public abstract class KinesisProducerActionConsumer implements Runnable, KinesisProducerStoreListener {
  private static Logger log = LoggerFactory.getLogger(KinesisProducerActionConsumer.class);
  
  /**
   * Bounded at 10000 actions. When it is full, new actions wait briefly and are then dropped.
   */
  private LinkedBlockingQueue<KinesisProducerAction> actionsToConsume = new LinkedBlockingQueue<>(10000);

  /**
   * Adds an action to this consumer's queue, as long as the queue doesn't
   * reach timeout.
   */
  @Override
  public void acceptAction(KinesisProducerAction newAction) {
    try {
      // Waits at most 100 ms for space rather than blocking the dispatching thread indefinitely.
      boolean result = actionsToConsume.offer(newAction, 100L, TimeUnit.MILLISECONDS);
      if (!result) { //timed out
        log.error("Reached timeout while trying to insert action. Dropping it. {}", newAction);
      }
    }
    catch (InterruptedException e) {
      log.error("Got interrupted while inserting action {}", newAction);
      // The interrupt flag is restored so the caller's thread can still see it.
      Thread.currentThread().interrupt();
    }
  }
  
  /**
   * Returns the number of elements in the queue.
   * @return number of elements in the queue.
   */
  public int getCurrentQueueSize() {
    return actionsToConsume.size();
  }

  @Override
  public void run() {
    // The loop ends only on interrupt. An unchecked exception thrown by consumeAction also ends
    // it, and with it the thread.
    while (!Thread.currentThread().isInterrupted()) {
      try {
        KinesisProducerAction retrievedAction = actionsToConsume.take();
        if (retrievedAction != null) {
          consumeAction(retrievedAction);
        }
      }
      catch (InterruptedException e) {
        // Restoring the flag makes the while condition false, which stops the loop.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Consumes an action submitted to {@link #acceptAction(KinesisProducerAction)}. Must be implemented
   * by subclasses.
   * @param action the action to consume
   */
  protected abstract void consumeAction(KinesisProducerAction action);
}
