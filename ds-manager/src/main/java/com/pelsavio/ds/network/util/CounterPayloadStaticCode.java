package com.pelsavio.ds.network.util;

import java.util.Locale;

/**
 * Payload counter for one payload log status code (a counter3s type that is not a payload
 * filter).
 */
public class CounterPayloadStaticCode extends CounterPayload {

  private int code;

  public CounterPayloadStaticCode(String text, long value, int code, Locale locale) {
    super(locale);
    this.text = text;
    this.value = value;
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }
}
