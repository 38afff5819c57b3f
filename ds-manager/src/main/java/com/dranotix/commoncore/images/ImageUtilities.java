/*
 * Sorts a byte array into bitmap, SVG drawing or unknown, checking leading signature bytes first
 * and only then the text at its start.
 */
package com.dranotix.commoncore.images;

import java.nio.charset.StandardCharsets;

/**
 * Recognizes image files by their content.
 */
public class ImageUtilities {

    /** Not an image this console knows. */
    public static final int IMAGE_TYPE_UNKNOWN = 0;
    /** An SVG drawing. */
    public static final int IMAGE_TYPE_SVG = 1;
    /** A bitmap: PNG, JPEG, GIF or BMP. */
    public static final int IMAGE_TYPE_BITMAP = 2;

    private ImageUtilities() {
    }

    /**
     * @return IMAGE_TYPE_SVG, IMAGE_TYPE_BITMAP or IMAGE_TYPE_UNKNOWN
     */
    public static int getImageType(byte[] bytes) {
        // Fewer than four bytes can match no signature and count as unknown.
        if (bytes == null || bytes.length < 4) {
            return IMAGE_TYPE_UNKNOWN;
        }
        // Masking with 0xFF lets a signed byte be compared as an unsigned value.
        boolean png = (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        boolean jpeg = (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8;
        boolean gif = bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F';
        boolean bmp = bytes[0] == 'B' && bytes[1] == 'M';
        if (png || jpeg || gif || bmp) {
            return IMAGE_TYPE_BITMAP;
        }
        // Only the first 4096 bytes are decoded, trimmed and lower-cased, so leading whitespace
        // and upper-case tags still match.
        String head = new String(bytes, 0, Math.min(bytes.length, 4096), StandardCharsets.UTF_8).trim().toLowerCase();
        if (head.startsWith("\ufeff")) {
            head = head.substring(1);
        }
        // A file that opens with an XML declaration or a comment counts only when an svg tag
        // appears within that decoded head.
        if (head.startsWith("<svg") || ((head.startsWith("<?xml") || head.startsWith("<!--")) && head.contains("<svg"))) {
            return IMAGE_TYPE_SVG;
        }
        return IMAGE_TYPE_UNKNOWN;
    }
}
