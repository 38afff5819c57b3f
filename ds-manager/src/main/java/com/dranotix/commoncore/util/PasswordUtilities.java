/*
 * Builds random passwords from four character sets, placing one character of each set before
 * filling the rest and shuffling the result.
 */
package com.dranotix.commoncore.util;

import java.security.SecureRandom;

/**
 * Generates passwords.
 */
public class PasswordUtilities {

    /**
     * The sets hold 25, 24, 8 and 13 characters, so each filler character is drawn from 70.
     */
    private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String DIGITS = "23456789";
    private static final String SYMBOLS = "!#$%*+-=?@^_~";
    private static final String ALL = LOWER + UPPER + DIGITS + SYMBOLS;

    private PasswordUtilities() {
    }

    /**
     * @return a random password of the given length (at least 4) with at least one lower case
     *         letter, upper case letter, digit and symbol
     */
    public static String generatePassword(int length) {
        // A length below 4, including zero or a negative number, still yields 4 characters, one
        // from each set.
        int n = Math.max(4, length);
        SecureRandom random = SecurityUtilities.getSecureRandom();
        char[] chars = new char[n];
        chars[0] = LOWER.charAt(random.nextInt(LOWER.length()));
        chars[1] = UPPER.charAt(random.nextInt(UPPER.length()));
        chars[2] = DIGITS.charAt(random.nextInt(DIGITS.length()));
        chars[3] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
        for (int i = 4; i < n; i++) {
            chars[i] = ALL.charAt(random.nextInt(ALL.length()));
        }
        // Fisher–Yates shuffle: j ranges over 0..i, so the four required characters end up at
        // random positions instead of always filling the first four.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            char t = chars[i];
            chars[i] = chars[j];
            chars[j] = t;
        }
        return new String(chars);
    }
}
