package com.pelsavio.ds.network.util;

import java.util.Locale;

/**
 * Packet counter tied to one packet filter ID, with an optional description.
 */
public class CounterPacketFilter extends CounterPacket {
  
  private Integer packetFilterID;
  
  public CounterPacketFilter(String text, long value, Integer packetFilterID, String description, Locale locale) {
    super(locale);
    this.text = text;
    this.value = value;
    this.packetFilterID = packetFilterID;
    this.description = description;
  }

  public CounterPacketFilter(String text, long value, Integer packetFilterID, Locale locale) {
    // Without a description, an empty string is stored rather than null.
    this(text, value, packetFilterID, "", locale);
  }
  
  /**
   * Get the packetFilterID
   * @return the packetFilterID
   */
  public Integer getPacketFilterID() {
    return packetFilterID;
  }

  /**
   * Set the packetFilterID to a new value.
   * @param packetFilterID the new value.
   */
  public void setPacketFilterID(Integer packetFilterID) {
    this.packetFilterID = packetFilterID;
  }
  
}
