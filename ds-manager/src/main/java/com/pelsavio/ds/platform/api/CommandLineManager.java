/*
 * Lets a product add command-line actions and event resetters. Actions are registered with no
 * namespace, while resetters are keyed by the platform's namespace.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.commandline.Command;
import com.dranotix.manager.core.commandline.ICommandAction;
import com.dranotix.manager.core.commandline.actions.ResetEventsAction;

public class CommandLineManager extends AbstractManager
{
    CommandLineManager(Platform platform)
    {
        super(platform);
    }

    public void registerCommandLineAction(ICommandAction action)
    {
        Command.registerAction(action);
    }

    public void registerEventResetter(ResetEventsAction.EventResetter resetter)
    {
        ResetEventsAction.registerEventResetter(platform.getNamespace(), resetter);
    }

    /**
     * Removes nothing, so registered actions and event resetters stay in place after the product
     * deregisters.
     */
    @Override
    public void deregisterAll()
    {
        // intentionally left blank.
    }
}
