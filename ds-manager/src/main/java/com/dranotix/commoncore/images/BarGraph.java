/*
 * Draws a stacked bar chart onto a Graphics2D, taking its size and locale from the Graph base
 * class. render scales the axis to a round top from niceMaximum and reserves margins for the tick
 * labels, the rotated y-axis label and one to three label lines under the plot. It then draws the
 * grid, stacks each bar's segments upward from the baseline, and registers an area for any segment
 * that has a link or tooltip.
 */
package com.dranotix.commoncore.images;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Bars of stacked values over a value axis with a few ticks, labels under the bars.
 */
public class BarGraph extends Graph {
    private static final long serialVersionUID = 1L;

    /** Where the tick labels of the value axis are written. */
    public enum TickAlignment {
        LEFT, RIGHT
    }

    private static final int TICKS = 4;

    private final List<MultiValueBar> bars = new ArrayList<>();
    private int pixelsBetweenBars = 4;
    private boolean enableSecondaryAxisLabel = false;
    private String xAxisLabel;
    private String yAxisLabel;
    private TickAlignment tickAlignment = TickAlignment.LEFT;

    public BarGraph(Locale locale) {
        super(locale);
        width = 300;
        height = 150;
    }

    public void addBar(MultiValueBar bar) {
        bars.add(bar);
    }

    public void setPixelsBetweenBars(int pixelsBetweenBars) {
        this.pixelsBetweenBars = pixelsBetweenBars;
    }

    public void setEnableSecondaryAxisLabel(boolean enableSecondaryAxisLabel) {
        this.enableSecondaryAxisLabel = enableSecondaryAxisLabel;
    }

    public void setXAxisLabel(String xAxisLabel) {
        this.xAxisLabel = xAxisLabel;
    }

    public void setYAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
    }

    public void setTickAlignment(TickAlignment tickAlignment) {
        this.tickAlignment = tickAlignment;
    }

    /**
     * @return a round number at or above the value, for the top of the axis
     */
    static float niceMaximum(float max) {
        // With no bars, or only zero totals, the axis still runs from 0 to 4, one count per tick.
        if (max <= 0) {
            return TICKS;
        }
        double raw = max / TICKS;
        // Worked values: max 37 gives raw 9.25 and magnitude 1, and the first multiple at or above
        // raw is 10, so the top is 40. Max 110 gives raw 27.5, magnitude 10, step 50 and top 200.
        // Max 3 gives raw 0.75, magnitude 0.1, step 1 and top 4.
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = 10 * magnitude;
        for (double m : new double[] { 1, 2, 2.5, 5, 10 }) {
            if (m * magnitude >= raw) {
                step = m * magnitude;
                break;
            }
        }
        // the values are counts, so a tick is at least 1 and a whole number
        step = Math.ceil(Math.max(1, step));
        return (float) (step * TICKS);
    }

    @Override
    protected void render(Graphics2D g2) {
        FontMetrics fm = g2.getFontMetrics();
        int lineHeight = fm.getHeight();
        float max = 0;
        for (MultiValueBar b : bars) {
            max = Math.max(max, b.getTotal());
        }
        float top = niceMaximum(max);
        NumberFormat nf = NumberFormat.getIntegerInstance(locale);
        // The room for tick labels is measured on the label of the top value, plus 6 pixels.
        int tickWidth = fm.stringWidth(nf.format(top)) + 6;
        int labelLines = 1 + (enableSecondaryAxisLabel ? 1 : 0) + (xAxisLabel != null ? 1 : 0);
        // The side that carries the tick labels gets their width and the other side 4 pixels; a
        // y-axis label adds one line height on the left for its rotated text.
        int left = (tickAlignment == TickAlignment.LEFT ? tickWidth : 4) + (yAxisLabel != null ? lineHeight : 0);
        int right = width - (tickAlignment == TickAlignment.RIGHT ? tickWidth : 4);
        int plotTop = lineHeight / 2 + 2;
        int plotBottom = height - labelLines * lineHeight - 4;
        // When the image is too small for the margins, the graph is left blank rather than drawn
        // with a negative plot size.
        if (plotBottom <= plotTop || right <= left) {
            return;
        }
        g2.setStroke(new BasicStroke(1f));
        for (int t = 0; t <= TICKS; t++) {
            // With plotTop 10 and plotBottom 120, tick 1 lies at 120 - round(110 / 4) = 92.
            int y = plotBottom - Math.round((plotBottom - plotTop) * t / (float) TICKS);
            g2.setColor(t == 0 ? AXIS_COLOR : new Color(0xE5, 0xE5, 0xE5));
            g2.drawLine(left, y, right, y);
            g2.setColor(TEXT_COLOR);
            String tick = nf.format(top * t / TICKS);
            int tx = tickAlignment == TickAlignment.LEFT ? left - 3 - fm.stringWidth(tick) : right + 3;
            g2.drawString(tick, tx, y + fm.getAscent() / 2 - 1);
        }
        if (yAxisLabel != null) {
            Graphics2D r = (Graphics2D) g2.create();
            // After rotating by -90 degrees the x axis points up the image, so the negated middle
            // of the plot becomes the position along it; the copy r keeps the rotation off g2.
            r.rotate(-Math.PI / 2);
            drawCentered(r, yAxisLabel, -(plotTop + plotBottom) / 2, fm.getAscent());
            r.dispose();
        }
        int n = Math.max(1, bars.size());
        float slot = (right - left) / (float) n;
        // With 280 pixels and 7 bars each slot is 40, so the bar is 36 wide with the default gap
        // of 4 and sits 2 pixels in from the slot's left edge.
        int barWidth = Math.max(1, Math.round(slot) - pixelsBetweenBars);
        for (int i = 0; i < bars.size(); i++) {
            MultiValueBar bar = bars.get(i);
            int x = left + Math.round(slot * i + (slot - barWidth) / 2f);
            int y = plotBottom;
            // y climbs by each drawn segment, so the next segment sits on top of the previous one.
            for (int v = 0; v < bar.values.length; v++) {
                float value = Math.max(0, bar.values[v]);
                int h = Math.round((plotBottom - plotTop) * value / top);
                // A segment that rounds to no height is skipped, so it gets no area either.
                if (h <= 0) {
                    continue;
                }
                Rectangle r = new Rectangle(x, y - h, barWidth, h);
                g2.setColor(bar.getColor(v));
                g2.fill(r);
                if (bar.getLink(v) != null || bar.getTooltip(v) != null) {
                    addArea(r, bar.getLink(v), bar.getTooltip(v));
                }
                y -= h;
            }
            g2.setColor(TEXT_COLOR);
            int cx = x + barWidth / 2;
            // The label is fitted to the slot width plus 2 pixels, and the secondary label to
            // three slots.
            drawCentered(g2, fit(g2, bar.label, Math.round(slot) + 2), cx, plotBottom + fm.getAscent() + 2);
            if (enableSecondaryAxisLabel && bar.secondaryLabel != null) {
                drawCentered(g2, fit(g2, bar.secondaryLabel, Math.round(slot * 3)), cx, plotBottom + lineHeight + fm.getAscent() + 2);
            }
        }
        if (xAxisLabel != null) {
            drawCentered(g2, xAxisLabel, (left + right) / 2, height - fm.getDescent() - 1);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Graphs compare by identity, which matches the identity hash below.
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
