/*
 * Reads whole files into byte arrays and turns byte counts into readable sizes in binary units,
 * each 1024 times the one below. The string forms all end in the overload that takes a long and a
 * locale.
 */
package com.dranotix.commoncore.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Helpers for files and file sizes.
 */
public class FileUtilities {

    /**
     * Binary multiples. KB is 1024 bytes, and TB is 1024^4 bytes, which still fits a long.
     */
    private static final long KB = 1024L;
    private static final long MB = KB * 1024L;
    private static final long GB = MB * 1024L;
    private static final long TB = GB * 1024L;

    private FileUtilities() {
    }

    public static byte[] getFileContents(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static byte[] getFileContents(String path) throws IOException {
        return getFileContents(new File(path));
    }

    /**
     * @return the size in gigabytes (1024^3 bytes)
     */
    public static Double bytesToGbDouble(long bytes) {
        return bytes / (double) GB;
    }

    /**
     * @return the size in the largest unit that keeps it at least 1, as "1.5 MB"
     */
    public static String bytesToString(long bytes) {
        return bytesToString(bytes, Locale.getDefault());
    }

    /**
     * A null count is shown as 0 bytes.
     */
    public static String bytesToString(Long bytes, Locale locale) {
        return bytesToString(bytes == null ? 0L : bytes.longValue(), locale);
    }

    public static String bytesToString(long bytes, Locale locale) {
        NumberFormat nf = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
        nf.setMaximumFractionDigits(1);
        // The unit is chosen by magnitude, so a negative count gets the same unit as its positive.
        // With an English locale, 1536 gives "1.5 KB" and 1023 gives "1,023 bytes".
        long abs = Math.abs(bytes);
        if (abs >= TB) {
            return nf.format(bytes / (double) TB) + " TB";
        }
        if (abs >= GB) {
            return nf.format(bytes / (double) GB) + " GB";
        }
        if (abs >= MB) {
            return nf.format(bytes / (double) MB) + " MB";
        }
        if (abs >= KB) {
            return nf.format(bytes / (double) KB) + " KB";
        }
        return nf.format(bytes) + " bytes";
    }
}
