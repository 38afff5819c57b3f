/*
 * Writes and reads a CSV map linking example policies to the module items assigned to or excluded
 * from them, keyed by TBUID so it can move between tenants. writeMap emits a "#name" header row
 * per policy, then lets each registered plugin write that policy's rows. applyMap parses the rows
 * grouped by policy TBUID and resolves each TBUID to this tenant's policy ID. It has every plugin
 * load its lookups first, then passes each assigned item, with that policy's exclude set, to every
 * plugin.
 */
package com.dranotix.manager.core.configuration;

import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.CsvWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The example policy map: a CSV file of lines "assign,ITEM_TBUID,POLICY_TBUID" and
 * "exclude,ITEM_TBUID,POLICY_TBUID", with "#" comment lines. It is written from the example
 * policies of one tenant and applied to the same policies (found by TBUID) in another.
 */
public class ExampleProfileMapCreator
{
    public static final String ASSIGN = "assign";
    public static final String EXCLUDE = "exclude";

    public static void assign(CsvWriter writer, String itemTBUID, String securityProfileTBUID) throws IOException
    {
        writer.writeLine(new String[] { ASSIGN, itemTBUID, securityProfileTBUID });
    }

    public static void exclude(CsvWriter writer, String itemTBUID, String securityProfileTBUID) throws IOException
    {
        writer.writeLine(new String[] { EXCLUDE, itemTBUID, securityProfileTBUID });
    }

    /**
     * Writes the map of these policies, module by module.
     */
    public static void writeMap(CsvWriter writer, List<SecurityProfile> profiles, TNSession session)
        throws IOException, SQLException
    {
        for (SecurityProfile profile : profiles)
        {
            // A policy without a TBUID cannot be named in the map, so it gets no rows at all.
            if (profile.getTBUID() == null || profile.getTBUID().isEmpty())
            {
                continue;
            }
            // The header row's first field starts with "#", and readMap skips lines starting with
            // a bare or a quoted "#".
            writer.writeLine(new String[] { "#" + profile.getName(), "", "" });
            for (ExampleProfileMapPlugin plugin : ExampleProfileMapPlugin.getPlugins())
            {
                plugin.writeAssignments(writer, profile.getTBUID(), profile.getSecurityProfileID(), session);
            }
        }
    }

    /** The lines of a map by policy TBUID: the items to assign and those to exclude. */
    static class PolicyLines
    {
        /**
         * Assign items keep their file order and any duplicates; each one is handed to every
         * plugin in turn.
         */
        final List<String> assign = new ArrayList<String>();
        /**
         * Excludes apply to the whole policy: the same set is passed along with every assigned
         * item of that policy.
         */
        final HashSet<String> exclude = new HashSet<String>();
    }

    static Map<String, PolicyLines> readMap(Reader in) throws IOException
    {
        Map<String, PolicyLines> byPolicy = new LinkedHashMap<String, PolicyLines>();
        BufferedReader reader = new BufferedReader(in);
        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("\"#"))
            {
                continue;
            }
            // A limit of -1 keeps trailing empty fields, so "assign,X," gives three parts with an
            // empty policy TBUID, which is kept; fields past the third are ignored.
            String[] parts = line.split(",", -1);
            if (parts.length < 3)
            {
                continue;
            }
            String action = unquote(parts[0]);
            String item = unquote(parts[1]);
            String policy = unquote(parts[2]);
            // A line whose action is neither assign nor exclude still creates its policy's entry,
            // which applyMap then counts if the tenant has that policy.
            PolicyLines lines = byPolicy.computeIfAbsent(policy, k -> new PolicyLines());
            if (ASSIGN.equals(action))
            {
                lines.assign.add(item);
            }
            else if (EXCLUDE.equals(action))
            {
                lines.exclude.add(item);
            }
        }
        return byPolicy;
    }

    private static String unquote(String s)
    {
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
        {
            // Strips the outer quotes and turns doubled quotes into single ones; for example,
            // "a""b" in quotes becomes a"b.
            s = s.substring(1, s.length() - 1).replace("\"\"", "\"");
        }
        return s;
    }

    /**
     * Applies a map to the tenant's policies that have the map's TBUIDs. Policies the tenant does
     * not have are skipped. Returns the number of policies updated.
     */
    public static int applyMap(Reader in, TNSession session) throws IOException, SQLException
    {
        Map<String, PolicyLines> byPolicy = readMap(in);
        Map<String, Integer> policyIDs = new HashMap<String, Integer>();
        for (SecurityProfile profile : SecurityProfilePeer.doSelect(new Criteria(), session))
        {
            if (profile.getTBUID() != null && !profile.getTBUID().isEmpty())
            {
                policyIDs.put(profile.getTBUID(), profile.getSecurityProfileID());
            }
        }
        List<ExampleProfileMapPlugin> plugins = ExampleProfileMapPlugin.getPlugins();
        for (ExampleProfileMapPlugin plugin : plugins)
        {
            // This must finish before any updateSecurityProfileBridges call, because the plugins
            // look TBUIDs up in what it loads.
            plugin.createMaps(session);
        }
        int updated = 0;
        for (Map.Entry<String, PolicyLines> entry : byPolicy.entrySet())
        {
            Integer securityProfileID = policyIDs.get(entry.getKey());
            if (securityProfileID == null)
            {
                // A TBUID the tenant has no policy for is skipped and not counted.
                continue;
            }
            for (String item : entry.getValue().assign)
            {
                for (ExampleProfileMapPlugin plugin : plugins)
                {
                    plugin.updateSecurityProfileBridges(item, securityProfileID, entry.getValue().exclude, session);
                }
            }
            // Counts the policy once even when it has no assign lines, for example only exclude
            // lines.
            updated++;
        }
        return updated;
    }
}
