package com.pelsavio.ds.network.db;

/**
 * A <code>ConnectionTypeBeanConstantMap</code> maps the ICMP constants saved in the ConnectionType table to their corresponding
 * ICMP type codes. Aside from this, there are also some convenience methods.
 */
public class ConnectionTypeBeanConstantMap {

  /** ICMP echo. */
  public static final int BEAN_ICMP_ECHO = 0;

  /** ICMP timestamp. */
  public static final int BEAN_ICMP_TIMESTAMP = 1;

  /** ICMP information. */
  public static final int BEAN_ICMP_INFORMATION = 2;

  /** ICMP address mask. */
  public static final int BEAN_ICMP_ADDRESS_MASK = 3;

  /** ICMP mobile registration. */
  public static final int BEAN_ICMP_MOBILE_REGISTRATION = 4;

  /**
   * @param icmp ICMP type of the alert, as saved in the ConnectionType Table
   * @return ICMP 1 code for the connection type.
   */
  public static int icmpToIcmpType1(final int icmp) {
    // Stored constants 0 to 4 map to the first ICMP type of a pair. For example,
    // BEAN_ICMP_TIMESTAMP (1) gives 13. Any other input gives -1.
    if (icmp == BEAN_ICMP_ECHO) {
      return 8;
    } else if (icmp == BEAN_ICMP_TIMESTAMP) {
      return 13;
    } else if (icmp == BEAN_ICMP_INFORMATION) {
      return 15;
    } else if (icmp == BEAN_ICMP_ADDRESS_MASK) {
      return 17;
    } else if (icmp == BEAN_ICMP_MOBILE_REGISTRATION) {
      return 35;
    } else {
      return -1;
    }
  }

  /**
   * @param icmp ICMP type of the alert, as saved in the ConnectionType Table
   * @return ICMP 2 code for the connection type.
   */
  public static int icmpToIcmpType2(final int icmp) {
    // Gives the second type of the same pair, so each constant yields a pair such as echo (8, 0)
    // or address mask (17, 18). Unknown input gives -1.
    if (icmp == BEAN_ICMP_ECHO) {
      return 0;
    } else if (icmp == BEAN_ICMP_TIMESTAMP) {
      return 14;
    } else if (icmp == BEAN_ICMP_INFORMATION) {
      return 16;
    } else if (icmp == BEAN_ICMP_ADDRESS_MASK) {
      return 18;
    } else if (icmp == BEAN_ICMP_MOBILE_REGISTRATION) {
      return 36;
    } else {
      return -1;
    }
  }

  /**
   * @param icmpType1 ICMP type 1
   * @param icmpType2 ICMP type 2
   * @return corresponding ICMP constant. Failure returns -1.
   */
  public static int icmpType1and2toIcmp(final int icmpType1, final int icmpType2) {
    // This inverts the two methods above. Only an exact pair matches, so (8, 14) gives -1 even
    // though 8 alone belongs to echo.
    if ((icmpType1 == 8) && (icmpType2 == 0)) {
      return BEAN_ICMP_ECHO;
    } else if ((icmpType1 == 13) && (icmpType2 == 14)) {
      return BEAN_ICMP_TIMESTAMP;
    } else if ((icmpType1 == 15) && (icmpType2 == 16)) {
      return BEAN_ICMP_INFORMATION;
    } else if ((icmpType1 == 17) && (icmpType2 == 18)) {
      return BEAN_ICMP_ADDRESS_MASK;
    } else if ((icmpType1 == 35) && (icmpType2 == 36)) {
      return BEAN_ICMP_MOBILE_REGISTRATION;
    } else {
      return -1;
    }
  }

  /**
   * Gets the result of a check performed on a protocol to determine if it's a
   * protocol that uses ports.
   * @param protocol protocol value as saved in the Protocol Table
   * @return true, if protocol uses ports.
   */
  public static boolean isProtocolUsingPorts(final int protocol) {
    // Only these three values count. Every other protocol, ICMP (1) included, reports false.
    if ((protocol == 6) || (protocol == 17) || (protocol == 4358)) {
      return true;
    }
    return false;
  }

  /**
   * Gets the result of a check performed on a protocol to determine if it's ICMP.
   * @param protocol protocol value as saved in the Protocol Table
   * @return true, if protocol is ICMP.
   */
  public static boolean isProtocolICMP(final int protocol) {
    if (protocol == 1) {
      return true;
    }
    return false;
  }
}
