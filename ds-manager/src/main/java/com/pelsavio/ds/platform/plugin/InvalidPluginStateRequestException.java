package com.pelsavio.ds.platform.plugin;

/**
 * This exception is thrown when the plugin manager cannot perform the requested action 
 * on the plugin because the plugin is in a state that prevents the action from being taken, 
 * for example, the plugin is already started and the startPlugin is invoked.
 * 
 */
public class InvalidPluginStateRequestException extends Exception {

    /**
     * Carries no message or extra fields; the exception type alone signals the state conflict.
     */
    private static final long serialVersionUID = 1L;

}
