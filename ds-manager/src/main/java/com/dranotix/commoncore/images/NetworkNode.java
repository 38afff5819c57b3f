/*
 * Carries the settings from which NetworkGraph.drawNode draws one box; the fields are
 * package-private, filled through the setters and read directly by the graph. Only databaseServer
 * is fixed at construction, and most other fields may stay null or zero, in which case drawNode
 * skips that element or uses a default.
 */
package com.dranotix.commoncore.images;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

/**
 * A box in the network graph: a database server or a manager node, with its labels, icons, a
 * link, and for a manager node a spark line of its recent activity.
 */
public class NetworkNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Chooses the light blue placeholder fill instead of light grey when no icon bitmap is drawn.
     */
    final boolean databaseServer;
    String iconPath;
    /**
     * Zero or less makes the drawn icon 48 pixels on that side.
     */
    int iconWidth;
    int iconHeight;
    String statusIconPath;
    /**
     * Used as given, unlike the main icon size; the status icon is centred on the node and the
     * text below moves down by its height plus 2.
     */
    int statusIconWidth;
    int statusIconHeight;
    String nameLabel;
    String addressLabel;
    String statusLabel;
    Font nameFont;
    Font statusFont;
    Color statusColor;
    Color lineColor;
    String link;
    String tooltip;
    /**
     * At least two points are needed for a spark line to be drawn, and each is clamped to the
     * range 0 to sparkMax.
     */
    float[] sparkData;
    float sparkMax;
    /**
     * Extra pixels added below the drawn content to the height of the node's link area, which is
     * still capped by the row height.
     */
    int totalHeightPadding = 8;

    /**
     * @param databaseServer true for a database server, false for a manager node
     */
    public NetworkNode(boolean databaseServer) {
        this.databaseServer = databaseServer;
    }

    public void setIcon(String path, int width, int height) {
        this.iconPath = path;
        this.iconWidth = width;
        this.iconHeight = height;
    }

    public void setStatusIcon(String path, int width, int height) {
        this.statusIconPath = path;
        this.statusIconWidth = width;
        this.statusIconHeight = height;
    }

    public void setNameLabel(String nameLabel) {
        this.nameLabel = nameLabel;
    }

    public void setAddressLabel(String addressLabel) {
        this.addressLabel = addressLabel;
    }

    public void setStatusLabel(String statusLabel) {
        this.statusLabel = statusLabel;
    }

    public void setNameFont(Font nameFont) {
        this.nameFont = nameFont;
    }

    public void setStatusFont(Font statusFont) {
        this.statusFont = statusFont;
    }

    public void setStatusColor(Color statusColor) {
        this.statusColor = statusColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public void setSparkData(float[] sparkData) {
        this.sparkData = sparkData;
    }

    public void setSparkMax(float sparkMax) {
        this.sparkMax = sparkMax;
    }

    public void setTotalHeightPadding(int totalHeightPadding) {
        this.totalHeightPadding = totalHeightPadding;
    }
}
