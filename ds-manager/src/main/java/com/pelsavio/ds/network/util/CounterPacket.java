/*
 * A Counter subtype with no added state, built from a locale only.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.util.Counter;

import java.util.Locale;

public class CounterPacket extends Counter {
  
  public CounterPacket(Locale locale) {
    super(locale);
  }
}
