package com.pelsavio.ds.utils.io;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;

/**
 * Parse CSV file following RFC4180.
 *
 */
public class CsvReader extends BufferedReader {
    /**
     * Parse state lives in fields and is reset at the start of each record, so one reader must not
     * parse two records at once.
     */
    private int index = 0, pos = 0, end = 0, start = 0;
    private boolean quoted = false;
    private int length = -1;
    private String record = null;
    private char[] chars = null;
    private static final char COMMA = ',';
    private static final char QUOTE = '"';
    private static final char NL = '\n';
    private static final String EMPTY = "";

    public CsvReader(Reader reader) throws FileNotFoundException {
        super(reader);
    }

    public String[] readHeader() throws IOException {
        return readRecord();
    }

    /**
     * Get one record(single line, or multi-lines) of CSV file
     *
     * @return column collection of one record
     * @throws IOException
     */
    public String[] readRecord() throws IOException {
        String current;
        record = readLine();
        // empty start line
        if (record == null) {
            return null;
        }

        // Blank lines between records are skipped; null is returned only at end of input.
        while (record.length() == 0) {
            record = readLine();
            if (record == null) {
                return null;
            }
        }

        chars = record.toCharArray();
        // First pass counts columns as commas outside quotes plus one, e.g. a,"b,c",d gives 3. If
        // a quote is still open at the end, the record goes on to the next line, joined with '\n'.
        do {
            // count comma
            length = 1;
            quoted = false;
            for (char c : chars) {
                if (c == QUOTE) {
                    quoted = !quoted;
                }

                if (quoted || c != COMMA) {
                    continue;
                }
                length++;
            }

            if (!quoted) {
                break;
            }
            // contain new line inside quote
            current = readLine();
            // unclose quote
            if (current == null) {
                // Input ended inside an open quote; the partial record is dropped.
                return null;
            }
            record += NL + current;
            chars = record.toCharArray();
        } while (true);

        String[] buffer = new String[length];
        // column buffer
        quoted = false;
        // if column is quoted
        pos = 0;
        // current position
        index = 0;
        // column index
        start = 0;
        // start position
        end = 0;
        // end position

        for (int i = 0; i < chars.length; i++) {
            // sign of quote start and quote end
            // next char is quote too
            if (!quoted && chars[i] == QUOTE) {
                // quote start
                quoted = true;
                // column will start from next char
                start++;
            } else if (quoted && chars[i] == QUOTE) {
                // A doubled quote inside quotes is an escaped quote. Both characters stay inside
                // the start..end range and are collapsed to one by replaceAll.
                if (i + 1 < chars.length && chars[i + 1] == QUOTE) {
                    // this quote is escaped
                    i++;
                    // quote char in column will be delete
                    pos += 2;
                    end += 2;
                    continue;
                }
                // quote end
                quoted = false;
                // exclude this quote
                end--;
            }

            // comma
            if (!quoted && chars[i] == COMMA) {
                // start >= end for an empty field, e.g. the middle of a,,b or a quoted "".
                if (start >= end) {
                    buffer[index] = EMPTY;
                } else {
                    buffer[index] = record.substring(start, end).replaceAll("\"\"", "\"");
                }
                // Together with the end++ below, end reaches pos + 1, equal to start, so the next
                // column is empty until a character follows. For "x",y the opening quote moves
                // start to 1, the closing quote pulls end back to 2, and column 0 is substring(1,
                // 2) = x.
                end = pos;
                // exclude comma
                start = pos + 1;
                //next char
                index++;
                // next column
            }

            pos++;
            // re-count char every position
            end++;
        }

        // fill last column
        if (start >= end){
            // The last column has no trailing comma, so it is filled here from the remaining
            // start..end range.
            buffer[index] = EMPTY;
        } else {
            buffer[index] = record.substring(start, end).replaceAll("\"\"", "\"");
        }
        return buffer;
    }
}
