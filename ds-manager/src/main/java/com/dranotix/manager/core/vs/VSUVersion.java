package com.dranotix.manager.core.vs;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * The version of an installed security update (rule update). The detection engine and the rule
 * scripts are evaluated against the installed one, so that rules use the features of the update
 * they came with. An empty version means no update was installed yet.
 */
public class VSUVersion implements Comparable<VSUVersion>, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String version;

    public VSUVersion(String version)
    {
        this.version = version == null ? "" : version.trim();
    }

    /** The tenant's installed security update version. */
    public static VSUVersion getCurrentVSUVersion(TNSession session) throws SQLException
    {
        return new VSUVersion(Settings.loadSystemSettingAsString(SystemSettingHidden.installedVSUVersion, session));
    }

    public static VSUVersion getCurrentVSUVersion(ILimitedContext context) throws SQLException
    {
        return new VSUVersion(Settings.loadSystemSettingAsString(SystemSettingHidden.installedVSUVersion, context));
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isEmpty()
    {
        return version.isEmpty();
    }

    /** As shown to administrators (e.g. "20-037"). */
    public String toDisplayString()
    {
        return SecurityUpdateUtilities.convertVerStrToTrendScheme(version);
    }

    /** No version is older than every version. */
    @Override
    public int compareTo(VSUVersion o)
    {
        if (isEmpty() || o.isEmpty())
        {
            return Boolean.compare(!isEmpty(), !o.isEmpty());
        }
        return StringUtilities.compareSoftwareVersionStrings(version, o.version);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof VSUVersion && compareTo((VSUVersion) o) == 0;
    }

    @Override
    public int hashCode()
    {
        return StringUtilities.toComparableVersion(version) == null ? 0 : StringUtilities.toComparableVersion(version).hashCode();
    }

    @Override
    public String toString()
    {
        return version;
    }
}
