/*
 * Draws a small line chart with no axes. render scans every background line and the main values
 * for their extremes, lets any set limit replace them, and then draws the background lines before
 * the main line so that the main line lies on top. Positions come from x and y, which keep a
 * 2-pixel margin on each side and flip values so that larger ones sit higher. The setters only
 * store state, which the next render reads.
 */
package com.dranotix.commoncore.images;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A small line of values without axes, scaled between the minimum and maximum limits (or the
 * values' own extremes); background lines are drawn behind it in their colours, and a dot can
 * mark the last value.
 */
public class SparkLine extends Graph {
    private static final long serialVersionUID = 1L;

    private float[] values = new float[0];
    private Float minimumLimit;
    private Float maximumLimit;
    private boolean showFinalDot = false;
    /**
     * Kept in step with backgroundColors: the line at index i is drawn in the colour at the same
     * index.
     */
    private final List<float[]> backgroundLines = new ArrayList<>();
    private final List<Color> backgroundColors = new ArrayList<>();

    public SparkLine(Locale locale) {
        super(locale);
        width = 100;
        height = 20;
        backgroundColor = null;
    }

    public void setValues(float[] values) {
        this.values = values == null ? new float[0] : values;
    }

    public void setMinimumLimit(float minimumLimit) {
        this.minimumLimit = minimumLimit;
    }

    public void setMaximumLimit(float maximumLimit) {
        this.maximumLimit = maximumLimit;
    }

    public void setShowFinalDot(boolean showFinalDot) {
        this.showFinalDot = showFinalDot;
    }

    public void addBackgroundLine(float[] line, Color color) {
        backgroundLines.add(line);
        backgroundColors.add(color);
    }

    @Override
    protected void render(Graphics2D g2) {
        // The starting extremes are chosen so that the first value seen replaces both of them.
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        List<float[]> all = new ArrayList<>(backgroundLines);
        all.add(values);
        for (float[] line : all) {
            for (float v : line) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        if (minimumLimit != null) {
            min = minimumLimit;
        }
        if (maximumLimit != null) {
            max = maximumLimit;
        }
        // min keeps its starting value only when there are no values at all and no minimum limit,
        // so there is nothing to draw.
        if (min == Float.MAX_VALUE) {
            return;
        }
        // Equal extremes, such as a flat line or a maximum limit below the minimum, would divide
        // by zero in y. A range of 1 avoids that.
        if (max <= min) {
            max = min + 1;
        }
        g2.setStroke(new BasicStroke(1.2f));
        for (int i = 0; i < backgroundLines.size(); i++) {
            g2.setColor(backgroundColors.get(i) == null ? new Color(0xCC, 0xCC, 0xCC) : backgroundColors.get(i));
            g2.draw(path(backgroundLines.get(i), min, max));
        }
        g2.setColor(COLOR_BLUE);
        g2.draw(path(values, min, max));
        // The dot is a 4x4 oval centred on the last point.
        if (showFinalDot && values.length > 0) {
            float x = x(values.length - 1, values.length);
            float y = y(values[values.length - 1], min, max);
            g2.setColor(COLOR_RED);
            g2.fillOval(Math.round(x) - 2, Math.round(y) - 2, 4, 4);
        }
    }

    private float x(int i, int n) {
        // A single point sits at the left margin. For example, with width 100 and 5 values, index
        // 2 gives 2 + 96 * 2 / 4 = 50.
        return n <= 1 ? 2 : 2 + (width - 4) * i / (float) (n - 1);
    }

    private float y(float v, float min, float max) {
        // Values outside a limit are pinned to it. For example, with height 20, min 0 and max 10,
        // v = 5 gives 20 - 2 - 16 * 5 / 10 = 10, the middle of the image.
        float clamped = Math.max(min, Math.min(max, v));
        return height - 2 - (height - 4) * (clamped - min) / (max - min);
    }

    private Path2D path(float[] line, float min, float max) {
        Path2D.Float p = new Path2D.Float();
        for (int i = 0; i < line.length; i++) {
            if (i == 0) {
                p.moveTo(x(i, line.length), y(line[i], min, max));
            } else {
                p.lineTo(x(i, line.length), y(line[i], min, max));
            }
        }
        return p;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
