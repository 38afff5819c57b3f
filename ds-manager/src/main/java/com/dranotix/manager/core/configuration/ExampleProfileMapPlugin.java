package com.dranotix.manager.core.configuration;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A module's part of the example policy map: which of its rules each example policy has
 * assigned, written by TBUID so that the map applies to any tenant (see ExampleProfileMapCreator).
 */
public abstract class ExampleProfileMapPlugin
{
    private static final ThingsByNamespace<ExampleProfileMapPlugin> plugins = new ThingsByNamespace<ExampleProfileMapPlugin>();

    public static void registerPlugin(Namespace namespace, ExampleProfileMapPlugin plugin)
    {
        plugins.addTo(namespace, plugin);
    }

    public static void deregisterAllPlugins(Namespace namespace)
    {
        plugins.removeAllFrom(namespace);
    }

    public static List<ExampleProfileMapPlugin> getPlugins()
    {
        return new ArrayList<ExampleProfileMapPlugin>(plugins.getAll());
    }

    /**
     * Writes an assign (or exclude) line for each of the module's rules the policy has.
     */
    public abstract void writeAssignments(CsvWriter writer, String securityProfileTBUID, Integer securityProfileID,
            TNSession session) throws IOException, SQLException;

    /**
     * Loads what updateSecurityProfileBridges looks the TBUIDs up in; called once before a map is
     * applied.
     */
    public abstract void createMaps(TNSession session) throws SQLException;

    /**
     * Assigns the item of this TBUID to the policy, when it is one of the module's; the TBUIDs in
     * toExclude are left out of what the item brings with it.
     */
    public abstract void updateSecurityProfileBridges(String itemTBUID, Integer securityProfileID,
            HashSet<String> toExclude, TNSession session) throws SQLException;
}
