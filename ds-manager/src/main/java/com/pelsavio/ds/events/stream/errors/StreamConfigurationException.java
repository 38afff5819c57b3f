/*
 * Checked exception wrapping a cause; StreamErrorHandler treats it as a configuration error.
 */
package com.pelsavio.ds.events.stream.errors;

public class StreamConfigurationException extends Exception {
   private static final long serialVersionUID = 1L;

public StreamConfigurationException(final Exception ex) {
       super(ex);
   }
}
