package com.dranotix.ui1;

import javax.servlet.jsp.JspException;

/**
 * A column of a Datatable2Tag: the row property it shows, its header text and how the value is
 * drawn (type): "text" (the default, encoded), "html" (as it is), "icon" (the value is an image
 * path), "number" (right aligned). As a tag inside Datatable2Tag it adds itself to the table's
 * columns; it can also be made in code and given to the table's columns attribute.
 */
public class Datatable2Column extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    private String property;
    private String text = "";
    private String type = "text";
    private int width = 0;
    private String align;
    private boolean sortable = true;
    private String tooltipProperty;
    private boolean visible = true;

    public Datatable2Column() {
    }

    /** A copy of the column's settings (the tag handler itself may be reused by the container). */
    public Datatable2Column copy() {
        Datatable2Column c = new Datatable2Column();
        c.setId(getId());
        c.property = property;
        c.text = text;
        c.type = type;
        c.width = width;
        c.align = align;
        c.sortable = sortable;
        c.tooltipProperty = tooltipProperty;
        c.visible = visible;
        c.style = style;
        c.className = className;
        return c;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type == null || type.isEmpty() ? "text" : type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    /** The row property whose value is the cell's tooltip. */
    public String getTooltipProperty() {
        return tooltipProperty;
    }

    public void setTooltipProperty(String tooltipProperty) {
        this.tooltipProperty = tooltipProperty;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public int doStartTag() throws JspException {
        Datatable2Tag table = (Datatable2Tag) findAncestorWithClass(this, Datatable2Tag.class);
        if (table == null) {
            throw new JspException("A datatable column must be inside a datatable");
        }
        table.addColumn(copy());
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() {
        return EVAL_PAGE;
    }
}
