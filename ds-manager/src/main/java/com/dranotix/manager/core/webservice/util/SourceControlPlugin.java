package com.dranotix.manager.core.webservice.util;

import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.webservice.sourcecontrol.CheckOutRequest;
import com.dranotix.manager.core.webservice.sourcecontrol.LabObjectInformationGroup;
import com.dranotix.manager.core.webservice.sourcecontrol.SourceControl;
import com.dranotix.manager.core.webservice.sourcecontrol.SourceControlGroup;
import com.dranotix.manager.core.webservice.sourcecontrol.UpdateRequest;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A module's part of editor mode: which of its objects (rules, metadata, ...) are checked out,
 * checking them into and out of the rule lab's source control, and synchronizing with it. A
 * plugin holds the objects of one operation, loaded after reset.
 */
public abstract class SourceControlPlugin
{
    private static final ThingsByNamespace<SourceControlPlugin> plugins = new ThingsByNamespace<SourceControlPlugin>();

    /** Objects that the loaded ones refer to and that must go with them, by class, per tenant. */
    private static final Map<Integer, Map<Class<? extends TNPersistentObject>, List<Integer>>> cascadedObjects =
            new ConcurrentHashMap<Integer, Map<Class<? extends TNPersistentObject>, List<Integer>>>();

    /** Objects loaded by the current operation (not their metadata). */
    protected int totalObjects = 0;
    /** Problems found by scan. */
    protected int warnings = 0;
    protected int errors = 0;

    public static void registerPlugin(Namespace namespace, SourceControlPlugin plugin)
    {
        plugins.addTo(namespace, plugin);
    }

    public static void deregisterAllPlugins(Namespace namespace)
    {
        plugins.removeAllFrom(namespace);
    }

    public static List<SourceControlPlugin> getPlugins()
    {
        return new ArrayList<SourceControlPlugin>(plugins.getAll());
    }

    /** The plugin that handles a class, or null. */
    public static SourceControlPlugin getPluginForClass(Class<?> c)
    {
        for (SourceControlPlugin plugin : plugins.getAll())
        {
            if (plugin.getClassMap().containsKey(c))
            {
                return plugin.getClassMap().get(c);
            }
        }
        return null;
    }

    /** The class of an object type name (the class's simple name), or null. */
    public static Class<? extends TNPersistentObject> getClassForName(String objectType)
    {
        for (SourceControlPlugin plugin : plugins.getAll())
        {
            for (Class<? extends TNPersistentObject> c : plugin.getClassMap().keySet())
            {
                if (c.getSimpleName().equals(objectType))
                {
                    return c;
                }
            }
        }
        return null;
    }

    /** The tenant's objects to load next because loaded objects refer to them. */
    public static Map<Class<? extends TNPersistentObject>, List<Integer>> getCascadedObjectMap(ITenantInfoProvider tip)
    {
        return cascadedObjects.computeIfAbsent(tip.getTenantInfo().getID(),
                k -> new LinkedHashMap<Class<? extends TNPersistentObject>, List<Integer>>());
    }

    /** Forgets the objects, counts and cascaded objects of the last operation. */
    public void reset(ITenantInfoProvider tip)
    {
        totalObjects = 0;
        warnings = 0;
        errors = 0;
        getCascadedObjectMap(tip).clear();
    }

    public int getTotalObjects()
    {
        return totalObjects;
    }

    public int getWarnings()
    {
        return warnings;
    }

    public int getErrors()
    {
        return errors;
    }

    /** A label padded so that the counts of the summaries line up. */
    protected String formatString(String label)
    {
        return String.format("%-24s", label);
    }

    /**
     * Deletes the objects of version "0": metadata made locally that the lab never had, which
     * goes away when its owner is checked in or given back.
     */
    protected void deleteVersionZero(List<? extends TNPersistentObject> objects, TNSession session) throws Exception
    {
        for (TNPersistentObject o : objects)
        {
            if ("0".equals(o.getPropertyAsString("Version")))
            {
                o.delete(session);
            }
        }
    }

    /** The classes this plugin handles (each mapped to the plugin that handles it). */
    public abstract Map<Class<? extends TNPersistentObject>, SourceControlPlugin> getClassMap();

    /** Loads every object of the plugin. */
    public abstract void resetAndLoadFromDatabase(TNSession session) throws SQLException;

    /**
     * Loads the checked-out objects of a class (all of them, or those with these IDs, which may
     * also be new ones).
     */
    public abstract void loadFromDatabase(Class<? extends TNPersistentObject> c, List<Integer> ids, boolean all,
            List<CheckedOutObject> checkedOutObjects, Locale locale, Set<String> detectionExpressionNames, TNSession session)
        throws SQLException;

    /** Takes these objects of a class as the loaded ones. */
    protected abstract void loadList(Class<? extends TNPersistentObject> c, List<? extends TNPersistentObject> list);

    public abstract void getAllLists(List<List<? extends TNPersistentObject>> dataList);

    public abstract List<String> getListSummaries();

    /** Checks the loaded objects for problems, counted in warnings and errors. */
    public abstract void scan(StringBuilder builder, boolean enableObjectScan, ITenantInfoProvider contextOrSession);

    public abstract void appendScanResults(StringBuilder builder);

    public abstract void appendObjectNames(StringBuilder builder, ITimeZoneAndLocaleProvider lp);

    /** Adds the loaded objects to a group to check in. */
    public abstract void updateSourceControlGroup(SourceControlGroup sourceControlGroup, TNSession session) throws SQLException;

    public abstract void markAsCheckedIn(TNSession session) throws SQLException;

    public abstract void checkOut(SourceControl sourceControl, CheckOutRequest checkOutRequest, List<CheckedOutObject> checkedOutObjects,
            TNSession session) throws SQLException, RemoteException;

    public abstract void cancelCheckOut(SourceControl sourceControl, CheckOutRequest checkOutRequest, TNSession session)
        throws SQLException, RemoteException;

    public abstract void deleteVersionZeroMetadata(TNSession session) throws Exception;

    /** Names the loaded objects in a request for their lab versions. */
    public abstract void getCheckedInFor(UpdateRequest updateRequest);

    /**
     * Compares the lab's objects with the loaded ones: the new and the changed ones are kept for
     * updateUpdateRequests and described in the summaries.
     */
    public abstract void getUpdateRequestForSynchronization(List<CheckedOutObject> checkedOutObjects, LabObjectInformationGroup checkedIn,
            LabObjectInformationGroup deleteSet, StringBuilder newSummary, StringBuilder updatedSummary, StringBuilder deletedSummary,
            boolean commitDeleteSet, TNSession session);

    public abstract void updateUpdateRequests(UpdateRequest updateRequest, UpdateRequest newUpdateRequest);

    public abstract void updateNewSummary(SourceControlGroup sourceControlGroup, StringBuilder newSummary);

    /** Saves the group's objects of the plugin, except those checked out here. */
    public abstract void saveChanges(SourceControlGroup sourceControlGroup, List<CheckedOutObject> checkedOutObjects, TNSession session)
        throws SQLException;
}
