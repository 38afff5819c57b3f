package com.dranotix.commoncore.resources;

import java.util.Locale;

/**
 * Makes resource managers whose strings are pseudo-localized: accented, lengthened and bracketed,
 * so that text which is not localized, or which a layout cuts off, stands out in the console.
 */
public class PseudoLocalizationResourceManagerFactory implements IResourceManagerFactory {

    @Override
    public ResourceManager getResourceManager(Locale locale, String bundle) {
        return new PseudoLocalizedResourceManager(locale, bundle);
    }

    static class PseudoLocalizedResourceManager extends ResourceManager {

        PseudoLocalizedResourceManager(Locale locale, String bundle) {
            super(locale, bundle);
        }

        @Override
        public String get(String key, boolean bWarnIfMissing) {
            String s = super.get(key, bWarnIfMissing);
            return s == null ? null : pseudoLocalize(s);
        }
    }

    private static final String PLAIN = "AEIOUYaeiouycnCN";
    private static final String ACCENTED = "\u00c5\u00c9\u00ce\u00d8\u00dc\u00dd\u00e5\u00e9\u00ee\u00f8\u00fc\u00fd\u00e7\u00f1\u00c7\u00d1";

    /**
     * Accents the letters outside MessageFormat placeholders ({0}) and resource references
     * (${key}), and pads the text by a third.
     */
    static String pseudoLocalize(String s) {
        StringBuilder sb = new StringBuilder(s.length() * 2 + 4).append('[');
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}' && depth > 0) {
                depth--;
            }
            int p = depth == 0 ? PLAIN.indexOf(c) : -1;
            sb.append(p >= 0 ? ACCENTED.charAt(p) : c);
        }
        for (int i = 0; i < (s.length() + 2) / 3; i++) {
            sb.append('~');
        }
        return sb.append(']').toString();
    }
}
