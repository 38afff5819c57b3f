/*
 * Draws the manager nodes across the upper half of the canvas and the database servers across the
 * lower half. A line goes from each manager to every server first, and each node's icon or
 * placeholder box, labels, status icon and spark line are drawn over those lines. centers gives
 * each node its column centre, and drawNode registers a clickable box per node through addArea
 * when the node has a link or tooltip. Equality is by identity, so the cache key that getKey
 * builds from hashCode depends on the instance, not its contents.
 */
package com.dranotix.commoncore.images;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * The manager nodes in a row at the top and the database servers in a row below, each node joined
 * to every database server. Icons that are bitmaps are drawn; for others (SVG) a framed box
 * stands in.
 */
public class NetworkGraph extends Graph {
    private static final long serialVersionUID = 1L;

    private static final int COLUMN_WIDTH = 240;

    private List<NetworkNode> databaseServers = new ArrayList<>();
    private List<NetworkNode> managerNodes = new ArrayList<>();

    public NetworkGraph(Locale locale) {
        super(locale);
        width = COLUMN_WIDTH;
        height = 320;
    }

    public void setDatabaseServerList(List<NetworkNode> databaseServers) {
        this.databaseServers = databaseServers == null ? new ArrayList<>() : databaseServers;
    }

    public void setManagerNodeList(List<NetworkNode> managerNodes) {
        this.managerNodes = managerNodes == null ? new ArrayList<>() : managerNodes;
    }

    public void setRemoveFromCacheAfterRetrieve(boolean remove) {
        this.removeFromCacheAfterRetrieve = remove;
    }

    @Override
    protected void render(Graphics2D g2) {
        int rowHeight = height / 2;
        int managerY = 10;
        int databaseY = rowHeight + 10;
        // Each int[] holds just the x centre of one column.
        List<int[]> managerAnchors = centers(managerNodes.size());
        List<int[]> databaseAnchors = centers(databaseServers.size());
        for (int m = 0; m < managerNodes.size(); m++) {
            NetworkNode node = managerNodes.get(m);
            g2.setColor(node.lineColor == null ? AXIS_COLOR : node.lineColor);
            g2.setStroke(new BasicStroke(1.5f));
            for (int[] d : databaseAnchors) {
                // Lines leave a fixed 70 pixels below the manager row top, whatever the node's
                // icon size, and end at the top of the database row.
                g2.drawLine(managerAnchors.get(m)[0], managerY + 70, d[0], databaseY);
            }
        }
        // Nodes come after all lines so their icons and labels cover the line ends.
        for (int i = 0; i < managerNodes.size(); i++) {
            drawNode(g2, managerNodes.get(i), managerAnchors.get(i)[0], managerY, rowHeight);
        }
        for (int i = 0; i < databaseServers.size(); i++) {
            drawNode(g2, databaseServers.get(i), databaseAnchors.get(i)[0], databaseY, rowHeight);
        }
    }

    private List<int[]> centers(int n) {
        List<int[]> list = new ArrayList<>();
        // Columns are at least COLUMN_WIDTH wide; with width 720 and 2 nodes, column is max(240,
        // 360) = 360, offset is (720 - 720) / 2 = 0, and the centres are 180 and 540.
        int column = n == 0 ? COLUMN_WIDTH : Math.max(COLUMN_WIDTH, width / n);
        int offset = (width - column * n) / 2;
        for (int i = 0; i < n; i++) {
            list.add(new int[] { offset + column * i + column / 2 });
        }
        return list;
    }

    private void drawNode(Graphics2D g2, NetworkNode node, int cx, int top, int rowHeight) {
        // Sizes of zero or less fall back to 48 pixels.
        int iconW = node.iconWidth > 0 ? node.iconWidth : 48;
        int iconH = node.iconHeight > 0 ? node.iconHeight : 48;
        int iconX = cx - iconW / 2;
        // When no bitmap was drawn, a rounded box of the icon size stands in, light blue for a
        // database server and light grey otherwise.
        if (!drawIcon(g2, node.iconPath, iconX, top, iconW, iconH)) {
            g2.setColor(node.databaseServer ? COLOR_LIGHT_BLUE : new Color(0xE8, 0xE8, 0xE8));
            g2.fillRoundRect(iconX, top, iconW, iconH, 8, 8);
            g2.setColor(node.lineColor == null ? AXIS_COLOR : node.lineColor);
            g2.drawRoundRect(iconX, top, iconW, iconH, 8, 8);
        }
        int y = top + iconH + 4;
        // The font in effect on entry is kept for the address label and restored after the name
        // and status fonts have replaced it.
        Font plain = g2.getFont();
        y = label(g2, node.nameFont, node.nameLabel, TEXT_COLOR, cx, y);
        y = label(g2, plain, node.addressLabel, TEXT_COLOR, cx, y);
        if (node.statusIconPath != null) {
            drawIcon(g2, node.statusIconPath, cx - node.statusIconWidth / 2, y, node.statusIconWidth, node.statusIconHeight);
            y += node.statusIconHeight + 2;
        }
        y = label(g2, node.statusFont, node.statusLabel, node.statusColor == null ? TEXT_COLOR : node.statusColor, cx, y);
        g2.setFont(plain);
        if (node.sparkData != null && node.sparkData.length > 1) {
            int sw = 100;
            int sh = 20;
            int sx = cx - sw / 2;
            // A non-positive sparkMax falls back to 1, which also keeps the division below from
            // being by zero.
            float max = node.sparkMax > 0 ? node.sparkMax : 1;
            Path2D.Float p = new Path2D.Float();
            for (int i = 0; i < node.sparkData.length; i++) {
                // Points are spread evenly over 100 pixels; with 5 values they fall at 0, 25, 50,
                // 75 and 100, and the length check above keeps the divisor positive.
                float px = sx + sw * i / (float) (node.sparkData.length - 1);
                // Each value is clamped to 0..max and mapped so 0 sits at the bottom of the
                // 20-pixel strip and max at its top; with max 10, a value of 5 lands 10 pixels
                // above the bottom.
                float py = y + sh - sh * Math.min(max, Math.max(0, node.sparkData[i])) / max;
                if (i == 0) {
                    p.moveTo(px, py);
                } else {
                    p.lineTo(px, py);
                }
            }
            g2.setColor(COLOR_BLUE);
            g2.draw(p);
            y += sh + 2;
        }
        // The link area spans the column less 10 pixels on each side and reaches the drawn content
        // plus the node's padding, capped at rowHeight - 10 so it stays in its row.
        Rectangle box = new Rectangle(cx - COLUMN_WIDTH / 2 + 10, top, COLUMN_WIDTH - 20, Math.min(rowHeight - 10, y - top + node.totalHeightPadding));
        if (node.link != null || node.tooltip != null) {
            addArea(box, node.link, node.tooltip);
        }
    }

    /**
     * Draws one centred line cut to fit the column and returns the y for the next; empty text
     * draws nothing and returns y unchanged, and a given font stays set on g2 afterwards.
     */
    private int label(Graphics2D g2, Font font, String text, Color color, int cx, int y) {
        if (text == null || text.isEmpty()) {
            return y;
        }
        if (font != null) {
            g2.setFont(font);
        }
        FontMetrics fm = g2.getFontMetrics();
        g2.setColor(color);
        drawCentered(g2, fit(g2, text, COLUMN_WIDTH - 20), cx, y + fm.getAscent());
        return y + fm.getHeight();
    }

    private static boolean drawIcon(Graphics2D g2, String path, int x, int y, int w, int h) {
        // Null and .svg paths, matched case-insensitively, are not read, so the caller draws its
        // placeholder box instead.
        if (path == null || path.toLowerCase(Locale.ROOT).endsWith(".svg")) {
            return false;
        }
        try {
            Image img = ImageIO.read(new File(path));
            if (img == null) {
                return false;
            }
            g2.drawImage(img, x, y, w, h, null);
            return true;
        } catch (Exception e) {
            return false;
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
