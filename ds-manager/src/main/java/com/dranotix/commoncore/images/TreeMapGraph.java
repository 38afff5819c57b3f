/*
 * Draws a tree map by slicing. layout gives each item with a positive value a strip of the
 * rectangle in proportion to its value, and draw fills that strip, writes the item's name in it
 * and passes the space left under the name back to layout for the children. Each level turns the
 * slicing direction, because draw hands the flipped direction on to its children. When the
 * top-level values sum to zero or less, the no-data text is drawn instead.
 */
package com.dranotix.commoncore.images;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rectangles whose areas are in proportion to their items' values, laid out in strips that
 * alternate in direction; an item's children fill its rectangle below its name. Without items the
 * text given for no data is shown.
 */
public class TreeMapGraph extends Graph {
    private static final long serialVersionUID = 1L;

    private final List<TreeMapItem> items;
    private final String noDataText;

    public TreeMapGraph(List<TreeMapItem> items, String noDataText, Locale locale) {
        super(locale);
        this.items = items == null ? new ArrayList<>() : items;
        this.noDataText = noDataText;
        width = 300;
        height = 200;
    }

    @Override
    protected void render(Graphics2D g2) {
        double total = 0;
        for (TreeMapItem i : items) {
            total += i.value;
        }
        // All values are clamped to at least 0 by TreeMapItem, so this catches an empty list or
        // all-zero items.
        if (total <= 0) {
            g2.setColor(TEXT_COLOR);
            drawCentered(g2, noDataText, width / 2, height / 2);
            return;
        }
        layout(g2, items, new Rectangle2D.Double(0, 0, width, height), true, 0);
    }

    private void layout(Graphics2D g2, List<TreeMapItem> list, Rectangle2D r, boolean horizontal, int depth) {
        double total = 0;
        for (TreeMapItem i : list) {
            total += i.value;
        }
        if (total <= 0) {
            return;
        }
        // offset moves the next cell past the ones already placed. For example, in a 300-wide row,
        // values 1 and 2 give cells 100 and 200 wide, at x 0 and x 100.
        double offset = 0;
        for (TreeMapItem item : list) {
            // Zero-value items get no cell, so they get no link area either.
            if (item.value <= 0) {
                continue;
            }
            double share = item.value / total;
            Rectangle2D cell = horizontal
                    ? new Rectangle2D.Double(r.getX() + offset, r.getY(), r.getWidth() * share, r.getHeight())
                    : new Rectangle2D.Double(r.getX(), r.getY() + offset, r.getWidth(), r.getHeight() * share);
            offset += horizontal ? cell.getWidth() : cell.getHeight();
            draw(g2, item, cell, !horizontal, depth);
        }
    }

    private void draw(Graphics2D g2, TreeMapItem item, Rectangle2D cell, boolean horizontal, int depth) {
        g2.setColor(item.color == null ? COLOR_LIGHT_BLUE : item.color);
        g2.fill(cell);
        g2.setColor(Color.WHITE);
        g2.draw(cell);
        FontMetrics fm = g2.getFontMetrics();
        Rectangle2D inner = cell;
        // The name is drawn only when the cell is taller than one line of text plus 2 pixels.
        // Otherwise the children get the whole cell.
        if (item.name != null && !item.name.isEmpty() && cell.getHeight() > fm.getHeight() + 2) {
            g2.setColor(depth == 0 ? Color.WHITE : TEXT_COLOR);
            g2.drawString(fit(g2, item.name, (int) cell.getWidth() - 4), (float) cell.getX() + 2, (float) cell.getY() + fm.getAscent() + 1);
            // The inner rectangle leaves 2 pixels at each side and starts below the name. Its size
            // is clamped at 0 so that a narrow cell cannot give a negative size.
            inner = new Rectangle2D.Double(cell.getX() + 2, cell.getY() + fm.getHeight() + 2, Math.max(0, cell.getWidth() - 4),
                    Math.max(0, cell.getHeight() - fm.getHeight() - 4));
        }
        // Children are laid out only when there are more than 2 pixels to split each way, which
        // also ends the recursion in tiny cells.
        if (!item.children.isEmpty() && inner.getWidth() > 2 && inner.getHeight() > 2) {
            layout(g2, item.children, inner, horizontal, depth + 1);
        }
        // after the children, so that a browser takes a child's link where they overlap
        if (item.link != null || item.tooltip != null) {
            addArea(cell, item.link, item.tooltip);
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
