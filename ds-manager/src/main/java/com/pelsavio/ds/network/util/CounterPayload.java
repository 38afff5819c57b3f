/*
 * A Counter subtype with no added state, built from a locale only.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.util.Counter;

import java.util.Locale;

public class CounterPayload extends Counter {

  public CounterPayload(Locale locale) {
    super(locale);
  }
}
