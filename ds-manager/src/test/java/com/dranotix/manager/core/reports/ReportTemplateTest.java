/*
 * Tests ReportTemplate, which lays out a report from the parameters and bean rows of a
 * ReportDataSource and writes it in several formats, along with small helpers in ReportUtilities
 * and Report. data builds the same source on every call: a title, one header value, a flag and a
 * path that must not be shown, a number, a list of beans, an empty list and one bean row for the
 * details table. The layout test checks which of these become sections. The format tests check
 * what each writer produces from that data, including the optional PDF password.
 */
package com.dranotix.manager.core.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReportTemplateTest
{
    /**
     * Bean for table rows. Its getters give the columns, but the icon path getter must be left out
     * of the output.
     */
    public static class Row
    {
        private final String name;
        private final long count;

        public Row(String name, long count)
        {
            this.name = name;
            this.count = count;
        }

        public String getName()
        {
            return name;
        }

        public long getCount()
        {
            return count;
        }

        public String getIconPath()
        {
            return "icon.svg";
        }
    }

    private static ReportDataSource data()
    {
        Map<String, Object> parameters = new LinkedHashMap<>();
        // The title has a comma and quotes, so the CSV writer has to quote the field and double
        // the inner quotes.
        parameters.put(ReportTemplate.PARAMETER_TITLE, "Summary, \"weekly\"");
        parameters.put("reportGeneratedBy", "admin");
        // A Boolean flag and a value whose name ends in Path. Neither appears among the sections
        // listed in the layout test.
        parameters.put("isFWVisible", Boolean.TRUE);
        parameters.put("commonReportDetail1Path", "reports/en/CommonReportDetail1.jasper");
        parameters.put("deniedPacketsTotal", Long.valueOf(42));
        // A list of two rows. The angle brackets in "http <x>" exercise HTML escaping.
        parameters.put("topDeniedPackets", new ArrayList<>(Arrays.asList(new Row("http <x>", 3), new Row("smb", 2))));
        parameters.put("emptyList", new ArrayList<>());
        // The source's own rows become the final Details section.
        ReportDataSource ds = new ReportDataSource(Arrays.asList(new Row("beanRow", 7)));
        ds.setParameters(parameters);
        return ds;
    }

    /**
     * Generates the report in the given format without protection and decodes it as UTF-8 for text
     * checks.
     */
    private static String text(ReportUtilities.ReportFormat format) throws Exception
    {
        return new String(new ReportTemplate("SummaryReport.jasper", Locale.US).generateReportAsByteArray(format, data(), false, null, null),
                        StandardCharsets.UTF_8);
    }

    @Test
    void layoutShowsValuesAndBeanTablesButNotPathsFlagsOrIcons()
    {
        ReportTemplate.Layout layout = new ReportTemplate("SummaryReport.jasper", Locale.US).layout(data());
        assertEquals("Summary, \"weekly\"", layout.title);
        // reportGeneratedBy is the one header entry, and the title is kept apart from the header.
        assertEquals(1, layout.header.size());
        List<String> labels = new ArrayList<>();
        for (ReportTemplate.Section s : layout.sections)
        {
            labels.add(s.label);
        }
        // Labels come from the parameter names split at case changes, with only the first word
        // capitalised. They follow insertion order with Details last, and the empty list still
        // gets a section.
        assertEquals(Arrays.asList("Denied packets total", "Top denied packets", "Empty list", "Details"), labels);
        ReportTemplate.Section table = layout.sections.get(1);
        // Columns come from the bean getters in name order, Count before Name, without the icon
        // path. Cells are strings, so the first row's count is "3".
        assertEquals(Arrays.asList("Count", "Name"), Arrays.asList(table.columns));
        assertEquals("3", table.rows.get(0)[0]);
    }

    @Test
    void csvQuotesFieldsAndHtmlEscapes() throws Exception
    {
        String csv = text(ReportUtilities.ReportFormat.CSV);
        // The title field is quoted and its quotes are doubled, so Summary, "weekly" becomes
        // "Summary, ""weekly""".
        assertTrue(csv.contains("\"Summary, \"\"weekly\"\"\""));
        // A single value is written as label,value.
        assertTrue(csv.contains("Denied packets total,42"));
        String html = text(ReportUtilities.ReportFormat.HTML);
        assertTrue(html.contains("http &lt;x&gt;"));
        assertFalse(html.contains("icon.svg"));
        String xml = text(ReportUtilities.ReportFormat.XML);
        assertTrue(xml.startsWith("<?xml"));
        assertTrue(xml.contains("<cell name=\"Name\">smb</cell>"));
        assertTrue(text(ReportUtilities.ReportFormat.RTF).startsWith("{\\rtf1"));
        assertTrue(text(ReportUtilities.ReportFormat.PLAINTEXT).contains("Top denied packets"));
    }

    @Test
    void pdfAndXlsAreWrittenAndOnlyPdfCanBeProtected() throws Exception
    {
        ReportTemplate template = new ReportTemplate("SummaryReport.jasper", Locale.US);
        byte[] pdf = template.generateReportAsByteArray(ReportUtilities.ReportFormat.PDF, data(), false, null, null);
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
        // Protection with the password "secret" raises the file to PDF 1.6, with an /Encrypt
        // dictionary using the AESV2 crypt filter.
        byte[] protectedPdf = template.generateReportAsByteArray(ReportUtilities.ReportFormat.PDF, data(), true, "secret", null);
        String raw = new String(protectedPdf, StandardCharsets.ISO_8859_1);
        assertTrue(raw.startsWith("%PDF-1.6"));
        assertTrue(raw.contains("/Encrypt") && raw.contains("/CFM/AESV2"));
        // Checking "weekly" in both files shows the title is present in the plain PDF but
        // encrypted in the protected one.
        assertFalse(raw.contains("weekly"), "no string is left in clear text");
        assertTrue(new String(pdf, StandardCharsets.ISO_8859_1).contains("weekly"));
        byte[] xls = template.generateReportAsByteArray(ReportUtilities.ReportFormat.XLS, data(), false, null, null);
        // 0xD0 is the first byte of the compound document signature used by binary XLS files.
        assertEquals((byte) 0xD0, xls[0]);
        // Only PDF can be protected. Asking to protect CSV, or to protect a PDF with an empty
        // password, throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                        () -> template.generateReportAsByteArray(ReportUtilities.ReportFormat.CSV, data(), true, "secret", null));
        assertThrows(IllegalArgumentException.class,
                        () -> template.generateReportAsByteArray(ReportUtilities.ReportFormat.PDF, data(), true, "", null));
    }

    @Test
    void graphStreamsBecomeImages() throws Exception
    {
        // The standard 8-byte PNG signature followed by two more bytes is accepted, while bytes
        // without that signature give null.
        byte[] png = new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0 };
        assertTrue(ReportTemplate.imageBytes(new ByteArrayInputStream(png)) != null);
        assertEquals(null, ReportTemplate.imageBytes(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 })));
    }

    @Test
    void formatsAndClassificationsKeepTheirStoredValues()
    {
        assertEquals(ReportUtilities.ReportFormat.RTF, ReportUtilities.ReportFormat.getReportFormat(4));
        // An unknown stored value such as 99 falls back to PDF, and -1 maps to Blank.
        assertEquals(ReportUtilities.ReportFormat.PDF, ReportUtilities.ReportFormat.getReportFormat(99));
        assertEquals(8, ReportUtilities.ReportClassification.Internal.getTypeValue());
        assertEquals(ReportUtilities.ReportClassification.Blank, ReportUtilities.ReportClassification.getReportClassification(-1));
        assertEquals("(25%)", ReportUtilities.calculatePercentOfTotalString(1, 4, Locale.US));
        // A total of 0 gives "(0%)" instead of dividing by zero, while 1 of 4 gives "(25%)".
        assertEquals("(0%)", ReportUtilities.calculatePercentOfTotalString(1, 0, Locale.US));
    }

    @Test
    void periodsAdvanceUpToTheLimit()
    {
        Report report = new Report();
        java.util.Calendar limit = java.util.Calendar.getInstance();
        limit.clear();
        // Calendar months are zero-based, so these dates are 3 January 12:00 and 2 January 00:00.
        limit.set(2024, 0, 3, 12, 0);
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(2024, 0, 2, 0, 0);
        // The first call moves c to 3 January 00:00 and returns false. The second would pass the
        // limit, so c is clamped to 3 January 12:00 and the call still returns false.
        assertFalse(report.incrementPeriod(c, limit, java.util.Calendar.DAY_OF_MONTH, 1));
        assertFalse(report.incrementPeriod(c, limit, java.util.Calendar.DAY_OF_MONTH, 1));
        assertEquals(limit.getTime(), c.getTime());
        // Once c equals the limit, the next call returns true.
        assertTrue(report.incrementPeriod(c, limit, java.util.Calendar.DAY_OF_MONTH, 1));
        // The .jasper extension is stripped from a file name, and a null file name falls back to
        // the second argument.
        assertEquals("SummaryReport", Report.reportNameOf("SummaryReport.jasper", "x"));
        assertEquals("name", Report.reportNameOf(null, "name"));
    }
}
