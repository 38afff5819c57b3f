package com.dranotix.manager.core.commandline;

import java.util.Map;

/**
 * One action of the manager's command line, chosen with "-action NAME". Its options are the
 * other "-name value" pairs of the command line.
 */
public interface ICommandAction
{
    /** The name given after -action, compared without regard to case. */
    String getName();

    /** One line that names the action's options, shown by the usage text. */
    String getUsage();

    /** Runs the action; a thrown exception makes the command exit with an error. */
    void execute(Map<String, String> options) throws Exception;
}
