/*
 * Holds an immutable pair of font style and point size that compares by value, so equal specs can
 * serve as map or cache keys; equals and hashCode both use only the two ints.
 */
package com.dranotix.commoncore.images;

import java.io.Serializable;
import java.util.Objects;

/**
 * The style (java.awt.Font.PLAIN, BOLD, ITALIC) and point size of a font; see
 * FontUtilities.getFont.
 */
public class FontSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int style;
    private final int size;

    public FontSpec(int style, int size) {
        this.style = style;
        this.size = size;
    }

    public int getStyle() {
        return style;
    }

    public int getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        // Matches any FontSpec, subclasses included, with the same style and size.
        return o instanceof FontSpec && ((FontSpec) o).style == style && ((FontSpec) o).size == size;
    }

    @Override
    public int hashCode() {
        return Objects.hash(style, size);
    }
}
