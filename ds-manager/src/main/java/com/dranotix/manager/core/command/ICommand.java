package com.dranotix.manager.core.command;

/**
 * An action that can be run once. Implementations that need rights checks extend Command.
 */
public interface ICommand {

    void execute() throws AuthorizationException, Exception;
}
