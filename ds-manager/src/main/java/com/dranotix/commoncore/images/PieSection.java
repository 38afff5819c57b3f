package com.dranotix.commoncore.images;

import java.awt.Color;
import java.io.Serializable;

/**
 * One slice of a pie graph, with its legend label and an optional tooltip and link.
 */
public class PieSection implements Serializable {
    private static final long serialVersionUID = 1L;

    final String label;
    final float value;
    final Color color;
    final String tooltip;
    final String link;

    public PieSection(String label, float value, Color color) {
        this(label, value, color, null, null);
    }

    public PieSection(String label, float value, Color color, String tooltip, String link) {
        this.label = label;
        this.value = Math.max(0, value);
        this.color = color;
        this.tooltip = tooltip;
        this.link = link;
    }
}
