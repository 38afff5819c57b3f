/*
 * Category strings for telemetry events; schema upgrade events use P1_SCHEMA_UPGRADE_CATEGORY, and
 * the private constructor blocks instances.
 */
package com.pelsavio.persistence1.telemetry;

/**
 * Telemetry event categories.
 */
public class DsTelemetryUtils {
  public static final String P1_CATEGORY = "P1_CATEGORY";
  public static final String P1_SCHEMA_UPGRADE_CATEGORY = "P1_SCHEMA_UPGRADE_CATEGORY";

  private DsTelemetryUtils() {}
}
