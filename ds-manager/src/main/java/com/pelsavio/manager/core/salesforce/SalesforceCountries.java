package com.pelsavio.manager.core.salesforce;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

/**
 * The country names that support cases accept: every ISO 3166 country, by its English name, in
 * alphabetical order.
 */
public final class SalesforceCountries {

    private static final String[] COUNTRY_NAMES = Arrays.stream(Locale.getISOCountries())
            .map(code -> new Locale("", code).getDisplayCountry(Locale.ENGLISH))
            .filter(name -> !name.isEmpty())
            .distinct()
            .sorted(Collator.getInstance(Locale.ENGLISH))
            .toArray(String[]::new);

    private SalesforceCountries() {
    }

    public static String[] getCountryNames() {
        return COUNTRY_NAMES.clone();
    }
}
