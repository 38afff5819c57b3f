package com.dranotix.commoncore.util;

/**
 * Shows vendor-supplied text under the product's brand.
 */
public final class BrandingUtilities {

    private BrandingUtilities() {
    }

    /**
     * The source (author) of a rule as shown to the user. Rules issued by the vendor carry the
     * vendor's name, which is already the brand, so the text is shown as it is; null gives "".
     */
    public static String brandSource(String source) {
        return source == null ? "" : source;
    }
}
