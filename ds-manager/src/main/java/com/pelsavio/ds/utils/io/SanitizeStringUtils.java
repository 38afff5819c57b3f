/*
 * Masks email addresses in log text, keeping each match's first character and its domain.
 */
package com.pelsavio.ds.utils.io;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SanitizeStringUtils {

  public static final Pattern EMAIL_PATTERN = Pattern.compile(
			"([\\w\\-!#$%&'*+-/=?^_`{|}~;.])([\\w\\-!#$%&'*+-/=?^_`{|}~;.]{1,256})(@\\w[\\w\\-]{1,64}\\.\\w{1,10})", Pattern.MULTILINE);
  public static String sanitizeEmailAddressForLog(String inputString) {
    if (StringUtils.isEmpty(inputString)) {
      return inputString;
    }
    return EMAIL_PATTERN.matcher(inputString).replaceAll("$1****$3");
  }

}
