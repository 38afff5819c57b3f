package com.dranotix.manager.core.iau;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Component update (iAU) helpers: the update sources the manager and the relays announce to
 * agents, and the flag that marks a newly downloaded rule update (DSRU) for the update wizards.
 */
public class IAuUtilities
{
    private static final Log log = LogFactory.getLog(IAuUtilities.class);

    /**
     * What an update source (the manager or a relay) offers besides the components: named items
     * such as "ruleset".
     */
    public static class UpdateSource
    {
        private final boolean relay;
        private final List<String> has = new ArrayList<String>();

        public UpdateSource(boolean relay)
        {
            this.relay = relay;
        }

        public boolean isRelay()
        {
            return relay;
        }

        public void addHas(String item)
        {
            if (!has.contains(item))
            {
                has.add(item);
            }
        }

        public List<String> getHas()
        {
            return Collections.unmodifiableList(has);
        }
    }

    /**
     * A plugin's additions to an update source.
     */
    public interface UpdateSourcePlugin
    {
        void addToSource(UpdateSource source, boolean isRelay, TNSession session) throws SQLException;
    }

    private static final ThingsByNamespace<UpdateSourcePlugin> dsmUpdateSourcePlugins = new ThingsByNamespace<UpdateSourcePlugin>();
    private static final ThingsByNamespace<UpdateSourcePlugin> relayUpdateSourcePlugins = new ThingsByNamespace<UpdateSourcePlugin>();

    public static void registerDSMUpdateSourcePlugin(Namespace namespace, UpdateSourcePlugin plugin)
    {
        dsmUpdateSourcePlugins.addTo(namespace, plugin);
    }

    public static void deregisterDSMUpdateSourcePlugin(Namespace namespace)
    {
        dsmUpdateSourcePlugins.removeAllFrom(namespace);
    }

    public static void registerRelayUpdateSourcePlugin(Namespace namespace, UpdateSourcePlugin plugin)
    {
        relayUpdateSourcePlugins.addTo(namespace, plugin);
    }

    public static void deregisterRelayUpdateSourcePlugin(Namespace namespace)
    {
        relayUpdateSourcePlugins.removeAllFrom(namespace);
    }

    /**
     * The manager as an update source, for an agent (isRelay false) or a relay (true).
     */
    public static UpdateSource getDSMUpdateSource(boolean isRelay, TNSession session) throws SQLException
    {
        UpdateSource source = new UpdateSource(false);
        for (UpdateSourcePlugin plugin : dsmUpdateSourcePlugins.getAll())
        {
            plugin.addToSource(source, isRelay, session);
        }
        return source;
    }

    /**
     * A relay as an update source, for an agent (isRelay false) or another relay (true).
     */
    public static UpdateSource getRelayUpdateSource(boolean isRelay, TNSession session) throws SQLException
    {
        UpdateSource source = new UpdateSource(true);
        for (UpdateSourcePlugin plugin : relayUpdateSourcePlugins.getAll())
        {
            plugin.addToSource(source, isRelay, session);
        }
        return source;
    }

    /**
     * The text naming the default (global) update server, shown where the relays' update source
     * is left at its default. The address itself is a setting: relayUpdateSourceURL.
     */
    public static Resource getDefaultIAuURLResource()
    {
        return new Resource(CoreNamespace.CNS, "settings.configuration.relayUpdateSource.defaultURL");
    }

    /**
     * True when a rule update was downloaded since the update wizards last showed it.
     */
    public static boolean isNewDSRUavailable(ILimitedContext context)
    {
        return Settings.loadSystemSettingAsBoolean(SystemSettingHidden.newDSRUAvailable, context);
    }

    /**
     * Clears the new-rule-update mark once a wizard has shown it. A failure is logged: the mark
     * then stays until the next wizard clears it.
     */
    public static void resetNewDSRU(ILimitedContext context)
    {
        TNTransaction transaction = null;
        try
        {
            transaction = context.beginTransaction();
            Settings.saveSystemSetting(SystemSettingHidden.newDSRUAvailable, false, null, transaction);
            context.commit(transaction);
        }
        catch (SQLException e)
        {
            log.error("Unable to clear the new rule update mark", e);
        }
        finally
        {
            context.rollback(transaction);
        }
    }
}
