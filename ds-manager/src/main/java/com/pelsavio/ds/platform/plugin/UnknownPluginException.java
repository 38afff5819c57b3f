/*
 * Checked exception whose message names the plugin ID that was not recognized.
 */
package com.pelsavio.ds.platform.plugin;

public class UnknownPluginException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownPluginException(String pluginID) {
	super("Unknown Plugin ID: " + pluginID);
    }

}
