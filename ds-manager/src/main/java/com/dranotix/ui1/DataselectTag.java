/*
 * Builds an HTML select in doStartTag: the select's attributes, an optional empty first option,
 * then one option per list element whose value and text are read by property name through Search2.
 * The body is then included, so options written in it follow the generated ones, and doEndTag
 * closes the select.
 */
package com.dranotix.ui1;

import com.dranotix.commoncore.webclient.helpers.Search2;

import java.util.Collection;

import javax.servlet.jsp.JspException;

/**
 * A drop-down list of objects: each object of the list gives an option whose value and text are
 * the objects' properties named by valueProperty and nameProperty (getName() for "name").
 */
public class DataselectTag extends Ui1TagSupport {

    private static final long serialVersionUID = 1L;

    private Collection<?> list;
    private String valueProperty = "id";
    private String nameProperty = "name";
    private String value;
    private String name;
    private String onchange;
    private int width = 0;
    private boolean disabled = false;
    private String emptyText = null;

    public void setList(Collection<?> list) {
        this.list = list;
    }

    public void setValueProperty(String valueProperty) {
        this.valueProperty = valueProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnchange(String onchange) {
        this.onchange = onchange;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** When set, a first option with an empty value and this text. */
    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    @Override
    public int doStartTag() throws JspException {
        StringBuilder sb = new StringBuilder("<select");
        attribute(sb, "id", id);
        // Without a name the id is also the form field name, so the posted parameter carries the
        // id.
        attribute(sb, "name", name != null ? name : id);
        attribute(sb, "class", classes("ui1_select"));
        // Example: width 200 and style "color:red" give "width:200px;color:red"; width 0 and no
        // style give an empty string, which is passed on as null.
        String s = (width > 0 ? "width:" + width + "px;" : "") + (style == null ? "" : style);
        attribute(sb, "style", s.isEmpty() ? null : s);
        handler(sb, "onchange", onchange);
        if (disabled) {
            sb.append(" disabled=\"disabled\"");
        }
        sb.append('>');
        // The empty option is selected when value is null or empty, so with nothing chosen the
        // list shows emptyText.
        if (emptyText != null) {
            sb.append("<option value=\"\"").append(value == null || value.isEmpty() ? " selected=\"selected\"" : "").append('>')
                    .append(encode(emptyText)).append("</option>");
        }
        if (list != null) {
            for (Object o : list) {
                Object v = Search2.readProperty(o, valueProperty);
                Object n = Search2.readProperty(o, nameProperty);
                // A null property value becomes an empty option value.
                String vs = v == null ? "" : String.valueOf(v);
                sb.append("<option value=\"").append(encode(vs)).append('"');
                // Selection compares the string form exactly; if several elements share the value,
                // each of them is marked selected, and with a null value none of these options is.
                if (vs.equals(value)) {
                    sb.append(" selected=\"selected\"");
                }
                // An element whose name property is null shows its value as the text.
                sb.append('>').append(encode(n == null ? vs : String.valueOf(n))).append("</option>");
            }
        }
        write(sb);
        // Body content is written after the generated options and before doEndTag's closing tag.
        return EVAL_BODY_INCLUDE;
    }

    @Override
    public int doEndTag() throws JspException {
        write("</select>");
        return EVAL_PAGE;
    }
}
