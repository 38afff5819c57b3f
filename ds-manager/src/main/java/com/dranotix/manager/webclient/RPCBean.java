package com.dranotix.manager.webclient;

/**
 * Override this class if you are implementing a screen that
 * no html is produced, but the data is used by other processes.
 */
public abstract class RPCBean extends CommonBean
{
}
