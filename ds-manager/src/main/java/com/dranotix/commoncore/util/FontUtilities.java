package com.dranotix.commoncore.util;

import com.dranotix.commoncore.images.FontSpec;

import java.awt.Font;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fonts that pictures are drawn with: the sans-serif face in the style and size asked for.
 */
public class FontUtilities {

    private static final Map<FontSpec, Font> fonts = new ConcurrentHashMap<>();

    private FontUtilities() {
    }

    public static Font getFont(FontSpec spec) {
        return fonts.computeIfAbsent(spec, s -> new Font(Font.SANS_SERIF, s.getStyle(), s.getSize()));
    }
}
