package com.dranotix.manager.core.extensions;

import com.pelsavio.ds.platform.objects.mt.UserContext;

/**
 * An installed extension of the manager (a plug-in) as the extension manager screen shows and
 * controls it.
 */
public abstract class AbstractExtension
{
    private boolean canManageExtensions = false;

    public abstract String getId();

    public abstract String getVersion();

    public abstract String getIcon();

    public abstract String getDescription();

    public abstract boolean canStart();

    public abstract boolean canStop();

    public abstract boolean canUninstall();

    public abstract void start(UserContext userContext) throws Exception;

    public abstract void stop(UserContext userContext) throws Exception;

    public abstract void uninstall(UserContext userContext) throws Exception;

    public abstract boolean canControlAutoStart();

    public abstract boolean isAutoStart();

    public abstract void setAutoStart(boolean autoStart) throws Exception;

    /**
     * Whether the viewing administrator may change extensions; set by the screen from the
     * MANAGE_EXTENSIONS right.
     */
    public void setCanManageExtensions(boolean canManageExtensions)
    {
        this.canManageExtensions = canManageExtensions;
    }

    public boolean isCanManageExtensions()
    {
        return canManageExtensions;
    }

    /**
     * The auto-start check box of the extension's row. It can be changed only by an administrator
     * who may manage extensions, and only for an extension whose auto-start can be controlled.
     */
    public String getAutoStartHTML()
    {
        StringBuilder html = new StringBuilder("<input type=\"checkbox\" name=\"autoStart\" value=\"");
        html.append(escape(getId())).append('"');
        if (isAutoStart())
        {
            html.append(" checked");
        }
        if (!canManageExtensions || !canControlAutoStart())
        {
            html.append(" disabled");
        }
        return html.append('>').toString();
    }

    private static String escape(String s)
    {
        if (s == null)
        {
            return "";
        }
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
