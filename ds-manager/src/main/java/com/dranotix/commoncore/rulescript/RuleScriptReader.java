package com.dranotix.commoncore.rulescript;

import com.dranotix.commoncore.general.AgentVersion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

/**
 * Runs rule script: rule content (XML) written as a template, where &lt;%= expression %&gt; puts
 * a value into the text, &lt;% code %&gt; runs code (which may wrap text in if or for blocks) and
 * &lt;%-- ... --%&gt; is a comment. The code (Java syntax, run by BeanShell) reads the rule's
 * settings as {@code metadata.name} (text values), all of them as the map {@code metadataMap},
 * and the version of the agent the content is for as {@code agentVersion} (null when none). For
 * example {@code <level><%= metadata.l5.equals("-1") ? "7" : metadata.l5 %></level>}.
 */
public final class RuleScriptReader {

    private static final String OUT = "__out";
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");
    private static final Pattern METADATA_REFERENCE = Pattern.compile("\\bmetadata\\s*\\.\\s*([A-Za-z_$][A-Za-z0-9_$]*)");

    private RuleScriptReader() {
    }

    /** True when the text holds rule script. */
    public static boolean containsRuleScript(String text) {
        return text != null && text.contains("<%");
    }

    /**
     * Runs the rule script of the text.
     *
     * @param metadata the rule's settings
     * @param strict true to refuse a script that reads a setting not given; false to read such a
     *            setting as ""
     * @param agentVersion the version of the agent the content is for, or null
     * @return the text the script gives
     * @throws RuleScriptException when the script cannot be run
     */
    public static String parse(String text, List<Metadata> metadata, boolean strict, AgentVersion agentVersion) throws RuleScriptException {
        if (!containsRuleScript(text)) {
            return text;
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (metadata != null) {
            for (Metadata m : metadata) {
                if (m != null && m.getName() != null) {
                    values.put(m.getName(), m.getValue() == null ? "" : m.getValue());
                }
            }
        }
        List<Integer> lineMap = new ArrayList<Integer>();
        String code = toScript(text, lineMap);

        Matcher ref = METADATA_REFERENCE.matcher(code);
        while (ref.find()) {
            String name = ref.group(1);
            if (!values.containsKey(name)) {
                if (strict) {
                    throw new RuleScriptException("The rule script reads the setting " + name + ", which the rule does not have",
                            templateLine(lineMap, lineOf(code, ref.start())));
                }
                values.put(name, "");
            }
        }

        Interpreter interpreter = new Interpreter();
        StringBuilder out = new StringBuilder();
        try {
            interpreter.set(OUT, out);
            interpreter.set("metadataMap", values);
            interpreter.set("agentVersion", agentVersion);
            interpreter.eval("__metadataObject() { return this; } metadata = __metadataObject();");
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (IDENTIFIER.matcher(e.getKey()).matches()) {
                    interpreter.set("__value", e.getValue());
                    interpreter.eval("metadata." + e.getKey() + " = __value;");
                }
            }
            interpreter.unset("__value");
        } catch (EvalError e) {
            throw new RuleScriptException("The rule script could not be prepared: " + e.getMessage(), 0, e);
        }
        try {
            interpreter.eval(code);
        } catch (TargetError e) {
            Throwable target = e.getTarget();
            throw new RuleScriptException("The rule script failed: " + (target != null ? target.toString() : e.getMessage()),
                    templateLine(lineMap, e.getErrorLineNumber()), target != null ? target : e);
        } catch (EvalError e) {
            throw new RuleScriptException("The rule script has an error: " + e.getErrorText(),
                    templateLine(lineMap, e.getErrorLineNumber()), e);
        } catch (RuntimeException e) {
            throw new RuleScriptException("The rule script failed: " + e, 0, e);
        }
        return out.toString();
    }

    private static int lineOf(String s, int index) {
        int line = 1;
        for (int i = 0; i < index && i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    private static int templateLine(List<Integer> lineMap, int codeLine) {
        if (codeLine < 1 || lineMap.isEmpty()) {
            return 0;
        }
        return lineMap.get(Math.min(codeLine, lineMap.size()) - 1);
    }

    /**
     * The BeanShell code of a template (text appended to __out); lineMap receives, for each line
     * of the code, the line of the template it comes from.
     */
    static String toScript(String template, List<Integer> lineMap) {
        StringBuilder code = new StringBuilder();
        int pos = 0;
        int line = 1;
        while (pos < template.length()) {
            int start = template.indexOf("<%", pos);
            String text = start < 0 ? template.substring(pos) : template.substring(pos, start);
            if (!text.isEmpty()) {
                code.append(OUT).append(".append(\"").append(javaLiteral(text)).append("\");\n");
                lineMap.add(line);
                line += count(text, '\n');
            }
            if (start < 0) {
                break;
            }
            int end;
            String inner;
            if (template.startsWith("<%--", start)) {
                end = template.indexOf("--%>", start + 4);
                inner = end < 0 ? template.substring(start) : template.substring(start, end + 4);
                line += count(inner, '\n');
                pos = end < 0 ? template.length() : end + 4;
                continue;
            }
            end = template.indexOf("%>", start + 2);
            inner = end < 0 ? template.substring(start + 2) : template.substring(start + 2, end);
            if (inner.startsWith("=")) {
                code.append(OUT).append(".append(String.valueOf(").append(inner.substring(1).trim().replace('\n', ' ')).append("));\n");
                lineMap.add(line);
            } else {
                String[] lines = inner.split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    code.append(lines[i]).append('\n');
                    lineMap.add(line + i);
                }
            }
            line += count(inner, '\n');
            pos = end < 0 ? template.length() : end + 2;
        }
        return code.toString();
    }

    private static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    private static String javaLiteral(String text) {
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
        return literal.toString();
    }
}
