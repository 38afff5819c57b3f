package com.pelsavio.ds.network.util;

import java.util.Locale;

/**
 * Packet counter for one packet error type (a stateful or static drop reason).
 */
public class CounterPacketError extends CounterPacket {

  private int type;

  public CounterPacketError(String text, long value, int type, Locale locale) {
    super(locale);
    this.text = text;
    this.value = value;
    this.type = type;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }
}
