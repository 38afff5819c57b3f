/*
 * Gives static, typed access to syslog configuration rows by passing each call to the generic
 * PersistentPeer, with either the SyslogConfiguration class or its TABLE_NAME. Besides lookup,
 * count, update, delete, XML export and unique naming, it turns a request parameter into a new or
 * stored configuration. It also asks the settings layer whether any setting points at a
 * configuration, which populateSummaryFields uses to flag each configuration in a list before
 * filling its summary fields in the session's locale.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Static access to the syslogconfigurations table.
 */
public class SyslogConfigurationPeer extends PersistentPeer
{
    public static SyslogConfiguration retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A null key returns null with no lookup. Otherwise a new empty SyslogConfiguration tells
        // the generic lookup which type to return, hence the cast.
        return primaryKeyID == null ? null : (SyslogConfiguration)PersistentPeer.retrieveByPK(new SyslogConfiguration(), primaryKeyID, session);
    }

    public static List<SyslogConfiguration> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(SyslogConfiguration.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(SyslogConfiguration.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Update and delete go by table name with raw Values and Where, so they take no
        // SyslogConfiguration objects, only the rows the Where selects.
        PersistentPeer.doUpdate(SyslogConfiguration.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(SyslogConfiguration.TABLE_NAME, where, session);
    }

    public static void toXML(Collection<SyslogConfiguration> items, XMLWriter writer, ITNSession session)
        throws Exception
    {
        PersistentPeer.toXML(SyslogConfiguration.class, items, writer, session);
    }

    /**
     * A name like the default that no row has yet.
     */
    public static String getUniqueName(String defaultName, TNSession session)
        throws SQLException
    {
        // Uniqueness is checked against the Name column.
        return PersistentPeer.getUniqueName(SyslogConfiguration.class, "Name", defaultName, session);
    }

    /**
     * A new object when the request's syslogConfigurationID is missing or 0, else the stored one.
     */
    public static SyslogConfiguration createOrRetrieveConfiguration(IParameters parameters, TNSession session)
        throws SQLException
    {
        Integer id = parameters.getParameterAsInteger("syslogConfigurationID");
        // A missing parameter and a 0 both mean a new configuration; any other value is fetched by
        // primary key.
        if (id == null || id.intValue() == 0)
        {
            return new SyslogConfiguration();
        }
        return retrieveByPK(id, session);
    }

    /**
     * Whether a setting (of the system, a policy or a computer) sends events to the configuration.
     */
    public static boolean isReferenced(SyslogConfiguration configuration, TNSession session)
        throws SQLException
    {
        // The configuration's ID is turned into the prefixed form a setting stores as its value,
        // and any setting found holding that value makes the configuration referenced.
        String value = TNSettingInfo.TNSettingInfoSyslogConfiguration.getPrefixedSystemSettingString(configuration.getSyslogConfigurationID());
        return !Settings.settingUsingValue(value, true, true, true, session).isEmpty();
    }

    /**
     * Marks the configurations that settings refer to (isReferenced).
     */
    public static void populateSummaryFields(List<SyslogConfiguration> configurations, TNSession session)
        throws SQLException
    {
        for (SyslogConfiguration configuration : configurations)
        {
            // Each configuration costs one settings lookup through isReferenced, so the work grows
            // with the length of the list.
            configuration.setReferenced(isReferenced(configuration, session));
            configuration.populateSummaryFields(session.getLocale());
        }
    }
}
