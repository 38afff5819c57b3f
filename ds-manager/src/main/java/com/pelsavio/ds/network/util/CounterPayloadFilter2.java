package com.pelsavio.ds.network.util;

import java.util.Locale;

/**
 * Payload counter tied to one payloadFilter2 ID, with an optional description. The ID can be
 * replaced later through the setter.
 */
public class CounterPayloadFilter2 extends CounterPayload {
  
  private Integer payloadFilter2ID;
  
  public CounterPayloadFilter2(String text, long value, Integer payloadFilter2ID, String description, Locale locale) {
    super(locale);
    this.text = text;
    this.value = value;
    this.payloadFilter2ID = payloadFilter2ID;
    this.description = description;
  }

  public CounterPayloadFilter2(String text, long value, Integer payloadFilter2ID, Locale locale) {
    // Omitting the description stores an empty string, not null.
    this(text, value, payloadFilter2ID, "", locale);
  }
  
  /**
   * Get the payloadFilter2ID
   * @return the payloadFilter2ID
   */
  public Integer getPayloadFilter2ID() {
    return payloadFilter2ID;
  }

  /**
   * Set the payloadFilter2ID to a new value.
   * @param payloadFilter2ID the new value.
   */
  public void setPayloadFilter2ID(Integer payloadFilter2ID) {
      this.payloadFilter2ID = payloadFilter2ID;
  }
  
  /**
   * Get the url for the icon associated with this payload filter - null means no icon is used
   * @return null
   */
  public String getIconPath() {
      return null;
  }
}
