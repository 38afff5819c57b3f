package com.dranotix.manager.core.help;

import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;

import java.sql.SQLException;
import java.util.List;

/**
 * Online help packages: software packages of agent type 8 that carry the help pages of one
 * manager release.
 */
public class HelpUpdateTask
{
    /** The agent installer type of an online help package. */
    public static final int ONLINE_HELP_AGENT_TYPE = 8;

    /**
     * True when a help package of this version may be imported: it is for the running manager's
     * release (same major and minor version) and newer than every help package already stored.
     */
    public static boolean isNewerUpgradeableOnlineHelpVersion(String version, ILimitedContext context) throws SQLException
    {
        if (version == null || version.isEmpty())
        {
            return false;
        }
        Version candidate = new Version(version);
        Version product = new Version(Version.productVersionString());
        if (candidate.getMajorVersion() != product.getMajorVersion() || candidate.getMinorVersion() != product.getMinorVersion())
        {
            return false;
        }
        try (T0Connection connection = context.beginT0Connection())
        {
            List<AgentInstaller> stored = AgentInstallerPeer.doSelectNoAgentFile(
                    new Criteria().where("AgentType", Integer.valueOf(ONLINE_HELP_AGENT_TYPE)), connection);
            for (AgentInstaller installer : stored)
            {
                if (installer.getVersion() != null && candidate.compareTo(new Version(installer.getVersion())) <= 0)
                {
                    return false;
                }
            }
        }
        return true;
    }
}
