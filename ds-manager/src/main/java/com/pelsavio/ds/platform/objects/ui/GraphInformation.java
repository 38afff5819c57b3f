/*
 * Immutable, serializable value for a drawn graph: its pixel width and height, the key of its
 * cached image and its HTML image map. equals and hashCode use the same four fields, so equal
 * instances hash alike.
 */
package com.pelsavio.ds.platform.objects.ui;

import java.io.Serializable;
import java.util.Objects;

/**
 * A drawn graph: its size, the key under which its image is cached, and the HTML image map of its
 * areas.
 */
public class GraphInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int width;
    private final int height;
    private final String imageKey;
    private final String imageMap;

    public GraphInformation(int width, int height, String imageKey, String imageMap) {
        this.width = width;
        this.height = height;
        this.imageKey = imageKey;
        this.imageMap = imageMap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getImageMap() {
        return imageMap;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GraphInformation)) {
            return false;
        }
        GraphInformation g = (GraphInformation) o;
        // Objects.equals lets graphs whose key or map are both null compare equal instead of
        // throwing.
        return width == g.width && height == g.height && Objects.equals(imageKey, g.imageKey)
                && Objects.equals(imageMap, g.imageMap);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the two consistent for use in
        // hash-based collections.
        return Objects.hash(width, height, imageKey, imageMap);
    }
}
