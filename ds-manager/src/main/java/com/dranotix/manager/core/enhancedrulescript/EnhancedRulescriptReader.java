package com.dranotix.manager.core.enhancedrulescript;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.rulescript.Metadata;
import com.dranotix.commoncore.rulescript.RuleScriptReader;
import com.dranotix.manager.core.vs.VSUVersion;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bsh.Interpreter;

/**
 * Turns a rule's enhanced rule script into the text the agent gets. The script is a template:
 * text, with &lt;%= expression %&gt; for a value and &lt;% statements %&gt; for code (BeanShell),
 * followed by the rule script of the rule's metadata (RuleScriptReader). The code sees host (the
 * computer, null without one), engine (detection expressions: engine.call("Name", args), when
 * there is a computer) and metadata (name to value).
 */
public class EnhancedRulescriptReader
{
    /** Where the template's text goes in the generated code. */
    static final String OUT = "__out";

    private EnhancedRulescriptReader()
    {
    }

    /** Whether the text has template code. */
    public static boolean isTemplate(String text)
    {
        return text != null && text.contains("<%");
    }

    /**
     * The BeanShell code of a template: each text part appended to __out, each &lt;%= x %&gt;
     * appended as String.valueOf(x), each &lt;% code %&gt; as it is. An unclosed tag runs to the
     * end.
     */
    static String toScript(String template)
    {
        StringBuilder code = new StringBuilder();
        int pos = 0;
        while (pos < template.length())
        {
            int start = template.indexOf("<%", pos);
            if (start < 0)
            {
                appendText(code, template.substring(pos));
                break;
            }
            appendText(code, template.substring(pos, start));
            int end = template.indexOf("%>", start + 2);
            String inner = end < 0 ? template.substring(start + 2) : template.substring(start + 2, end);
            if (inner.startsWith("="))
            {
                code.append(OUT).append(".append(String.valueOf(").append(inner.substring(1).trim()).append("));\n");
            }
            else if (!inner.startsWith("--"))
            {
                code.append(inner).append('\n');
            }
            pos = end < 0 ? template.length() : end + 2;
        }
        return code.toString();
    }

    private static void appendText(StringBuilder code, String text)
    {
        if (text.isEmpty())
        {
            return;
        }
        StringBuilder literal = new StringBuilder();
        for (char c : text.toCharArray())
        {
            switch (c)
            {
                case '\\':
                    literal.append("\\\\");
                    break;
                case '"':
                    literal.append("\\\"");
                    break;
                case '\n':
                    literal.append("\\n");
                    break;
                case '\r':
                    literal.append("\\r");
                    break;
                case '\t':
                    literal.append("\\t");
                    break;
                default:
                    literal.append(c);
            }
        }
        code.append(OUT).append(".append(\"").append(literal).append("\");\n");
    }

    /**
     * Runs a template.
     *
     * @param variables the names the code sees besides __out
     */
    static String runTemplate(String template, Map<String, Object> variables) throws Exception
    {
        Interpreter interpreter = new Interpreter();
        StringBuilder out = new StringBuilder();
        interpreter.set(OUT, out);
        for (Map.Entry<String, Object> v : variables.entrySet())
        {
            interpreter.set(v.getKey(), v.getValue());
        }
        interpreter.eval(toScript(template));
        return out.toString();
    }

    /** Name to value of the metadata. */
    static Map<String, Object> metadataMap(List<Metadata> metadata)
    {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        if (metadata != null)
        {
            for (Metadata m : metadata)
            {
                map.put(m.getName(), m.getValue());
            }
        }
        return map;
    }

    /**
     * The text of one script: the template run (when it is one) with the variables, then the
     * metadata's rule script.
     */
    static String process(String script, List<Metadata> metadata, AgentVersion agentVersion, Map<String, Object> variables) throws Exception
    {
        if (script == null)
        {
            return null;
        }
        String text = script;
        if (isTemplate(text))
        {
            Map<String, Object> vars = new java.util.HashMap<>(variables);
            vars.put("metadata", metadataMap(metadata));
            text = runTemplate(text, vars);
        }
        if (RuleScriptReader.containsRuleScript(text))
        {
            text = RuleScriptReader.parse(text, metadata == null ? new ArrayList<Metadata>() : metadata, true, agentVersion);
        }
        return text;
    }

    /**
     * The text of a rule's script without a computer (for showing and checking a rule): code that
     * needs the computer sees host as null and cannot call detection expressions.
     *
     * @param objectClass the rule's class, objectID its ID (for the messages)
     * @param version the installed security update (the rule's scripts may depend on it)
     */
    public static String parseWithoutContext(Class<?> objectClass, Integer objectID, String xml, List<Metadata> metadata, VSUVersion version,
                    ILimitedContext context) throws Exception
    {
        Map<String, Object> vars = new java.util.HashMap<>();
        vars.put("host", null);
        vars.put("engine", null);
        vars.put("vsuVersion", version == null ? "" : version.getVersion());
        try
        {
            return process(xml, metadata, null, vars);
        }
        catch (Exception ex)
        {
            throw new Exception("The script of " + objectClass.getSimpleName() + " " + objectID + " could not be processed: " + ex.getMessage(), ex);
        }
    }
}
