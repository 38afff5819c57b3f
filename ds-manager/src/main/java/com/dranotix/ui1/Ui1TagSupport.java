package com.dranotix.ui1;

import com.dranotix.ui1.encoding.EncodingUtilities;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The base of the ui1 tags: the common attributes (id, style, class), HTML writing helpers, and
 * the small page script the tags share (written once per request).
 * <p>
 * The tags write their opening markup in doStartTag and their closing markup in doEndTag, and
 * include their body as it is, so they can also be driven by hand from other tags (set the page
 * context and the parent, then call doStartTag, write the body, and call doEndTag).
 */
public abstract class Ui1TagSupport extends TagSupport {

    private static final long serialVersionUID = 1L;

    private static final String SCRIPT_ATTRIBUTE = "com.dranotix.ui1.script";

    protected String style = null;
    protected String className = null;

    public void setStyle(String style) {
        this.style = style;
    }

    public String getStyle() {
        return style;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    protected JspWriter out() {
        return pageContext.getOut();
    }

    /** Writes {@code name="value"} (with a leading space, the value encoded) when value is not null. */
    protected static void attribute(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(' ').append(name).append("=\"").append(EncodingUtilities.encodeHTML(value)).append('"');
        }
    }

    /** Writes a script attribute (onclick ...) when it is not empty. */
    protected static void handler(StringBuilder sb, String name, String script) {
        if (script != null && !script.isEmpty()) {
            attribute(sb, name, script);
        }
    }

    /** The class attribute value: the tag's own classes and the className set on it. */
    protected String classes(String own) {
        if (className == null || className.isEmpty()) {
            return own;
        }
        return own == null || own.isEmpty() ? className : own + " " + className;
    }

    protected static String encode(String text) {
        return EncodingUtilities.encodeHTML(text);
    }

    protected void write(CharSequence s) throws JspException {
        try {
            out().write(s.toString());
        } catch (IOException e) {
            throw new JspTagException(e.getMessage(), e);
        }
    }

    /**
     * Writes the tags' shared script the first time a tag of the request needs it: ui1SelectTab,
     * ui1ToggleBox, ui1ShowContextMenu/ui1HideContextMenus, ui1TreeToggle, ui1TreeSelect and the
     * table sorting and grouping helpers.
     */
    protected void ensureScript() throws JspException {
        if (pageContext.getRequest().getAttribute(SCRIPT_ATTRIBUTE) != null) {
            return;
        }
        pageContext.getRequest().setAttribute(SCRIPT_ATTRIBUTE, Boolean.TRUE);
        write(Ui1Script.SCRIPT);
    }

    @Override
    public void release() {
        super.release();
        style = null;
        className = null;
    }
}
