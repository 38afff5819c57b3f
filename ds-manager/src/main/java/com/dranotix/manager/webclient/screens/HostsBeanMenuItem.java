/*
 * Represents one entry of a hosts menu in one of three forms: a spacer, an item backed by a
 * HostsBeanCommand, or a simple item built from a fixed id stem, icon, text and onclick script.
 * Each getter uses the command when one is set and otherwise returns the simple values. A spacer
 * has neither, so all of its getters return null.
 */
package com.dranotix.manager.webclient.screens;

import com.pelsavio.ds.platform.objects.AssetPath;

import java.util.Locale;

public class HostsBeanMenuItem {
    private boolean isSpacer = false;
    private HostsBeanCommand command = null;
    private String simpleCmdIdStem = null;
    private AssetPath simpleCmdIconAssetPath = null;
    private String simpleCmdText = null;
    private String simpleCmdOnclick = null;

    /**
     * Creates a spacer; the command and all simple values stay null.
     */
    public HostsBeanMenuItem() {
        isSpacer = true;
    }

    public HostsBeanMenuItem(HostsBeanCommand cmd) {
        command = cmd;
        isSpacer = false;
    }

    public HostsBeanMenuItem(String idStem, AssetPath iconAssetPath, String text, String onclick) {
        simpleCmdIdStem = idStem;
        simpleCmdIconAssetPath = iconAssetPath;
        simpleCmdText = text;
        simpleCmdOnclick = onclick;
    }

    public boolean isSpacer() {
        return isSpacer;
    }

    public String getIdStem() {
        if (command != null) {
            return command.getCommandId();
        }
        else {
            return simpleCmdIdStem;
        }
    }

    /**
     * Returns the icon's effective path, or null when the chosen source has no icon.
     */
    public String getIconAssetPath() {
        if (command != null) {
            return command.getIconAssetPath() == null ? null : command.getIconAssetPath().getEffectivePath();
        }
        else {
            return simpleCmdIconAssetPath == null ? null : simpleCmdIconAssetPath.getEffectivePath();
        }
    }

    public String getText(Locale locale) {
        if (command != null) {
            return command.getMenuText().getString(locale);
        }
        else {
            return simpleCmdText;
        }
    }

    /**
     * A configurable command opens its view page in a modal dialog sized from its view size. For
     * example, page x.screen with size 400 by 300 gives doOpenModalDialog('x.screen',400,300);.
     * Any other command posts its postback command for the selected hosts. Its confirm message is
     * appended without added quotes, so it must already be a JavaScript expression. The locale
     * only affects that message.
     */
    public String getOnclick(Locale locale) {
        //setup the onclick
        if (command != null) {
            if (command.isConfigurable()) {
                return "doOpenModalDialog('" + command.getViewPage() + "'," + command.getViewSize().getWidth() + "," + command.getViewSize().getHeight() + ");";
            }
            else {
                return "doPostForSelectedHosts('" + command.getPostBackCommand() + "'," + command.getJavascriptEncodedConfirmMessage(locale) + ");";
            }
        }
        else {
            return simpleCmdOnclick;
        }
    }
}
