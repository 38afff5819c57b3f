/*
 * Collects columns, then writes the whole table in doEndTag: doStartTag clears bodyColumns, the
 * Datatable2Column tags in the body add copies of themselves, and doEndTag takes the columns
 * attribute when it has entries, otherwise the body columns, keeping only visible ones. The output
 * is CSV through exportCsv when the request carries a CsvWriter, otherwise HTML from render
 * (hidden state inputs, header with sort handlers, then group or plain rows). Both choose rows the
 * same way: grouped rows in group order when a grouping is on and has groups, else the list as
 * given.
 */
package com.dranotix.ui1;

import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.ui1.encoding.EncodingUtilities;

import com.pelsavio.ds.utils.io.CsvWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

/**
 * A list as a table: one row per object of the list, one cell per column (Datatable2Column tags
 * in the body, or the columns attribute).
 * <p>
 * With a sorting, clicking a sortable header sorts on it: the hidden inputs
 * {@code <id>_sortColumnName} and {@code <id>_sortAsc} are set and the page is posted (the
 * parameters Helpers2 reads; the id is "mainTable" unless set). With a grouping that is on, the
 * rows come under group header rows (see Grouping2 and IDatatable2GroupProvider), which fold the
 * group when clicked; {@code <id>_groupByColumnName} holds the grouped column. Clicking a row
 * selects it (several with multiSelect); {@code <id>_selected} holds the selected rows' ids
 * (idProperty), comma separated. In onselect and ondblclick, [ID] stands for the row's
 * id. For a table export (ScreenServlet puts a CsvWriter in the request attribute
 * datatable2TagCsvWriter) the table writes its rows as CSV instead of HTML.
 */
public class Datatable2Tag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    /** The request attribute under which ScreenServlet hands a CsvWriter for a table export. */
    public static final String CSV_WRITER_ATTRIBUTE = "datatable2TagCsvWriter";

    private Collection<?> list;
    /**
     * When non-empty these replace the body columns entirely.
     */
    private List<Datatable2Column> columns;
    /**
     * Filled by the body's column tags between doStartTag and doEndTag, and cleared at both ends.
     */
    private final List<Datatable2Column> bodyColumns = new ArrayList<Datatable2Column>();
    private Sorting2<?> sorting;
    private Grouping2 grouping;
    private String idProperty = "ID";
    private boolean multiSelect = false;
    private String onselect;
    private String ondblclick;
    private String emptyText = "";
    private int height = 0;

    public void setList(Collection<?> list) {
        this.list = list;
    }

    public void setColumns(List<Datatable2Column> columns) {
        this.columns = columns;
    }

    /**
     * Called by Datatable2Column.doStartTag, so columns keep the order of the tags in the body.
     */
    void addColumn(Datatable2Column column) {
        bodyColumns.add(column);
    }

    public void setSorting(Sorting2<?> sorting) {
        this.sorting = sorting;
    }

    public void setGrouping(Grouping2 grouping) {
        this.grouping = grouping;
    }

    /** The row property that identifies a row ("ID" unless set, read as getID()). */
    public void setIdProperty(String idProperty) {
        this.idProperty = idProperty;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setOnselect(String onselect) {
        this.onselect = onselect;
    }

    public void setOndblclick(String ondblclick) {
        this.ondblclick = ondblclick;
    }

    /** The text shown when the list is empty. */
    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText == null ? "" : emptyText;
    }

    /** The height of the scrolling area in pixels; 0 for none. */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The id prefixes every hidden input and header id.
     */
    private String tableId() {
        return id == null ? "mainTable" : id;
    }

    @Override
    public int doStartTag() throws JspException {
        // Cleared before the body runs, since a reused handler would otherwise still hold the
        // columns of its last use and show them twice.
        bodyColumns.clear();
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        ensureScript();
        List<Datatable2Column> cols = new ArrayList<Datatable2Column>();
        // A non-empty columns attribute wins and body columns are then ignored; invisible columns
        // are dropped for both HTML and CSV.
        for (Datatable2Column c : (columns != null && !columns.isEmpty()) ? columns : bodyColumns) {
            if (c.isVisible()) {
                cols.add(c);
            }
        }
        // Any other attribute value, or none, gives the HTML table.
        Object csv = pageContext.getRequest().getAttribute(CSV_WRITER_ATTRIBUTE);
        if (csv instanceof CsvWriter) {
            try {
                exportCsv((CsvWriter) csv, cols);
            } catch (IOException e) {
                // Write errors of the export are wrapped, as doEndTag may only throw JspException.
                throw new JspTagException(e.getMessage(), e);
            }
        } else {
            write(render(cols));
        }
        // Cleared after use as well, so the column copies aren't kept on the handler.
        bodyColumns.clear();
        return EVAL_PAGE;
    }

    /**
     * Writes the table as CSV: the header texts, then one record per row with the texts the cells
     * show (without HTML; an icon column gives its tooltip, or the icon's name).
     */
    void exportCsv(CsvWriter csv, List<Datatable2Column> cols) throws IOException {
        // Header record: the column texts in column order, hidden columns already removed.
        for (Datatable2Column c : cols) {
            csv.writeField(c.getText());
        }
        csv.endBlock();
        List<Object> rows = new ArrayList<Object>();
        // With neither a grouping that has groups nor a list, only the header record is written.
        if (grouping != null && grouping.isOn() && !grouping.getGroups().isEmpty()) {
            for (Grouping2.Group group : grouping.getGroups()) {
                rows.addAll(group.getRows());
            }
        } else if (list != null) {
            rows.addAll(list);
        }
        for (Object row : rows) {
            for (Datatable2Column c : cols) {
                // A column without a property gives an empty field.
                String text = c.getProperty() == null ? "" : Search2.toSearchText(Search2.readProperty(row, c.getProperty()));
                if ("html".equals(c.getType())) {
                    // Strips tags, then decodes a few entities with &amp; last, so "&amp;lt;"
                    // stays "&lt;" instead of becoming "<". Example: "<b>A &amp; B</b>" becomes "A
                    // & B".
                    text = text.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                            .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
                } else if ("icon".equals(c.getType()) && c.getTooltipProperty() != null) {
                    // With a tooltipProperty an icon column exports the tooltip value; without one
                    // it exports the value read for the column.
                    text = Search2.toSearchText(Search2.readProperty(row, c.getTooltipProperty()));
                }
                csv.writeField(text);
            }
            csv.endBlock();
        }
        // Flushes the underlying writer so the buffered records are written out.
        csv.getWriter().flush();
    }

    String render(List<Datatable2Column> cols) {
        String tid = tableId();
        String jsId = EncodingUtilities.escapeJavascript(tid);
        StringBuilder sb = new StringBuilder();
        // The hidden inputs carry the sort, grouping and selection state under the table id; with
        // no sorting the column is empty and ascending is "true".
        hidden(sb, tid + "_sortColumnName", sorting == null || sorting.getColumnName() == null ? "" : sorting.getColumnName());
        hidden(sb, tid + "_sortAsc", sorting == null ? "true" : String.valueOf(sorting.isAsc()));
        hidden(sb, tid + "_groupByColumnName", grouping == null ? "" : grouping.getColumnNameWithEmptyForNull());
        // No selection is carried over; it starts empty on each render.
        hidden(sb, tid + "_selected", "");
        // A positive height makes the outer div a fixed-height scroll area; 0 leaves it unbounded.
        sb.append("<div class=\"ui1_datatable_outer\"").append(height > 0 ? " style=\"overflow:auto;height:" + height + "px;\"" : "").append('>');
        sb.append("<table");
        attribute(sb, "id", tid);
        attribute(sb, "class", classes("ui1_datatable"));
        attribute(sb, "style", style);
        sb.append(" cellspacing=\"0\" cellpadding=\"0\"><thead><tr>");
        for (Datatable2Column c : cols) {
            sb.append("<th");
            // The id is built from the property, so a column without one gets the suffix "null".
            attribute(sb, "id", tid + "_header_" + c.getProperty());
            // A header is clickable only with a sorting, a sortable column and a property to sort
            // on.
            boolean sortable = sorting != null && c.isSortable() && c.getProperty() != null;
            boolean sorted = sortable && c.getProperty().equals(sorting.getColumnName());
            String s = (c.getWidth() > 0 ? "width:" + c.getWidth() + "px;" : "") + (c.getAlign() != null ? "text-align:" + c.getAlign() + ";" : "")
                    + (sortable ? "cursor:pointer;" : "");
            attribute(sb, "style", s.isEmpty() ? null : s);
            if (sortable) {
                // Clicking the sorted column flips its direction; any other column starts
                // ascending. Example: sorted on name ascending, a click on name passes false, a
                // click on date passes true.
                boolean nextAsc = !sorted || !sorting.isAsc();
                sb.append(" class=\"ui1_sortable").append(sorted ? " ui1_sorted" : "").append("\" onclick=\"ui1TableSort('")
                        .append(encode(jsId)).append("','").append(encode(EncodingUtilities.escapeJavascript(c.getProperty()))).append("',")
                        .append(nextAsc).append(");\"");
            }
            sb.append('>').append(encode(c.getText()));
            if (sorted) {
                // An up triangle marks ascending, a down triangle descending.
                sb.append(sorting.isAsc() ? " &#9650;" : " &#9660;");
            }
            sb.append("</th>");
        }
        sb.append("</tr></thead><tbody>");
        // Counts rows across all groups; it drives the even/odd striping, the fallback row id and
        // the empty-row check.
        int rowCount = 0;
        if (grouping != null && grouping.isOn() && !grouping.getGroups().isEmpty()) {
            // Without a provider the plain default shows each group name as it is.
            IDatatable2GroupProvider provider = grouping.getGroupProvider() == null ? new Datatable2GroupProvider() : grouping.getGroupProvider();
            int g = 0;
            for (Grouping2.Group group : grouping.getGroups()) {
                String name = group.getName();
                // Groups are numbered 0, 1, 2 in order, and each row of a group carries the same
                // number as data-group, tying the header row to the rows it folds.
                sb.append("<tr class=\"ui1_group_row\" onclick=\"ui1TableToggleGroup('").append(encode(jsId)).append("','").append(g).append("');\"");
                handler(sb, "ondblclick", provider.getOndoubleclick(name));
                String tooltip = provider.getTooltip(name);
                attribute(sb, "title", tooltip == null || tooltip.isEmpty() ? null : tooltip);
                // Math.max keeps colspan at least 1 even when no column is visible.
                sb.append("><td colspan=\"").append(Math.max(1, cols.size())).append("\">");
                // The provider's pre and post HTML go in unencoded; null adds nothing.
                sb.append(nullToEmpty(provider.getPreHTML(name)));
                // An empty group name shows a non-breaking space; any other name is encoded.
                String shown = name.isEmpty() ? "&nbsp;" : encode(name);
                sb.append(provider.isGroupNameBold(name) ? "<b>" + shown + "</b>" : shown);
                sb.append(" <span class=\"ui1_group_count\">(").append(group.getSize()).append(")</span>");
                sb.append(nullToEmpty(provider.getPostHTML(name)));
                sb.append("</td></tr>");
                for (Object row : group.getRows()) {
                    // rowCount runs on across groups, so striping continues from one group into
                    // the next.
                    renderRow(sb, cols, row, jsId, String.valueOf(g), rowCount++);
                }
                g++;
            }
        } else if (list != null) {
            for (Object row : list) {
                renderRow(sb, cols, row, jsId, null, rowCount++);
            }
        }
        // The empty row appears whenever no data row was written: no list, an empty list, or
        // groups that hold no rows.
        if (rowCount == 0) {
            sb.append("<tr class=\"ui1_empty_row\"><td colspan=\"").append(Math.max(1, cols.size())).append("\">").append(encode(emptyText))
                    .append("</td></tr>");
        }
        sb.append("</tbody></table></div>");
        return sb.toString();
    }

    private void renderRow(StringBuilder sb, List<Datatable2Column> cols, Object row, String jsId, String group, int index) {
        // A null id falls back to the running index, so the third row overall gets "2".
        Object idValue = Search2.readProperty(row, idProperty);
        String rowId = idValue == null ? String.valueOf(index) : String.valueOf(idValue);
        sb.append("<tr class=\"ui1_row ").append(index % 2 == 0 ? "ui1_row_even" : "ui1_row_odd").append('"');
        attribute(sb, "data-id", rowId);
        // Plain rows pass null here; only grouped rows have a group number.
        attribute(sb, "data-group", group);
        // The selection call runs first, then the page's onselect with [ID] replaced by this row's
        // id.
        String select = "ui1TableSelectRow('" + jsId + "',this," + multiSelect + ");" + replaceId(onselect, rowId);
        handler(sb, "onclick", select);
        handler(sb, "ondblclick", replaceId(ondblclick, rowId));
        sb.append('>');
        for (Datatable2Column c : cols) {
            Object value = c.getProperty() == null ? null : Search2.readProperty(row, c.getProperty());
            sb.append("<td");
            // An explicit align wins; "number" columns default to right, other types to none.
            String align = c.getAlign() != null ? c.getAlign() : "number".equals(c.getType()) ? "right" : null;
            attribute(sb, "style", align == null ? null : "text-align:" + align + ";");
            if (c.getTooltipProperty() != null) {
                Object tip = Search2.readProperty(row, c.getTooltipProperty());
                // The tooltip is added whatever the column type.
                attribute(sb, "title", tip == null ? null : String.valueOf(tip));
            }
            sb.append('>');
            String text = Search2.toSearchText(value);
            if ("html".equals(c.getType())) {
                // "html" values go into the cell unencoded.
                sb.append(text);
            } else if ("icon".equals(c.getType())) {
                // An empty icon value leaves the cell empty.
                if (!text.isEmpty()) {
                    sb.append("<img src=\"").append(encode(text)).append("\" width=\"").append(Images.ICON_SIZE).append("\" height=\"")
                            .append(Images.ICON_SIZE).append("\" alt=\"\"/>");
                }
            } else {
                sb.append(encode(text));
            }
            sb.append("</td>");
        }
        sb.append("</tr>");
    }

    /**
     * A null script gives an empty string, so a handler then holds only the selection call or
     * nothing. Example: rowId "7" turns "open([ID])" into "open(7)", the id escaped for a script
     * string.
     */
    private static String replaceId(String script, String rowId) {
        if (script == null) {
            return "";
        }
        return script.replace("[ID]", EncodingUtilities.escapeJavascript(rowId));
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * The same encoded name serves as both the input's id and its form field name.
     */
    private static void hidden(StringBuilder sb, String name, String value) {
        sb.append("<input type=\"hidden\" id=\"").append(encode(name)).append("\" name=\"").append(encode(name)).append("\" value=\"")
                .append(encode(value)).append("\"/>");
    }
}
