/*
 * An immutable pixel width and height whose equals, hashCode and toString all use both values.
 */
package com.dranotix.manager.webclient.screens;

import java.io.Serializable;

/**
 * A width and a height in pixels (of a dialog, for example).
 */
public class Size implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Size && ((Size) obj).width == width && ((Size) obj).height == height;
    }

    @Override
    public int hashCode() {
        // For example, 800x600 hashes to 31*800+600 = 25400; sizes that are equal give equal
        // hashes.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
