package com.dranotix.commoncore.util;

/**
 * Something happened that listeners registered on a static list want to hear about.
 */
public class StaticEvent {
}
