/*
 * Turns a report data source into an in-memory Layout and then writes that layout as PDF, CSV,
 * HTML, plain text, RTF, XLS or XML bytes. generateReportAsByteArray checks the password rules,
 * builds the layout once and hands it to the writer for the chosen format. layout() reads the
 * parameter map: it takes the strings, the title and the header parameters, turns each other shown
 * parameter into a Section through section(), and appends the data source's beans as a last table.
 * Every writer walks the same title, header and sections; only PDF, HTML and RTF draw image
 * sections, and the others skip them.
 */
package com.dranotix.manager.core.reports;

import com.dranotix.commoncore.resources.ResourceManager;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Lays a report out in one of the report formats. A report is a title, a header (the common
 * header parameters: classification, period, computers, generated on and by) and then one
 * section per template parameter, in the order the report put them: a value is a line, a list
 * of beans a table (one column per bean property), a graph (a PNG stream or bytes) an image;
 * the data source's rows come last as a table. Labels come from the report's strings
 * ("&lt;report&gt;.&lt;parameter&gt;", such as "summaryReport.topDeniedPackets"), else from the
 * parameter's name. Sub-report paths, icon paths and the modules' visibility flags are not shown.
 */
public class ReportTemplate
{
    /** Parameter of the strings the labels come from (a ResourceManager). */
    public static final String PARAMETER_RESOURCE_MANAGER = "REPORT_RESOURCE_MANAGER";
    /** Parameter of the report's title. */
    public static final String PARAMETER_TITLE = "reportTitle";
    /** Parameters shown in the header, in this order. */
    public static final String[] HEADER_PARAMETERS = { "reportClassification", "reportTimeRange", "reportComputers", "reportTags",
        "reportGeneratedOn", "reportGeneratedBy" };

    /** One part of a laid-out report. */
    static class Section
    {
        /**
         * Heading of the section; value sections also print it in front of their text.
         */
        final String label;
        /**
         * Set only for a value line; an empty collection gets "-" here.
         */
        final String text;
        /**
         * A non-null array marks a table. When the names join to an empty string, as with the
         * single "" of plain lists or the two of maps, the writers leave out the header row, but
         * the XML writer still uses these names as cell attributes.
         */
        final String[] columns;
        /**
         * Every row built in this class has exactly as many cells as there are columns; the RTF
         * and XML writers index columns by row position and rely on this.
         */
        final List<String[]> rows;
        /**
         * PNG or JPEG bytes as accepted by imageBytes; the HTML and RTF writers tell the two apart
         * by the first byte alone.
         */
        final byte[] image;

        /**
         * Each constructor call in this class fills only one kind: text, columns with rows, or
         * image. The writers test isImage before isTable, and anything else is treated as a value
         * line.
         */
        Section(String label, String text, String[] columns, List<String[]> rows, byte[] image)
        {
            this.label = label;
            this.text = text;
            this.columns = columns;
            this.rows = rows;
            this.image = image;
        }

        boolean isTable()
        {
            return columns != null;
        }

        boolean isImage()
        {
            return image != null;
        }
    }

    /** A report laid out, before it is written in a format. */
    static class Layout
    {
        /**
         * Never null after layout(): either the title parameter's toString or a looked-up label.
         */
        String title = "";
        /**
         * Label and text pairs, added only for header parameters with non-empty text and kept in
         * HEADER_PARAMETERS order.
         */
        final List<String[]> header = new ArrayList<>();
        /**
         * Parameter sections in the map's iteration order, followed by the details table.
         */
        final List<Section> sections = new ArrayList<>();
    }

    /**
     * May be null; getKeyBase then uses "report".
     */
    private final String repositoryKey;
    private final Locale locale;

    public ReportTemplate(String repositoryKey, Locale locale)
    {
        this.repositoryKey = repositoryKey;
        // A null locale becomes the JVM default, so text() and writeHtml never see null.
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    public String getRepositoryKey()
    {
        return repositoryKey;
    }

    public Locale getLocale()
    {
        return locale;
    }

    /** The base of the template's string keys: "SummaryReport.jasper" gives "summaryReport". */
    String getKeyBase()
    {
        // Worked example: "reports/SummaryReport.jasper" loses the part up to the slash and
        // becomes "SummaryReport.jasper". The cut at the first dot gives "SummaryReport", and
        // lowering the first letter gives "summaryReport".
        String base = repositoryKey == null ? "report" : repositoryKey;
        int slash = base.lastIndexOf('/');
        if (slash >= 0)
        {
            base = base.substring(slash + 1);
        }
        int dot = base.indexOf('.');
        // Requiring dot > 0 keeps a name that starts with a dot whole. A key ending in "/" leaves
        // an empty base, which falls back to "report".
        if (dot > 0)
        {
            base = base.substring(0, dot);
        }
        return base.isEmpty() ? "report" : Character.toLowerCase(base.charAt(0)) + base.substring(1);
    }

    /**
     * The report in the format.
     *
     * @param encrypt whether to protect it with the password (PDF only; the other formats
     *        cannot be protected and are refused)
     */
    public byte[] generateReportAsByteArray(ReportUtilities.ReportFormat format, ReportDataSource dataSource, boolean encrypt, String password,
                    TNSession session) throws Exception
    {
        // Both password checks run before any layout work, so a refused request fails fast with
        // IllegalArgumentException.
        if (encrypt && !format.getSupportsEncryption())
        {
            throw new IllegalArgumentException("Reports in " + format + " cannot be protected with a password");
        }
        if (encrypt && (password == null || password.isEmpty()))
        {
            throw new IllegalArgumentException("A protected report needs a password");
        }
        Layout layout = layout(dataSource);
        switch (format)
        {
            case PDF:
                return writePdf(layout, encrypt, password);
            case CSV:
                return writeCsv(layout);
            case HTML:
                return writeHtml(layout);
            case PLAINTEXT:
                return writeText(layout);
            case RTF:
                return writeRtf(layout);
            case XLS:
                return writeXls(layout);
            case XML:
                return writeXml(layout);
            default:
                throw new IllegalArgumentException("Unknown report format " + format);
        }
    }

    // ------------------------------------------------------------------ layout

    Layout layout(ReportDataSource dataSource)
    {
        // The parameter map and the bean list must be non-null, because both are dereferenced
        // directly.
        Map<String, Object> parameters = dataSource.getParameters();
        Object rmObject = parameters.get(PARAMETER_RESOURCE_MANAGER);
        // A missing value, or one of any other type, leaves rm null, and every label then falls
        // back to the humanized key.
        ResourceManager rm = rmObject instanceof ResourceManager ? (ResourceManager) rmObject : null;
        Layout layout = new Layout();
        Object title = parameters.get(PARAMETER_TITLE);
        // Without a title parameter, the lookup tries "summaryReport.title" and then "title". If
        // neither is found, it humanizes the key base, giving "Summary report".
        layout.title = title != null ? title.toString() : label(rm, "title", getKeyBase());
        for (String key : HEADER_PARAMETERS)
        {
            Object v = parameters.get(key);
            // Empty text is left out of the header. An empty collection counts as empty here too,
            // because text() renders it as "".
            if (v != null && !v.toString().isEmpty())
            {
                layout.header.add(new String[] { label(rm, key, key), text(v) });
            }
        }
        // Header keys are skipped so they never show twice, even when their empty text kept them
        // out of the header.
        for (Map.Entry<String, Object> e : parameters.entrySet())
        {
            String key = e.getKey();
            Object value = e.getValue();
            if (value == null || isHidden(key, value) || Arrays.asList(HEADER_PARAMETERS).contains(key))
            {
                continue;
            }
            // section() returns null for an empty map and for a stream or byte array that is not
            // an image, and such parameters are dropped.
            Section s = section(label(rm, key, key), value);
            if (s != null)
            {
                layout.sections.add(s);
            }
        }
        // The beans become a final table labelled by the "details" string, or "Details" when no
        // string is found.
        if (!dataSource.getBeans().isEmpty())
        {
            Section s = section(label(rm, "details", "details"), dataSource.getBeans());
            if (s != null)
            {
                layout.sections.add(s);
            }
        }
        return layout;
    }

    /** Parameters that are not shown: the strings, the title, paths, data sources of sub-reports and the visibility flags. */
    static boolean isHidden(String key, Object value)
    {
        // Any key ending in "Path" is hidden, which also covers the icon paths.
        if (PARAMETER_RESOURCE_MANAGER.equals(key) || PARAMETER_TITLE.equals(key) || key.endsWith("Path") || key.endsWith("IconPath"))
        {
            return true;
        }
        // Flags are hidden only when the value is a Boolean and the name has the "is...Visible"
        // form. For example, "isChartVisible" set to true is hidden, while a string stored under
        // the same name is shown.
        if (value instanceof Boolean && key.startsWith("is") && key.endsWith("Visible"))
        {
            return true;
        }
        // A ResourceManager stored under any other key is hidden as well.
        return value instanceof ResourceManager;
    }

    /** The report's string for the key, else the key made readable ("topDeniedPackets" to "Top denied packets"). */
    String label(ResourceManager rm, String key, String fallback)
    {
        if (rm != null)
        {
            // The template-qualified key is tried before the bare key. For the template
            // "summaryReport" and the key "reportTimeRange", it tries
            // "summaryReport.reportTimeRange" and then "reportTimeRange".
            String s = rm.get(getKeyBase() + "." + key, false);
            if (s == null)
            {
                s = rm.get(key, false);
            }
            if (s != null)
            {
                return s;
            }
        }
        return humanize(fallback);
    }

    static String humanize(String key)
    {
        // Null or empty gives "", so a missing fallback never throws.
        if (key == null || key.isEmpty())
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < key.length(); i++)
        {
            char c = key.charAt(i);
            // A space goes in only where a capital follows a non-capital, and that capital is
            // lowered; "reportTimeRange" becomes "Report time range". A capital that follows
            // another capital is copied with no space.
            if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(key.charAt(i - 1)))
            {
                sb.append(' ').append(Character.toLowerCase(c));
            }
            else
            {
                // Only the first character is raised to upper case; all other characters are
                // copied unchanged.
                sb.append(i == 0 ? Character.toUpperCase(c) : c);
            }
        }
        return sb.toString();
    }

    /** A value as text (dates in the template's locale, resources localized). */
    String text(Object value)
    {
        if (value == null)
        {
            return "";
        }
        if (value instanceof Date)
        {
            // Dates use a medium date style and a short time style in the template's locale.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format((Date) value);
        }
        if (value instanceof Resource)
        {
            return ((Resource) value).getString(locale);
        }
        if (value instanceof Collection)
        {
            // Items are joined with ", " through text() recursively, so dates inside a list are
            // formatted too; an empty collection gives "".
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) value)
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(text(o));
            }
            return sb.toString();
        }
        // Everything else uses toString, including beans listed in a single column when no columns
        // could be read.
        return value.toString();
    }

    static boolean isSimple(Object o)
    {
        // Values that text() renders as one cell. Null counts as simple, so a list holding nulls
        // stays a one-column list with empty cells.
        return o == null || o instanceof CharSequence || o instanceof Number || o instanceof Boolean || o instanceof Date || o instanceof Resource
                        || o instanceof Enum || o instanceof Character;
    }

    /** PNG or JPEG bytes of an image value, else null. */
    static byte[] imageBytes(Object value)
    {
        try
        {
            byte[] bytes = null;
            // Only byte arrays and input streams are examined; any other type yields null.
            if (value instanceof byte[])
            {
                bytes = (byte[]) value;
            }
            else if (value instanceof InputStream)
            {
                InputStream in = (InputStream) value;
                if (in.markSupported())
                {
                    // Marking before the read lets a stream that supports marks be rewound
                    // afterwards. A stream without mark support is left consumed.
                    in.mark(Integer.MAX_VALUE);
                }
                bytes = in.readAllBytes();
                if (in.markSupported())
                {
                    in.reset();
                }
            }
            // More than four bytes are required. The data must begin with the PNG signature's
            // first four bytes or the two JPEG start bytes.
            if (bytes != null && bytes.length > 4
                            && ((bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') || (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8)))
            {
                return bytes;
            }
        }
        catch (IOException ex)
        {
            // not an image
        }
        // Reached for non-image content and for streams that fail to read.
        return null;
    }

    Section section(String label, Object value)
    {
        // Images are checked first. Any other stream or byte array is dropped next, so raw data
        // never ends up as text.
        byte[] image = imageBytes(value);
        if (image != null)
        {
            return new Section(label, null, null, null, image);
        }
        if (value instanceof InputStream || value instanceof byte[])
        {
            return null;
        }
        // Any other array, primitive arrays included, is copied element by element into a list
        // through reflection and then handled as a collection.
        if (value.getClass().isArray())
        {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++)
            {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            value = list;
        }
        // A map becomes a two-column key and value table with no header. An empty map returns
        // null, so its section disappears, unlike an empty collection, which shows "-".
        if (value instanceof Map)
        {
            List<String[]> rows = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
            {
                rows.add(new String[] { text(e.getKey()), text(e.getValue()) });
            }
            return rows.isEmpty() ? null : new Section(label, null, new String[] { "", "" }, rows, null);
        }
        if (value instanceof Collection)
        {
            Collection<?> c = (Collection<?>) value;
            if (c.isEmpty())
            {
                return new Section(label, "-", null, null, null);
            }
            // Every element is checked, and a single non-simple element turns the whole collection
            // into a bean table.
            boolean simple = true;
            for (Object o : c)
            {
                simple &= isSimple(o);
            }
            if (simple)
            {
                List<String[]> rows = new ArrayList<>();
                for (Object o : c)
                {
                    rows.add(new String[] { text(o) });
                }
                return new Section(label, null, new String[] { "" }, rows, null);
            }
            return beanTable(label, c);
        }
        if (isSimple(value))
        {
            return new Section(label, text(value), null, null, null);
        }
        // A single non-simple value becomes a one-row bean table.
        return beanTable(label, java.util.Collections.singletonList(value));
    }

    /** The readable properties of a bean class shown in a table (not class, icons, paths or streams). */
    static List<PropertyDescriptor> columnsOf(Class<?> type)
    {
        List<PropertyDescriptor> columns = new ArrayList<>();
        try
        {
            // Passing Object.class as the stop class leaves out the "class" property.
            BeanInfo info = Introspector.getBeanInfo(type, Object.class);
            for (PropertyDescriptor p : info.getPropertyDescriptors())
            {
                Method read = p.getReadMethod();
                String name = p.getName();
                // Write-only properties are skipped, along with names containing "icon" in any
                // case, names ending in "Path", and stream or byte array properties.
                if (read == null || name.toLowerCase().contains("icon") || name.endsWith("Path") || InputStream.class.isAssignableFrom(p.getPropertyType())
                                || p.getPropertyType() == byte[].class)
                {
                    continue;
                }
                columns.add(p);
            }
        }
        catch (Exception ex)
        {
            // no columns
        }
        // Any introspection failure yields an empty list, and beanTable then lists each bean's
        // text in one column.
        return columns;
    }

    Section beanTable(String label, Collection<?> beans)
    {
        // Columns come from the first element's class, so the collection must be non-empty; every
        // caller passes a non-empty one.
        Object first = beans.iterator().next();
        List<PropertyDescriptor> columns = columnsOf(first.getClass());
        if (columns.isEmpty())
        {
            List<String[]> rows = new ArrayList<>();
            for (Object o : beans)
            {
                rows.add(new String[] { text(o) });
            }
            return new Section(label, null, new String[] { "" }, rows, null);
        }
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = humanize(columns.get(i).getName());
        }
        List<String[]> rows = new ArrayList<>();
        for (Object o : beans)
        {
            String[] row = new String[columns.size()];
            for (int i = 0; i < row.length; i++)
            {
                try
                {
                    // A getter is called only on objects of its declaring class. Elements of other
                    // classes, and null elements, get empty cells instead of an exception.
                    Object v = o == null || !columns.get(i).getReadMethod().getDeclaringClass().isInstance(o) ? null : columns.get(i).getReadMethod().invoke(o);
                    row[i] = text(v);
                }
                catch (Exception ex)
                {
                    // A failing getter leaves that one cell empty rather than failing the report.
                    row[i] = "";
                }
            }
            rows.add(row);
        }
        // Column names are the humanized property names; "sourceAddress" becomes "Source address".
        return new Section(label, null, names, rows, null);
    }

    // ------------------------------------------------------------------ formats

    byte[] writePdf(Layout layout, boolean encrypt, String password) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A4 page with a 36-point margin on each side, which the image scaling below subtracts as
        // 72.
        Document document = new Document(PageSize.A4, 36, 36, 36, 36);
        // The writer is attached before open() so that all content streams into out.
        PdfWriter.getInstance(document, out);
        // Title and creator are set before open(), since the PDF library takes document metadata
        // only before the document is opened.
        document.addTitle(layout.title);
        document.addCreator("Dranotix Manager");
        document.open();
        Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16);
        Font headingFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 11);
        Font bodyFont = FontFactory.getFont(FontFactory.HELVETICA, 9);
        Font cellHeadFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 8);
        Font cellFont = FontFactory.getFont(FontFactory.HELVETICA, 8);
        document.add(new Paragraph(layout.title, titleFont));
        for (String[] h : layout.header)
        {
            document.add(new Paragraph(h[0] + ": " + h[1], bodyFont));
        }
        for (Section s : layout.sections)
        {
            Paragraph heading = new Paragraph(s.label, headingFont);
            heading.setSpacingBefore(10);
            if (s.isImage())
            {
                document.add(heading);
                Image image = Image.getInstance(s.image);
                // Images are scaled to fit the page width inside the margins and at most 400
                // points high, keeping their proportions.
                image.scaleToFit(document.getPageSize().getWidth() - 72, 400);
                document.add(image);
            }
            else if (s.isTable())
            {
                document.add(heading);
                PdfPTable table = new PdfPTable(s.columns.length);
                table.setWidthPercentage(100);
                table.setSpacingBefore(4);
                // A header row is added only if some column name is non-empty; setHeaderRows(1)
                // repeats it on every page the table spans.
                boolean hasHeader = false;
                for (String c : s.columns)
                {
                    hasHeader |= !c.isEmpty();
                }
                if (hasHeader)
                {
                    for (String c : s.columns)
                    {
                        PdfPCell cell = new PdfPCell(new Phrase(c, cellHeadFont));
                        cell.setGrayFill(0.9f);
                        table.addCell(cell);
                    }
                    table.setHeaderRows(1);
                }
                for (String[] row : s.rows)
                {
                    for (String v : row)
                    {
                        // A null cell is written as an empty phrase.
                        PdfPCell cell = new PdfPCell(new Phrase(v == null ? "" : v, cellFont));
                        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        table.addCell(cell);
                    }
                }
                document.add(table);
            }
            else
            {
                Paragraph p = new Paragraph(s.label + ": " + s.text, bodyFont);
                p.setSpacingBefore(4);
                document.add(p);
            }
        }
        // The document must be closed before out is read, or the PDF would be incomplete.
        document.close();
        // Encryption is applied afterwards to the finished PDF bytes, with the password that
        // generateReportAsByteArray already checked.
        return encrypt ? PdfPasswordProtector.protect(out.toByteArray(), password) : out.toByteArray();
    }

    static String csv(String v)
    {
        String s = v == null ? "" : v;
        // Fields holding a comma, a quote, CR or LF are quoted, with inner quotes doubled: a"b
        // becomes "a""b".
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r"))
        {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    static String csvLine(String... values)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            sb.append(csv(values[i]));
        }
        // Lines end with CRLF.
        return sb.append("\r\n").toString();
    }

    byte[] writeCsv(Layout layout)
    {
        // Starts with a byte order mark so that readers can detect the UTF-8 encoding.
        StringBuilder sb = new StringBuilder("\uFEFF");
        sb.append(csvLine(layout.title));
        for (String[] h : layout.header)
        {
            sb.append(csvLine(h));
        }
        for (Section s : layout.sections)
        {
            if (s.isImage())
            {
                continue;
            }
            // A blank line precedes each section; image sections are skipped before this point and
            // get none.
            sb.append("\r\n");
            if (s.isTable())
            {
                sb.append(csvLine(s.label));
                if (!String.join("", s.columns).isEmpty())
                {
                    sb.append(csvLine(s.columns));
                }
                for (String[] row : s.rows)
                {
                    sb.append(csvLine(row));
                }
            }
            else
            {
                // A value section is one line with two fields: label and text.
                sb.append(csvLine(s.label, s.text));
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static String html(String v)
    {
        // The ampersand is replaced first so that the entities produced by the later replacements
        // are not escaped again.
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    byte[] writeHtml(Layout layout)
    {
        StringBuilder sb = new StringBuilder();
        // The page language comes from the template's locale tag, and the title is escaped like
        // all other text.
        sb.append("<!DOCTYPE html>\n<html lang=\"").append(html(locale.toLanguageTag())).append("\"><head><meta charset=\"UTF-8\"><title>")
                        .append(html(layout.title)).append("</title><style>body{font-family:sans-serif;font-size:10pt}"
                                        + "table{border-collapse:collapse;margin:4px 0 12px}td,th{border:1px solid #bbb;padding:2px 6px;text-align:left}"
                                        + "th{background:#eee}</style></head><body>\n");
        sb.append("<h1>").append(html(layout.title)).append("</h1>\n");
        for (String[] h : layout.header)
        {
            sb.append("<div>").append(html(h[0])).append(": ").append(html(h[1])).append("</div>\n");
        }
        for (Section s : layout.sections)
        {
            if (s.isImage())
            {
                // The image is embedded as a base64 data URI. A first byte of 0xFF selects the
                // JPEG type, and anything else is labelled PNG.
                sb.append("<h2>").append(html(s.label)).append("</h2>\n<img alt=\"").append(html(s.label)).append("\" src=\"data:image/").append(s.image[0] == (byte) 0xFF ? "jpeg" : "png").append(";base64,")
                                .append(Base64.getEncoder().encodeToString(s.image)).append("\">\n");
            }
            else if (s.isTable())
            {
                sb.append("<h2>").append(html(s.label)).append("</h2>\n<table>");
                // The header row is written only when at least one column name is non-empty.
                if (!String.join("", s.columns).isEmpty())
                {
                    sb.append("<tr>");
                    for (String c : s.columns)
                    {
                        sb.append("<th>").append(html(c)).append("</th>");
                    }
                    sb.append("</tr>");
                }
                for (String[] row : s.rows)
                {
                    sb.append("<tr>");
                    for (String v : row)
                    {
                        sb.append("<td>").append(html(v)).append("</td>");
                    }
                    sb.append("</tr>\n");
                }
                sb.append("</table>\n");
            }
            else
            {
                sb.append("<p>").append(html(s.label)).append(": ").append(html(s.text)).append("</p>\n");
            }
        }
        sb.append("</body></html>\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    byte[] writeText(Layout layout)
    {
        StringBuilder sb = new StringBuilder();
        // Tables come out as tab-separated lines; tabs inside values are not escaped.
        sb.append(layout.title).append("\n");
        for (String[] h : layout.header)
        {
            sb.append(h[0]).append(": ").append(h[1]).append("\n");
        }
        for (Section s : layout.sections)
        {
            if (s.isImage())
            {
                continue;
            }
            // A blank line precedes each section; images are skipped before this point.
            sb.append("\n");
            if (s.isTable())
            {
                sb.append(s.label).append("\n");
                if (!String.join("", s.columns).isEmpty())
                {
                    sb.append(String.join("\t", s.columns)).append("\n");
                }
                for (String[] row : s.rows)
                {
                    sb.append(String.join("\t", row)).append("\n");
                }
            }
            else
            {
                sb.append(s.label).append(": ").append(s.text).append("\n");
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Text for RTF: control characters escaped, non-ASCII as \\uN?. */
    static String rtf(String v)
    {
        StringBuilder sb = new StringBuilder();
        if (v == null)
        {
            return "";
        }
        for (char c : v.toCharArray())
        {
            // Backslashes and braces are escaped, and a newline becomes an RTF line break.
            if (c == '\\' || c == '{' || c == '}')
            {
                sb.append('\\').append(c);
            }
            else if (c == '\n')
            {
                sb.append("\\line ");
            }
            else if (c > 127)
            {
                sb.append("\\u").append((int) (short) c).append('?');
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    byte[] writeRtf(Layout layout)
    {
        // A font table with a single Helvetica entry; \fs counts half points, so the default size
        // is 9 points.
        StringBuilder sb = new StringBuilder("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Helvetica;}}\\fs18\n");
        sb.append("{\\b\\fs32 ").append(rtf(layout.title)).append("}\\par\n");
        for (String[] h : layout.header)
        {
            sb.append(rtf(h[0])).append(": ").append(rtf(h[1])).append("\\par\n");
        }
        for (Section s : layout.sections)
        {
            // Every section, images included, gets a bold 11-point heading.
            sb.append("\\par{\\b\\fs22 ").append(rtf(s.label)).append("}\\par\n");
            if (s.isImage())
            {
                // The image is embedded as hex picture data at 75% scale, with the JPEG or PNG
                // type chosen by the first byte.
                sb.append(s.image[0] == (byte) 0xFF ? "{\\pict\\jpegblip\\picscalex75\\picscaley75\n" : "{\\pict\\pngblip\\picscalex75\\picscaley75\n");
                StringBuilder hex = new StringBuilder();
                for (byte b : s.image)
                {
                    hex.append(String.format("%02x", b));
                }
                sb.append(hex).append("}\\par\n");
            }
            else if (s.isTable())
            {
                int columns = s.columns.length;
                // 9000 twips are split evenly; three columns give cell edges at 3000, 6000 and
                // 9000. Math.max guards against division by zero.
                int width = 9000 / Math.max(1, columns);
                List<String[]> rows = new ArrayList<>();
                if (!String.join("", s.columns).isEmpty())
                {
                    // A non-empty header is written as the first ordinary table row.
                    rows.add(s.columns);
                }
                rows.addAll(s.rows);
                for (String[] row : rows)
                {
                    // RTF defines cells per row, so each row repeats the full row and border
                    // definition.
                    sb.append("\\trowd\\trgaph60");
                    for (int i = 1; i <= columns; i++)
                    {
                        sb.append("\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs\\cellx").append(i * width);
                    }
                    for (String v : row)
                    {
                        sb.append("\\pard\\intbl ").append(rtf(v)).append("\\cell");
                    }
                    sb.append("\\row\n");
                }
                // Resets the paragraph so that the following text is not placed inside the table.
                sb.append("\\pard\n");
            }
            else
            {
                sb.append(rtf(s.text)).append("\\par\n");
            }
        }
        sb.append("}");
        // Every piece of text has passed through rtf(), which escapes all non-ASCII chars, so
        // ASCII encoding loses nothing.
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    byte[] writeXls(Layout layout) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook workbook = Workbook.createWorkbook(out);
        WritableSheet sheet = workbook.createSheet(layout.title.isEmpty() ? "Report"
                        : layout.title.replaceAll("[\\[\\]*/\\\\?:]", " ").substring(0, Math.min(31, layout.title.length())), 0);
        // r is the next free row: the title goes in row 0, then one row per header pair with the
        // label in column 0 and the value in column 1.
        int r = 0;
        sheet.addCell(new Label(0, r++, layout.title));
        for (String[] h : layout.header)
        {
            sheet.addCell(new Label(0, r, h[0]));
            sheet.addCell(new Label(1, r++, h[1]));
        }
        for (Section s : layout.sections)
        {
            if (s.isImage())
            {
                continue;
            }
            // One empty row separates each section from what comes before it.
            r++;
            if (s.isTable())
            {
                sheet.addCell(new Label(0, r++, s.label));
                if (!String.join("", s.columns).isEmpty())
                {
                    for (int c = 0; c < s.columns.length; c++)
                    {
                        sheet.addCell(new Label(c, r, s.columns[c]));
                    }
                    r++;
                }
                for (String[] row : s.rows)
                {
                    for (int c = 0; c < row.length; c++)
                    {
                        sheet.addCell(new Label(c, r, row[c]));
                    }
                    r++;
                }
            }
            else
            {
                sheet.addCell(new Label(0, r, s.label));
                sheet.addCell(new Label(1, r++, s.text));
            }
        }
        // The workbook is written and closed before out is read, so that the whole file is in the
        // buffer.
        workbook.write();
        workbook.close();
        return out.toByteArray();
    }

    static String xml(String v)
    {
        if (v == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : v.toCharArray())
        {
            switch (c)
            {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    // Other control characters below 0x20 are dropped, because XML 1.0 does not
                    // allow them in text.
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
                    {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    byte[] writeXml(Layout layout)
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The root element carries the template key base as its name and the escaped title.
        sb.append("<report name=\"").append(xml(getKeyBase())).append("\" title=\"").append(xml(layout.title)).append("\">\n<header>\n");
        for (String[] h : layout.header)
        {
            sb.append("  <field label=\"").append(xml(h[0])).append("\">").append(xml(h[1])).append("</field>\n");
        }
        sb.append("</header>\n");
        for (Section s : layout.sections)
        {
            if (s.isImage())
            {
                continue;
            }
            sb.append("<section label=\"").append(xml(s.label)).append("\">");
            if (s.isTable())
            {
                sb.append("\n");
                for (String[] row : s.rows)
                {
                    sb.append("  <row>");
                    for (int c = 0; c < row.length; c++)
                    {
                        // Cells are named after their columns; lists and maps have empty column
                        // names, so their cells get name="".
                        sb.append("<cell name=\"").append(xml(s.columns[c])).append("\">").append(xml(row[c])).append("</cell>");
                    }
                    sb.append("</row>\n");
                }
            }
            else
            {
                // A value section puts its text directly inside the section element, with no cell
                // wrapper.
                sb.append(xml(s.text));
            }
            sb.append("</section>\n");
        }
        sb.append("</report>\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
