package com.dranotix.commoncore.enhancedrulescript;

import com.dranotix.manager.core.db.DetectionExpressionRetriever;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for enhanced rule script: rule content written as a template (text with
 * &lt;%= expression %&gt; and &lt;% code %&gt;, see manager.core.enhancedrulescript
 * EnhancedRulescriptReader) whose code may call detection expressions with
 * {@code engine.call("ExpressionName", args...)}.
 */
public final class EnhancedRuleScriptUtilities {

    private static final Pattern CALL = Pattern.compile("\\bengine\\s*\\.\\s*call\\s*\\(");
    private static final Pattern CALL_BY_NAME = Pattern.compile("\\bengine\\s*\\.\\s*call\\s*\\(\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private EnhancedRuleScriptUtilities() {
    }

    /**
     * The code of a template: each text part appended to __out, each &lt;%= x %&gt; appended as
     * String.valueOf(x), each &lt;% code %&gt; as it is (comments &lt;%-- --%&gt; left out). Text
     * without template code gives "".
     */
    public static String jspToJava(String template) {
        if (template == null || !template.contains("<%")) {
            return "";
        }
        StringBuilder code = new StringBuilder();
        int pos = 0;
        while (pos < template.length()) {
            int start = template.indexOf("<%", pos);
            if (start < 0) {
                appendText(code, template.substring(pos));
                break;
            }
            appendText(code, template.substring(pos, start));
            if (template.startsWith("<%--", start)) {
                int end = template.indexOf("--%>", start + 4);
                pos = end < 0 ? template.length() : end + 4;
                continue;
            }
            int end = template.indexOf("%>", start + 2);
            String inner = end < 0 ? template.substring(start + 2) : template.substring(start + 2, end);
            if (inner.startsWith("=")) {
                code.append("__out.append(String.valueOf(").append(inner.substring(1).trim()).append("));\n");
            } else {
                code.append(inner).append('\n');
            }
            pos = end < 0 ? template.length() : end + 2;
        }
        return code.toString();
    }

    private static void appendText(StringBuilder code, String text) {
        if (text.isEmpty()) {
            return;
        }
        StringBuilder literal = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\': literal.append("\\\\"); break;
                case '"': literal.append("\\\""); break;
                case '\n': literal.append("\\n"); break;
                case '\r': literal.append("\\r"); break;
                case '\t': literal.append("\\t"); break;
                default: literal.append(c);
            }
        }
        code.append("__out.append(\"").append(literal).append("\");\n");
    }

    /** True when the template's code calls detection expressions. */
    public static boolean callsDetectionExpressions(String template) {
        String code = jspToJava(template);
        return !code.isEmpty() && CALL.matcher(stripStringsOfText(code)).find();
    }

    /** The code without the text parts (so that text that looks like a call does not count). */
    private static String stripStringsOfText(String code) {
        return code.replaceAll("(?m)^__out\\.append\\(\"(?:[^\"\\\\]|\\\\.)*\"\\);$", "");
    }

    /** The names of the detection expressions the code calls by name (directly). */
    public static Set<String> getCalledExpressions(String code) {
        Set<String> names = new LinkedHashSet<String>();
        if (code == null) {
            return names;
        }
        Matcher m = CALL_BY_NAME.matcher(stripStringsOfText(code));
        while (m.find()) {
            names.add(m.group(1).replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return names;
    }

    /**
     * The names of the detection expressions the code calls, directly or through the expressions
     * it calls (whose code the retriever gives).
     *
     * @param known names already found (not searched again); null for none
     */
    public static Set<String> getCalledExpressionsDeep(String code, Set<String> known, DetectionExpressionRetriever retriever) throws SQLException {
        Set<String> found = new LinkedHashSet<String>();
        Set<String> seen = known == null ? new HashSet<String>() : new HashSet<String>(known);
        Deque<String> pending = new ArrayDeque<String>(getCalledExpressions(code));
        while (!pending.isEmpty()) {
            String name = pending.poll();
            if (!seen.add(name)) {
                continue;
            }
            found.add(name);
            String expressionCode = retriever == null ? null : retriever.getExpressionXML(name);
            if (expressionCode != null) {
                pending.addAll(getCalledExpressions(expressionCode));
            }
        }
        return found;
    }
}
