/*
 * Accumulates audit text in one StringBuilder; each append starts a new line, except the first,
 * and indents it by the current depth. The label and value forms resolve resources and format
 * values in the builder's locale. The change forms add a line only when old and new differ by
 * Objects.equals, so a caller can offer every property and then check isEmpty. Depth is mutable
 * state that every append reads; appendIfChangedMultiLine raises it by one for its diff lines and
 * restores it afterwards.
 */
package com.dranotix.manager.core.util;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Builds the text of an audit event: one line per property, "Label: value", indented by the
 * current depth; for a change, "Label: old value -&gt; new value", and only when the value
 * changed.
 */
public class AuditBuilder {

    /**
     * Each label is a core-namespace resource keyed "all.audit.property." plus the suffix, e.g.
     * NAME resolves key all.audit.property.name.
     */
    public static final Resource NAME = property("name");
    public static final Resource DESCRIPTION = property("description");
    public static final Resource TYPE = property("type");
    public static final Resource SEVERITY = property("severity");
    public static final Resource PRIORITY = property("priority");
    public static final Resource PROTOCOL = property("protocol");
    public static final Resource PORTS = property("ports");
    public static final Resource SCHEDULE = property("schedule");
    public static final Resource ALERT = property("alert");
    public static final Resource ENABLED = property("enabled");
    public static final Resource CONTENT = property("content");
    public static final Resource VERSION = property("version");
    public static final Resource HOSTNAME = property("hostname");
    public static final Resource IGNORERECOMMENDATIONS = property("ignoreRecommendations");
    public static final Resource MINIMUMAGENTVERSION = property("minimumAgentVersion");
    public static final Resource MINIMUMMANAGERVERSION = property("minimumManagerVersion");

    private static final String INDENT = "    ";

    private final Locale locale;
    private final StringBuilder text = new StringBuilder();
    private int depth = 0;

    private static Resource property(String key) {
        return new Resource(CoreNamespace.CNS, "all.audit.property." + key);
    }

    public AuditBuilder(Locale locale) {
        // A null locale is replaced once here by the default locale, so all later formatting uses
        // a non-null locale.
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    /**
     * The indentation of the lines appended from now on (0 for none).
     */
    public void setDepth(int depth) {
        // Negative depths are clamped, e.g. setDepth(-2) gives depth 0.
        this.depth = Math.max(0, depth);
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Appends a line of text.
     */
    public AuditBuilder append(String line) {
        // The newline goes only between lines, e.g. "Name: a" at depth 0, then "Type: b" at depth
        // 1 gives "Name: a\n    Type: b".
        if (text.length() > 0) {
            text.append('\n');
        }
        for (int i = 0; i < depth; i++) {
            text.append(INDENT);
        }
        text.append(line == null ? "" : line);
        return this;
    }

    public AuditBuilder append(Resource label, Object value) {
        return append(label(label) + ": " + format(value));
    }

    /**
     * Appends "Label: old -&gt; new" when the values differ.
     */
    public AuditBuilder appendIfChanged(Resource label, Object oldValue, Object newValue) {
        // Equal values, including two nulls, add nothing; (null, "a") adds "Label:  -> a" because
        // null formats as an empty string.
        if (!Objects.equals(oldValue, newValue)) {
            append(label(label) + ": " + format(oldValue) + " -> " + format(newValue));
        }
        return this;
    }

    /**
     * Appends that the property changed, without its values (secrets).
     */
    public AuditBuilder appendIfChangedNoInfo(Resource label, Object oldValue, Object newValue) {
        if (!Objects.equals(oldValue, newValue)) {
            append(label(label) + ": " + changed());
        }
        return this;
    }

    /**
     * Appends a multi-line value that changed: the label, then the removed lines marked "-" and
     * the added lines marked "+".
     */
    public AuditBuilder appendIfChangedMultiLine(Resource label, String oldValue, String newValue) {
        if (Objects.equals(oldValue, newValue)) {
            return this;
        }
        append(label(label) + ": " + changed());
        // Lines are split on \n or \r\n, and a null value counts as having no lines.
        String[] oldLines = oldValue == null ? new String[0] : oldValue.split("\\r?\\n");
        String[] newLines = newValue == null ? new String[0] : newValue.split("\\r?\\n");
        // A multiset diff that ignores order: each old line cancels one equal new line. For
        // example, old "a\nb\nb" and new "b\nc" give "- a", "- b", then "+ c".
        java.util.List<String> remaining = new java.util.ArrayList<>(java.util.Arrays.asList(newLines));
        int saved = depth;
        // The diff lines nest one level under the label, and depth is reset below so that later
        // appends keep the caller's depth.
        depth = saved + 1;
        for (String line : oldLines) {
            if (!remaining.remove(line)) {
                append("- " + line);
            }
        }
        java.util.List<String> old = new java.util.ArrayList<>(java.util.Arrays.asList(oldLines));
        for (String line : newLines) {
            if (!old.remove(line)) {
                append("+ " + line);
            }
        }
        depth = saved;
        return this;
    }

    private String changed() {
        return core("all.audit.changed", "changed");
    }

    /**
     * A failed lookup or an empty or missing string uses the given English fallback, so the audit
     * text is still produced.
     */
    private String core(String key, String fallback) {
        try {
            String s = ResourceManager.getInstance(locale, CoreNamespace.CNS.getResourceBundleKey()).getString(key);
            return s == null || s.isEmpty() ? fallback : s;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private String label(Resource label) {
        // A null label gives an empty label, producing a line like ": value".
        return label == null ? "" : label.getString(locale);
    }

    private String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Resource) {
            return ((Resource) value).getString(locale);
        }
        // Booleans come out as the localized yes/no, and dates use the locale's medium
        // date-and-time format.
        if (value instanceof Boolean) {
            return ((Boolean) value) ? core("all.yes", "Yes") : core("all.no", "No");
        }
        if (value instanceof Date) {
            return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM, locale).format((Date) value);
        }
        return value.toString();
    }

    public boolean isEmpty() {
        return text.length() == 0;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
