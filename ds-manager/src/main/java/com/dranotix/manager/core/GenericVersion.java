/*
 * Turns dotted version text into an int array and orders versions part by part, treating missing
 * trailing parts as 0. Equals and hashCode both follow that ordering.
 */
package com.dranotix.manager.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A version of outside software (ESX, NSX, vCenter): any number of numeric parts separated by
 * '.', ordered part by part from the left, a missing part counting as 0 (5.1 equals 5.1.0).
 */
public class GenericVersion implements Comparable<GenericVersion>
{
    private final int[] parts;

    public GenericVersion(int... parts)
    {
        // The varargs array is cloned, so later changes to the caller's array do not alter this
        // version.
        this.parts = parts.clone();
    }

    /** Parses "5.5.0" or "6.2.3-build"; text after a part's leading digits is ignored. */
    public GenericVersion(String version)
    {
        List<Integer> values = new ArrayList<Integer>();
        if (version != null)
        {
            for (String token : version.trim().split("\\."))
            {
                // Cuts a token at its first non-digit, so "3-build" becomes 3 and "6.2.3-build"
                // parses to 6.2.3.
                String digits = token.trim().replaceAll("[^0-9].*$", "");
                if (digits.isEmpty())
                {
                    // A blank token before any number is dropped, so ".5" gives 5. A non-blank
                    // token with no leading digit, such as "x", gives 0.
                    if (!values.isEmpty() || token.trim().length() > 0)
                    {
                        values.add(Integer.valueOf(0));
                    }
                    continue;
                }
                try
                {
                    values.add(Integer.valueOf(digits));
                }
                catch (NumberFormatException e)
                {
                    // Digits too large for an int, such as 99999999999, count as 0.
                    values.add(Integer.valueOf(0));
                }
            }
        }
        parts = new int[values.size()];
        for (int i = 0; i < parts.length; i++)
        {
            parts[i] = values.get(i).intValue();
        }
    }

    public int getPart(int index)
    {
        return index < parts.length ? parts[index] : 0;
    }

    @Override
    public int compareTo(GenericVersion other)
    {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++)
        {
            int result = Integer.compare(getPart(i), other.getPart(i));
            if (result != 0)
            {
                return result;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof GenericVersion && compareTo((GenericVersion) o) == 0;
    }

    @Override
    public int hashCode()
    {
        // Trailing zeros are ignored, so 5.1 and 5.1.0 hash alike, matching equals.
        int length = parts.length;
        while (length > 0 && parts[length - 1] == 0)
        {
            length--;
        }
        int h = 0;
        for (int i = 0; i < length; i++)
        {
            h = h * 31 + parts[i];
        }
        return h;
    }

    @Override
    public String toString()
    {
        // Prints the parsed parts without padding, so "6.2.3-build" prints as 6.2.3 and null
        // prints as an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
            {
                sb.append('.');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
