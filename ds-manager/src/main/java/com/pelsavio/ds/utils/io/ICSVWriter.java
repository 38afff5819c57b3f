/*
 * Contract for writing CSV output field by field, ending rows with endBlock.
 */
package com.pelsavio.ds.utils.io;

import java.io.IOException;

public interface ICSVWriter {

    void writeField(String field) throws IOException;

    void endBlock() throws IOException;

    void writeLine(String[] strs) throws IOException;
}
