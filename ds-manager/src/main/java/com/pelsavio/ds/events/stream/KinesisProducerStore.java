/*
 * Fans actions out: dispatched actions go onto this store's own queue, and its consumer thread
 * re-offers each one to every registered listener's queue in registration order.
 */
package com.pelsavio.ds.events.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central dispatcher of the DSEvents stream; queues dispatched actions and forwards each one
 * to all registered listeners.
 *
 */
public class KinesisProducerStore extends KinesisProducerActionConsumer {
  private static Logger log = LoggerFactory.getLogger(KinesisProducerStore.class);

  private List<KinesisProducerStoreListener> storeListeners = new ArrayList<>();  

  public void setListeners(List<KinesisProducerStoreListener> storeListeners) {
    // Appends to the existing list, so repeated calls add more listeners, and a null list throws.
    this.storeListeners.addAll(Objects.requireNonNull(storeListeners));
  }
  
  @Override
  protected void consumeAction(KinesisProducerAction action) {
    for (KinesisProducerStoreListener listener : storeListeners) {
      listener.acceptAction(action);
    }   
  }
  
  public void dispatchAction(KinesisProducerAction action) {
    acceptAction(action);
    log.debug("Dispatched action: {}", action);
  }

}
