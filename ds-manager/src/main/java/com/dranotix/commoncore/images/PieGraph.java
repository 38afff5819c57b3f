/*
 * Sums the section values, then fills one pie arc per positive section clockwise from the top,
 * registering each as a link area when it has a link or tooltip. A RIGHT legend takes the right
 * half of the canvas and lists every section, including zero or negative ones, with a colour
 * swatch and either its value or its percentage of the total. Equality is by identity, so each
 * instance is cached apart.
 */
package com.dranotix.commoncore.images;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Slices of a circle in proportion to their values; with a legend at the right when asked, each
 * label followed by its share (or value) with the precision set.
 */
public class PieGraph extends Graph {
    private static final long serialVersionUID = 1L;

    private final List<PieSection> sections = new ArrayList<>();
    private int legendPrecision = 1;
    private boolean legendShowValues = false;

    public PieGraph(Locale locale) {
        super(locale);
        width = 140;
        height = 140;
    }

    public void addSection(PieSection section) {
        sections.add(section);
    }

    public void setLegendPrecision(int legendPrecision) {
        this.legendPrecision = legendPrecision;
    }

    public void setLegendShowValues(boolean legendShowValues) {
        this.legendShowValues = legendShowValues;
    }

    @Override
    protected void render(Graphics2D g2) {
        float total = 0;
        for (PieSection s : sections) {
            total += s.value;
        }
        int legendWidth = legendPosition == LegendPosition.RIGHT ? width / 2 : 0;
        // The pie takes the smaller of the free width and the height, less 4, at least 1; at the
        // default 140 by 140 with a legend, that is min(70, 140) - 4 = 66.
        int diameter = Math.max(1, Math.min(width - legendWidth, height) - 4);
        int x = 2;
        int y = (height - diameter) / 2;
        // With no positive total a plain grey disc is drawn and no areas are added.
        if (total <= 0) {
            g2.setColor(new Color(0xDD, 0xDD, 0xDD));
            g2.fill(new Ellipse2D.Float(x, y, diameter, diameter));
        } else {
            // Arc2D angles start at three o'clock and run counter-clockwise, so 90 is the top and
            // negative extents go clockwise.
            double start = 90;
            for (PieSection s : sections) {
                if (s.value <= 0) {
                    continue;
                }
                // Values 1 and 3 give extents -90 and -270, so the first slice runs from the top
                // round to three o'clock.
                double extent = -360.0 * s.value / total;
                Arc2D.Double arc = new Arc2D.Double(x, y, diameter, diameter, start, extent, Arc2D.PIE);
                g2.setColor(s.color == null ? COLOR_BLUE : s.color);
                g2.fill(arc);
                if (s.link != null || s.tooltip != null) {
                    addArea(arc, s.link, s.tooltip);
                }
                start += extent;
            }
        }
        if (legendPosition == LegendPosition.RIGHT) {
            FontMetrics fm = g2.getFontMetrics();
            NumberFormat nf = NumberFormat.getNumberInstance(locale);
            nf.setMaximumFractionDigits(legendPrecision);
            nf.setMinimumFractionDigits(legendPrecision);
            int lx = width - legendWidth + 4;
            // Centres the legend rows vertically but never lets the first baseline sit higher than
            // the font ascent.
            int ly = Math.max(fm.getAscent(), (height - sections.size() * fm.getHeight()) / 2 + fm.getAscent());
            for (PieSection s : sections) {
                g2.setColor(s.color == null ? COLOR_BLUE : s.color);
                g2.fillRect(lx, ly - fm.getAscent() + 2, 8, 8);
                g2.setColor(TEXT_COLOR);
                g2.drawRect(lx, ly - fm.getAscent() + 2, 8, 8);
                // A non-positive total shows 0% for every row instead of dividing by it.
                String amount = legendShowValues ? nf.format(s.value) : nf.format(total <= 0 ? 0 : 100.0 * s.value / total) + "%";
                // The text is cut with an ellipsis to the legend width less room for the 12-pixel
                // swatch indent.
                g2.drawString(fit(g2, s.label + " " + amount, legendWidth - 16), lx + 12, ly);
                ly += fm.getHeight();
            }
        }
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
