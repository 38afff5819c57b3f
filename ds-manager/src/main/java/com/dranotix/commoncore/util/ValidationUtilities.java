package com.dranotix.commoncore.util;

import java.util.regex.Pattern;

/**
 * Checks on user input.
 */
public class ValidationUtilities {

    private static final Pattern VARIABLE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern ALPHANUMERIC = Pattern.compile("[A-Za-z0-9]*");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+'\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}");

    private ValidationUtilities() {
    }

    /**
     * @return true for a letter or '_' followed by letters, digits and '_'
     */
    public static boolean isValidVariableName(String name) {
        return name != null && VARIABLE_NAME.matcher(name).matches();
    }

    public static boolean containsNonASCII(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0x7F) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when every character is an ASCII letter or digit
     */
    public static boolean isAlphaNumeric(String s) {
        return s != null && ALPHANUMERIC.matcher(s).matches();
    }

    public static boolean isValidEmailAddress(String address) {
        return address != null && address.length() <= 254 && EMAIL.matcher(address.trim()).matches();
    }
}
