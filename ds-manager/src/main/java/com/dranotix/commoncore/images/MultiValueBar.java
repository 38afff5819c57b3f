package com.dranotix.commoncore.images;

import java.awt.Color;
import java.io.Serializable;

/**
 * One bar of a bar graph: values stacked from the bottom up, each with its colour, and per value
 * an optional tooltip and link. The label is written under the bar, the secondary label under
 * that (the day under an hour, for example).
 */
public class MultiValueBar implements Serializable {
    private static final long serialVersionUID = 1L;

    final String label;
    final String secondaryLabel;
    final float[] values;
    final Color[] colors;
    final String[] tooltips;
    final String[] links;

    public MultiValueBar(String label, String secondaryLabel, float[] values, Color[] colors, String[] tooltips, String[] links) {
        this.label = label;
        this.secondaryLabel = secondaryLabel;
        this.values = values == null ? new float[0] : values;
        this.colors = colors == null ? new Color[0] : colors;
        this.tooltips = tooltips;
        this.links = links;
    }

    public MultiValueBar(String label, String secondaryLabel, float[] values, Color[] colors) {
        this(label, secondaryLabel, values, colors, null, null);
    }

    public MultiValueBar(String label, float[] values, Color[] colors, String[] tooltips, String[] links) {
        this(label, null, values, colors, tooltips, links);
    }

    float getTotal() {
        float total = 0;
        for (float v : values) {
            total += Math.max(0, v);
        }
        return total;
    }

    Color getColor(int i) {
        return colors.length == 0 ? Graph.COLOR_BLUE : colors[i % colors.length];
    }

    String getTooltip(int i) {
        return tooltips != null && i < tooltips.length ? tooltips[i] : null;
    }

    String getLink(int i) {
        return links != null && i < links.length ? links[i] : null;
    }
}
