package com.dranotix.commoncore.images;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.imageio.ImageIO;

/**
 * A picture that the console draws for a page or report: a subclass draws it on a canvas of
 * width by height pixels, and getImage gives it as SVG (the drawing embedded as PNG). Parts of
 * the picture can be links; getImageMap gives the HTML image map for them.
 */
public abstract class Graph implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum LegendPosition {
        NONE, RIGHT, BOTTOM
    }

    public static final Color COLOR_RED = new Color(0xD7, 0x1F, 0x26);
    public static final Color COLOR_LIGHT_RED = new Color(0xF0, 0x80, 0x80);
    public static final Color COLOR_ACCENT_RED = new Color(0xFF, 0x52, 0x52);
    public static final Color COLOR_ORANGE = new Color(0xF2, 0x8C, 0x1E);
    public static final Color COLOR_DARK_ORANGE = new Color(0xD3, 0x5F, 0x00);
    public static final Color COLOR_ORANGE_800 = new Color(0xEF, 0x6C, 0x00);
    public static final Color COLOR_ACCENT_ORANGE = new Color(0xFF, 0xAB, 0x40);
    public static final Color COLOR_IP_ORANGE = new Color(0xFF, 0x8F, 0x00);
    public static final Color COLOR_AMBER = new Color(0xFF, 0xC1, 0x07);
    public static final Color COLOR_YELLOW = new Color(0xF7, 0xD3, 0x1E);
    public static final Color COLOR_GREEN = new Color(0x4C, 0xAF, 0x50);
    public static final Color COLOR_ACCENT_GREEN = new Color(0x69, 0xF0, 0xAE);
    public static final Color COLOR_IM_GREEN = new Color(0x2E, 0x8B, 0x57);
    public static final Color COLOR_BLUE = new Color(0x1E, 0x6F, 0xC8);
    public static final Color COLOR_LIGHT_BLUE = new Color(0x7F, 0xB8, 0xEA);
    public static final Color COLOR_PURPLE = new Color(0x7B, 0x3F, 0xA0);
    public static final Color COLOR_LIGHT_PURPLE = new Color(0xB3, 0x9D, 0xDB);

    protected static final Color TEXT_COLOR = new Color(0x33, 0x33, 0x33);
    protected static final Color AXIS_COLOR = new Color(0x99, 0x99, 0x99);

    /**
     * A part of the picture that links somewhere.
     */
    protected static class Area implements Serializable {
        private static final long serialVersionUID = 1L;
        final int x1;
        final int y1;
        final int x2;
        final int y2;
        final String href;
        final String title;

        Area(int x1, int y1, int x2, int y2, String href, String title) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.href = href;
            this.title = title;
        }
    }

    protected Locale locale;
    /** Tells this picture apart from others of its kind in the cache. */
    protected String key = "";
    protected int width = 200;
    protected int height = 100;
    protected Color backgroundColor = Color.WHITE;
    protected LegendPosition legendPosition = LegendPosition.NONE;
    protected transient List<Area> areas = new ArrayList<>();
    /** Whether the cache forgets the picture once the page has fetched it. */
    protected boolean removeFromCacheAfterRetrieve = false;
    private byte[] image;

    public Graph(Locale locale) {
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    /**
     * Draws the picture; the canvas is already filled with the background colour.
     */
    protected abstract void render(Graphics2D g2) throws Exception;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setLegendPosition(LegendPosition legendPosition) {
        this.legendPosition = legendPosition;
    }

    /**
     * Draws the picture (again) and keeps it for getImage.
     */
    public synchronized void draw() throws Exception {
        areas = new ArrayList<>();
        BufferedImage img = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = img.createGraphics();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            if (backgroundColor != null) {
                g2.setColor(backgroundColor);
                g2.fillRect(0, 0, width, height);
            }
            g2.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
            render(g2);
        } finally {
            g2.dispose();
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"" + width + "\" height=\"" + height
                + "\" viewBox=\"0 0 " + width + " " + height + "\"><image width=\"" + width + "\" height=\"" + height + "\" xlink:href=\"data:image/png;base64,"
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"/></svg>";
        image = svg.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * @return the picture as SVG, drawn first when it has not been
     */
    public synchronized byte[] getImage() throws Exception {
        if (image == null) {
            draw();
        }
        return image;
    }

    /**
     * Makes the rectangle a link in the image map.
     */
    protected void addArea(Shape shape, String href, String title) {
        java.awt.Rectangle r = shape.getBounds();
        if (areas == null) {
            areas = new ArrayList<>();
        }
        areas.add(new Area(r.x, r.y, r.x + r.width, r.y + r.height, href, title));
    }

    /**
     * @param name the name that the image's usemap refers to
     * @param onclick script run on a click of any link, before it is followed; may be null
     * @return the HTML map of the links of the picture; empty when it has none
     */
    public String getImageMap(String name, String onclick) {
        if (areas == null || areas.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("<map name=\"").append(escape(name)).append("\" id=\"").append(escape(name)).append("\">");
        for (Area a : areas) {
            sb.append("<area shape=\"rect\" coords=\"").append(a.x1).append(',').append(a.y1).append(',').append(a.x2).append(',').append(a.y2).append('"');
            if (a.href != null && !a.href.isEmpty()) {
                sb.append(" href=\"").append(escape(a.href)).append('"');
                if (onclick != null && !onclick.isEmpty()) {
                    sb.append(" onclick=\"").append(escape(onclick)).append('"');
                }
            } else {
                sb.append(" nohref=\"nohref\"");
            }
            if (a.title != null) {
                sb.append(" title=\"").append(escape(a.title)).append("\" alt=\"").append(escape(a.title)).append('"');
            }
            sb.append("/>");
        }
        return sb.append("</map>").toString();
    }

    protected static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    protected static void drawCentered(Graphics2D g2, String text, int centerX, int baseline) {
        if (text == null || text.isEmpty()) {
            return;
        }
        FontMetrics fm = g2.getFontMetrics();
        g2.drawString(text, centerX - fm.stringWidth(text) / 2, baseline);
    }

    protected static String fit(Graphics2D g2, String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        FontMetrics fm = g2.getFontMetrics();
        if (fm.stringWidth(text) <= maxWidth) {
            return text;
        }
        String t = text;
        while (t.length() > 1 && fm.stringWidth(t + "\u2026") > maxWidth) {
            t = t.substring(0, t.length() - 1);
        }
        return t + "\u2026";
    }

    /**
     * @return the name of this picture in the cache
     */
    public String getKey() {
        return getClass().getSimpleName() + "_" + Integer.toHexString(hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Graph g = (Graph) o;
        return width == g.width && height == g.height && Objects.equals(key, g.key) && Objects.equals(locale, g.locale)
                && Objects.equals(backgroundColor, g.backgroundColor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), key, width, height, locale);
    }
}
