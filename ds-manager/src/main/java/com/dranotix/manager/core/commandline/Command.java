package com.dranotix.manager.core.commandline;

import com.dranotix.manager.core.commandline.actions.ResetEventsAction;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The manager's command line: "-action NAME [-option value ...]". Plugins add actions through
 * the platform's CommandLineManager; the reset-events action is always there.
 */
public class Command
{
    private static final Map<String, ICommandAction> actions = new TreeMap<String, ICommandAction>();

    static
    {
        registerAction(new ResetEventsAction());
    }

    public static synchronized void registerAction(ICommandAction action)
    {
        actions.put(action.getName().toLowerCase(Locale.ENGLISH), action);
    }

    public static synchronized ICommandAction getAction(String name)
    {
        return name == null ? null : actions.get(name.toLowerCase(Locale.ENGLISH));
    }

    /**
     * "-name value" pairs in order; an option without a value (the last word, or one followed by
     * another option) maps to "true". Words that are not options are ignored.
     */
    public static Map<String, String> parseOptions(String[] args)
    {
        Map<String, String> options = new LinkedHashMap<String, String>();
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            if (arg.startsWith("-") && arg.length() > 1)
            {
                String name = arg.substring(1).toLowerCase(Locale.ENGLISH);
                if (i + 1 < args.length && !args[i + 1].startsWith("-"))
                {
                    options.put(name, args[++i]);
                }
                else
                {
                    options.put(name, "true");
                }
            }
        }
        return options;
    }

    /**
     * Runs the action named by -action. Returns the exit code: 0 when it ran, 1 when the action is
     * missing or unknown, 2 when it failed.
     */
    public static int run(String[] args, PrintStream out)
    {
        Map<String, String> options = parseOptions(args);
        ICommandAction action = getAction(options.get("action"));
        if (action == null)
        {
            printUsage(out);
            return 1;
        }
        try
        {
            action.execute(options);
            return 0;
        }
        catch (Exception e)
        {
            out.println("Error: " + e.getMessage());
            return 2;
        }
    }

    public static synchronized void printUsage(PrintStream out)
    {
        out.println("Usage: -action NAME [options]");
        for (ICommandAction action : actions.values())
        {
            out.println("  -action " + action.getName() + " " + action.getUsage());
        }
    }

    public static void main(String[] args)
    {
        System.exit(run(args, System.out));
    }
}
