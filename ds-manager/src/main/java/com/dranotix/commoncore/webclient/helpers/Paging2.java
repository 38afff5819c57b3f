package com.dranotix.commoncore.webclient.helpers;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.persistence1.Criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * The paging of a list screen: the offset of the first row shown, the page size and the total.
 * <p>
 * The paging bar (localtags PagingBarTag) keeps the offset in the hidden input
 * {@code <id>_offset} (id "paging" unless set) and its links call
 * {@code <id>SetOffset(n); post('<command>','');}. When the list is grouped, offset and total
 * count groups.
 */
public class Paging2 {

    public static final int DEFAULT_PAGE_SIZE = 25;

    private String id = "paging";
    private String command = "";
    private int offset = 0;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private int total = 0;
    private boolean forceJavaPaging = false;
    private boolean databasePaging = false;

    public Paging2() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null || id.isEmpty() ? "paging" : id;
    }

    /** The command the paging links post; "" posts the page again without a command. */
    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command == null ? "" : command;
    }

    /** The index (from 0) of the first row (or group) shown. */
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = Math.max(0, offset);
    }

    /** Back to the first page. */
    public void resetFrom() {
        offset = 0;
    }

    public int getPageSize() {
        return pageSize;
    }

    /** A size of 0 or less keeps the default size. */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
    }

    public int getTotal() {
        return total;
    }

    /** Sets the total; an offset past the end moves to the last page. */
    public void setTotal(int total) {
        this.total = Math.max(0, total);
        if (offset >= this.total) {
            offset = getLastOffset();
        }
    }

    /** Rows are paged in memory even when the database could page them. */
    public void setForceJavaPaging(boolean forceJavaPaging) {
        this.forceJavaPaging = forceJavaPaging;
    }

    public boolean isForceJavaPaging() {
        return forceJavaPaging;
    }

    /** True when the last select was paged by the database (LIMIT and OFFSET). */
    public boolean isDatabasePaging() {
        return databasePaging;
    }

    void setDatabasePaging(boolean databasePaging) {
        this.databasePaging = databasePaging;
    }

    /** The number (from 1) of the first row shown; 0 when the list is empty. */
    public int getFrom() {
        return total == 0 ? 0 : offset + 1;
    }

    /** The number of the last row shown. */
    public int getTo() {
        return Math.min(offset + pageSize, total);
    }

    public int getLastOffset() {
        return total == 0 ? 0 : ((total - 1) / pageSize) * pageSize;
    }

    public boolean hasPrevious() {
        return offset > 0;
    }

    public boolean hasNext() {
        return offset + pageSize < total;
    }

    private String go(int to) {
        return id + "SetOffset(" + to + ");post('" + jsEscape(command) + "','');";
    }

    /** The script of the "first" link; "" on the first page. */
    public String getOnfirst() {
        return hasPrevious() ? go(0) : "";
    }

    /** The script of the "back" link; "" on the first page. */
    public String getOnback() {
        return hasPrevious() ? go(Math.max(0, offset - pageSize)) : "";
    }

    /** The script of the "next" link; "" on the last page. */
    public String getOnnext() {
        return hasNext() ? go(offset + pageSize) : "";
    }

    /** The script of the "last" link; "" on the last page. */
    public String getOnlast() {
        return hasNext() ? go(getLastOffset()) : "";
    }

    /** Reads the offset from the request ({@code <id>_offset}) when it carries one. */
    public void processRequest(IParameters request) {
        if (request == null) {
            return;
        }
        String name = id + "_offset";
        if (!request.isParameterNull(name)) {
            Integer o = request.getParameterAsInteger(name);
            offset = o == null ? 0 : Math.max(0, o);
        }
    }

    /** Limits the select to the current page. */
    public void applyToCriteria(Criteria criteria) {
        criteria.setLimitAndOffset(pageSize, offset);
        databasePaging = true;
    }

    /**
     * Keeps in the list only the rows of the current page, and sets the total to the size the
     * list had.
     */
    public <T> void page(List<T> list) {
        if (list == null) {
            setTotal(0);
            return;
        }
        setTotal(list.size());
        int from = Math.min(offset, list.size());
        int to = Math.min(from + pageSize, list.size());
        if (from == 0 && to == list.size()) {
            return;
        }
        List<T> page = new ArrayList<T>(list.subList(from, to));
        list.clear();
        list.addAll(page);
    }

    private static String jsEscape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\'' || c == '\\' || c == '"') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
