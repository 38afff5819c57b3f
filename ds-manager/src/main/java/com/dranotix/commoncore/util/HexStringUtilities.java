package com.dranotix.commoncore.util;

/**
 * Hex and ASCII views of binary data, as the packet and agent log viewers show it.
 */
public class HexStringUtilities {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private HexStringUtilities() {
    }

    /**
     * @return the byte as two hex digits, such as "0A"
     */
    public static String toHex(byte b) {
        return new String(new char[] { HEX[(b >> 4) & 0x0F], HEX[b & 0x0F] });
    }

    /**
     * The bytes as hex pairs separated by spaces, bytesPerLine to a line (lines end with
     * "&lt;br/&gt;"); the byte at highlightPosition is marked with a span of class "hex_highlight".
     */
    public static String getHexHTMLString(byte[] bytes, int bytesPerLine, int highlightPosition) {
        StringBuilder sb = new StringBuilder(bytes.length * 4);
        int perLine = bytesPerLine > 0 ? bytesPerLine : 16;
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(i % perLine == 0 ? "<br/>" : " ");
            }
            if (i == highlightPosition) {
                sb.append("<span class=\"hex_highlight\">").append(toHex(bytes[i])).append("</span>");
            } else {
                sb.append(toHex(bytes[i]));
            }
        }
        return sb.toString();
    }

    /**
     * The first length bytes as text: printable ASCII as it is (HTML-escaped when html is set),
     * anything else as '.'; a line break every bytesPerLine bytes when bytesPerLine is above 0, and
     * the byte at highlightPosition marked when highlight is set.
     */
    public static String getASCIIString(byte[] bytes, int length, int highlightPosition, int bytesPerLine, boolean html, boolean highlight) {
        StringBuilder sb = new StringBuilder(length * 2);
        int n = Math.min(length, bytes.length);
        for (int i = 0; i < n; i++) {
            if (bytesPerLine > 0 && i > 0 && i % bytesPerLine == 0) {
                sb.append(html ? "<br/>" : "\n");
            }
            int c = bytes[i] & 0xFF;
            String s = (c >= 0x20 && c < 0x7F) ? String.valueOf((char) c) : ".";
            if (html) {
                s = s.equals("<") ? "&lt;" : s.equals(">") ? "&gt;" : s.equals("&") ? "&amp;" : s.equals("\"") ? "&quot;" : s;
            }
            if (highlight && i == highlightPosition) {
                sb.append(html ? "<span class=\"hex_highlight\">" + s + "</span>" : s);
            } else {
                sb.append(s);
            }
        }
        return sb.toString();
    }
}
