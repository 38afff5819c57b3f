/*
 * Supplies the flag EventStream checks before publishing anything.
 */
package com.pelsavio.ds.events.stream;

public interface IStreamSettingsCache {
  boolean getSendEventsToStream();
}
