/*
 * Checked exception carrying no message and no cause, so only its type conveys meaning.
 */
package com.pelsavio.ds.events.stream.errors;

public class StreamProducerThrottledException extends Exception {
   private static final long serialVersionUID = 1L;

public StreamProducerThrottledException() {
       super();
   }
}
