/*
 * A Counter that carries an application type ID alongside its text and value. The constructor sets
 * those two inherited fields directly.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.util.Counter;

import java.util.Locale;

public class CounterApplicationType extends Counter {

  private Integer applicationTypeID;

  public CounterApplicationType(String text, long value, Integer applicationTypeID, Locale locale) {
    super(locale);
    this.text = text;
    this.value = value;
    this.applicationTypeID = applicationTypeID;
  }
  
  public Integer getApplicationTypeID() {
    return applicationTypeID;
  }

  public void setApplicationTypeID(Integer applicationTypeID) {
    this.applicationTypeID = applicationTypeID;
  }
  
  /**
   * Always returns null.
   */
  public String getIconPath() {
      return null;
  }
}
