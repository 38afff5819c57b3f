/*
 * Builds an upgrade id from the service name, with spaces turned into underscores, followed by the
 * given time formatted in GMT to the second.
 */
package com.pelsavio.persistence1.schemaupgrade;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SchemaUpgraderUtilities {
  static String generateUpgradeId(String serviceName, Date currentTime) {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    return serviceName.replace(" ", "_") + "_" + formatter.format(currentTime);
  }
}
