/*
 * Renders report beans into an in-memory Excel workbook using the jxl library. All beans go on one
 * sheet, "Version Totals", as blocks stacked top to bottom. Each block gives per-version counts,
 * the online, offline and total counts, and then counts grouped by major.minor. Every cell is
 * written as a text Label, so counts and percentages are stored as strings, not numbers.
 */
package com.pelsavio.reports.agentversionreport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class GenerateXLS {
    /**
     * Throwing here blocks instantiation even through reflection, so the class is used only
     * through the static generate method.
     */
    private GenerateXLS() {
        throw new IllegalStateException("GenerateXLS class should only be used to call generate(..)");
    }

    public static byte[] generate(List<VersionsByHostDataBean> beanList) throws IOException, WriteException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WorkbookSettings ws = new WorkbookSettings();
        ws.setLocale(new Locale("en", "EN"));

        // The workbook streams into the byte buffer, which holds a complete file only after close.
        WritableWorkbook workbook = Workbook.createWorkbook(out, ws);

        WritableFont wf = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
        WritableCellFormat boldFormat = new WritableCellFormat(wf);
        boldFormat.setVerticalAlignment(VerticalAlignment.TOP);
        boldFormat.setAlignment(Alignment.LEFT);

        wf = new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD);
        WritableCellFormat regularFormat = new WritableCellFormat(wf);
        regularFormat.setVerticalAlignment(VerticalAlignment.TOP);
        regularFormat.setAlignment(Alignment.LEFT);

        // Each block returns the last row it wrote, so adding 4 leaves three empty rows before the
        // next host name. For example, a block that ends on row 12 means the next block starts on
        // row 16.
        int versionRow = 0;
        int versionCol = 0;
        int versionSeperation = 4;
        WritableSheet versionSheet = workbook.createSheet("Version Totals", 0);
        for(VersionsByHostDataBean b: beanList) {
            versionRow = writeVersionBreakDownSummary(versionSheet, versionRow, versionCol, b, regularFormat, boldFormat);
            versionRow+=versionSeperation;
        }


        // Write must come before close, and the buffer is read only after close, so the returned
        // bytes hold the finished file.
        workbook.write();
        workbook.close();
        return out.toByteArray();
    }

    /**
     * Writes one bean's block, starting at startRow and startCol, and returns the last row used.
     * Rows run as follows: the host name, a header row, one row per exact version, a blank row,
     * Online, Offline, Total, another blank row, a second header row, and one row per general
     * version.
     */
    private static int writeVersionBreakDownSummary(WritableSheet sheet, int startRow, int startCol,
                                                    VersionsByHostDataBean versionHostData,
                                                    WritableCellFormat regularFormat, WritableCellFormat boldFormat) throws WriteException {
        int col = startCol, row = startRow;
        // The host name takes the start row alone. The post-increment moves the headers to the
        // next row, and col++ places the three headers in adjacent columns.
        sheet.addCell(new Label(col, row++, versionHostData.getHost(), boldFormat));
        sheet.addCell(new Label(col++, row, "Agent Version", boldFormat));
        sheet.addCell(new Label(col++, row, "Count", boldFormat));
        sheet.addCell(new Label(col, row, "% of Total", boldFormat));

        int total = versionHostData.getTotalCount();
        for ( VersionBean b: versionHostData.getVersionMap().values() ) {
            row++;
            col = startCol;
            // The percentage is count over the bean's total, shown to two decimals. For example, 3
            // of 8 agents gives "37.50%". Float division avoids integer truncation.
            String percentageOfTotalAgents = String.format("%.2f%%", (b.getCount() / (float) total) * 100);
            sheet.addCell(new Label(col++, row, b.getVersionName(), regularFormat));
            sheet.addCell(new Label(col++, row, String.valueOf(b.getCount()), regularFormat));
            sheet.addCell(new Label(col, row, percentageOfTotalAgents, regularFormat));
        }

        col = startCol;
        row += 2;
        sheet.addCell(new Label(col++, row, "Online", boldFormat));
        sheet.addCell(new Label(col, row, Integer.toString(versionHostData.getOnlineCount()), regularFormat));

        col = startCol;
        row++;
        sheet.addCell(new Label(col++, row, "Offline", boldFormat));
        sheet.addCell(new Label(col, row, Integer.toString(versionHostData.getOfflineCount()), regularFormat));

        col = startCol;
        row++;
        // A new format is built on each call by copying the regular one and adding a medium top
        // border, which marks the total like a sum line.
        WritableCellFormat sumFormat = new WritableCellFormat(regularFormat);
        sumFormat.setBorder(Border.TOP, BorderLineStyle.MEDIUM);
        sheet.addCell(new Label(col++, row, "Total", boldFormat));
        sheet.addCell(new Label(col, row, Integer.toString(total), sumFormat));

        // The second table lists the major.minor groups. Its percentages use the same total, so
        // each table's shares add up to the total.
        col = startCol;
        row += 2;
        sheet.addCell(new Label(col++, row, "Agent Version", boldFormat));
        sheet.addCell(new Label(col++, row, "Count", boldFormat));
        sheet.addCell(new Label(col, row, "% of Total", boldFormat));
        for (VersionBean b: versionHostData.getGeneralVersionMap().values()) {
            row++;
            col = startCol;
            String percentageOfTotalAgents = String.format("%.2f%%", (b.getCount() / (float) total) * 100);
            sheet.addCell(new Label(col++, row, b.getVersionName(), regularFormat));
            sheet.addCell(new Label(col++, row, String.valueOf(b.getCount()), regularFormat));
            sheet.addCell(new Label(col, row, percentageOfTotalAgents, regularFormat));
        }
        return row;
    }
}
