package com.pelsavio.ds.events.stream;

/**
 * Interface to implement when we want an object to be able to listen to actions dispatched by the KinesisProducerStore.
 */
public interface KinesisProducerStoreListener {
  
  /**
   * Implementations should return quickly, because the store thread calls this once for every
   * listener.
   */
  void acceptAction(KinesisProducerAction action);
  
}
