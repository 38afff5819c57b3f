package com.pelsavio.ds.utils.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Write CSV file following RFC4180.
 *
 */

public class CsvWriter implements ICSVWriter {
    public static final char FIELD_DELIMITER = ',';
    public static final String BLOCK_DELIMITER = "\n";
    public static final String tabReplacement ="     ";
    private char field_delim = FIELD_DELIMITER;
    private String block_delim = BLOCK_DELIMITER;
    private Writer writer;
    /**
     * True once a field is in the current block, so the next writeField first writes the field
     * delimiter; endBlock clears it.
     */
    private boolean written;

    public CsvWriter(Writer wtr) {
        writer = wtr;
    }

    /**
     * To get the underlying writer
     * 
     * @return The writer object
     */
    public Writer getWriter() {
        return writer;
    }

    /**
     * To set the field delimiter
     * 
     * @param ch
     *            The new delimiter
     */
    public void setFieldDelimiter(char ch) {
        field_delim = ch;
    }

    /**
     * To set the block delimiter (or end line delimiter)
     * 
     * @param delimiter
     *            The new delimiter
     */
    public void setBlockDelimiter(String delimiter) {
        block_delim = delimiter;
    }

    public boolean stringContainsChars(char[] chars, String string) {
        for (int index = 0; index < chars.length; index++)
            if (string.indexOf(chars[index]) != -1) {
                return true;
            }
        return false;
    }
    
    public boolean stringContainsString(String[] chars, String string) {
    	for(int index = 0; index < chars.length; index++) {
    		if (string.contains(chars[index])) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * To write a single field to the CSV file
     * 
     * @param field
     *            The field to be written
     */
    @Override
    public void writeField(String field) throws IOException {
        // The delimiter goes before every field except the first of a block, so fields a and b are
        // written as a,b.
        if (written) {
            writer.write(field_delim);
            written = false;
        }

        if (field != null) {
            // The value is trimmed, each tab becomes five spaces, and null is written as an empty
            // field.
            field = field.trim().replace("\t", tabReplacement);
        } else {
            field = "";
        }

        // This check runs after trimming, so "  =1" is prefixed too. The prefix is added before
        // the quoting test, so =a,b is written as "'=a,b".
        if (field.startsWith("=") || field.startsWith("+") || field.startsWith("-") || field.startsWith("@")) {
            // The field starts with a character that a spreadsheet would treat as a formula,
            // so prefix it to have it printed as plain text
            field = "'" + field;
        }

        // Built per call from the current delimiters, so setFieldDelimiter and setBlockDelimiter
        // change which fields get quoted.
        String[] exceptionChars = {
            String.valueOf(field_delim),
            "\"",
            "\r",
            block_delim
        };

        // Put the field in quotes if it contains certain characters
        if (stringContainsString(exceptionChars, field)) {
            // Embedded quotes are doubled inside the surrounding quotes, e.g. a"b is written as
            // "a""b".
            field = "\"" + field.replace("\"", "\"\"") + "\"";
        }

        writer.write(field);
        written = true;

    }

    /**
     * To end successive fields started with writeField(). Not much checking is done, so endBlock() can be called
     * immediately after a writeField(...) call.
     */
    @Override
    public void endBlock() throws IOException {
        writer.write(block_delim);
        written = false;
    }

    /**
     * Helper function to write a complete block in the CSV
     */
    @Override
    public void writeLine(String[] strs) throws IOException {
        int sz = strs.length;
        for (int i = 0; i < sz; i++) {
            writeField(strs[i]);
        }
        endBlock();
    }

    /**
     * This also closes the wrapped writer.
     */
    public void close() throws IOException {
        writer.close();
    }

    public void writeBomMarker() throws IOException {
        // This must come before the first field to sit at the start of the output; it does not set
        // written, so no delimiter follows it.
        writer.write("\uFEFF");
    }
}
