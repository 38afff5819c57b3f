package com.dranotix.manager.core.webservice.util;

import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.webservice.sourcecontrol.CheckOutRequest;
import com.dranotix.manager.core.webservice.sourcecontrol.LabObjectInformationGroup;
import com.dranotix.manager.core.webservice.sourcecontrol.SourceControl;
import com.dranotix.manager.core.webservice.sourcecontrol.SourceControlGroup;
import com.dranotix.manager.core.webservice.sourcecontrol.UpdateRequest;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

/**
 * Editor mode's operations with the rule lab's source control: checking objects out and giving
 * them back, checking the changed ones in, and bringing the local objects up to the lab's
 * versions. The modules' SourceControlPlugins do the per-object work.
 */
public class SourceControlUtilities
{
    /**
     * The source control client of the editor account; the service address is the settings file
     * property SourceControl.PROP_URL.
     */
    public static SourceControl getSourceControl(TNSession session) throws SQLException, RemoteException
    {
        String url = Globals.get().getProperties().getProperty(SourceControl.PROP_URL);
        if (url == null || url.trim().isEmpty())
        {
            throw new RemoteException("No source control service is configured (" + SourceControl.PROP_URL + ").");
        }
        return new SourceControl(url.trim(), Settings.loadSystemSettingAsString(SystemSettingHidden.editorUsername, session),
                Settings.loadSystemSettingAsString(SystemSettingHidden.editorPassword, session));
    }

    /** The plugin of the objects' class; they must all be of one class. */
    private static SourceControlPlugin pluginFor(List<? extends TNPersistentObject> objects)
    {
        SourceControlPlugin plugin = SourceControlPlugin.getPluginForClass(objects.get(0).getClass());
        if (plugin == null)
        {
            throw new IllegalArgumentException("No source control for " + objects.get(0).getClass().getSimpleName());
        }
        return plugin;
    }

    /**
     * Checks the objects out: the lab marks them checked out to this editor and sends its current
     * versions, which replace the local ones.
     */
    public static void checkOutOne(List<? extends TNPersistentObject> objects, TNSession session)
        throws SQLException, RemoteException
    {
        if (objects.isEmpty())
        {
            return;
        }
        SourceControlPlugin plugin = pluginFor(objects);
        plugin.reset(session);
        plugin.loadList(objects.get(0).getClass(), objects);
        List<CheckedOutObject> checkedOutObjects = CheckedOutObjectPeer.doSelect(new Criteria(), session);
        plugin.checkOut(getSourceControl(session), new CheckOutRequest(), checkedOutObjects, session);
    }

    /**
     * Gives checked-out objects back: the lab forgets the check-out and the local objects get the
     * lab's versions again.
     */
    public static void cancelCheckOutOne(List<? extends TNPersistentObject> objects, TNSession session)
        throws SQLException, RemoteException
    {
        if (objects.isEmpty())
        {
            return;
        }
        SourceControl sourceControl = getSourceControl(session);
        SourceControlPlugin plugin = pluginFor(objects);
        plugin.reset(session);
        plugin.loadList(objects.get(0).getClass(), objects);
        plugin.cancelCheckOut(sourceControl, new CheckOutRequest(), session);
        UpdateRequest request = new UpdateRequest();
        plugin.getCheckedInFor(request);
        List<CheckedOutObject> checkedOutObjects = CheckedOutObjectPeer.doSelect(new Criteria(), session);
        applySourceControlGroup(sourceControl.getObjects(request), checkedOutObjects, true, session);
    }

    /**
     * Saves the lab versions of a group with every plugin. Objects checked out here are left
     * alone; with deleteVersionZero the local-only metadata of the loaded objects goes too.
     */
    public static void applySourceControlGroup(SourceControlGroup group, List<CheckedOutObject> checkedOutObjects,
            boolean deleteVersionZero, TNSession session) throws SQLException
    {
        if (group == null)
        {
            return;
        }
        for (SourceControlPlugin plugin : SourceControlPlugin.getPlugins())
        {
            plugin.saveChanges(group, checkedOutObjects, session);
            if (deleteVersionZero)
            {
                try
                {
                    plugin.deleteVersionZeroMetadata(session);
                }
                catch (SQLException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    throw new SQLException(e);
                }
            }
        }
    }

    /**
     * Checks in what the plugins loaded (the check-in wizard loads it): one group to the lab with
     * the comment, then the objects are marked checked in and their local-only metadata removed.
     *
     * @param sourceControl the client to use, or null for the editor account's
     */
    public static void checkIn(String comment, SourceControl sourceControl, TNSession session) throws Exception
    {
        SourceControlGroup group = new SourceControlGroup();
        for (SourceControlPlugin plugin : SourceControlPlugin.getPlugins())
        {
            plugin.updateSourceControlGroup(group, session);
        }
        (sourceControl == null ? getSourceControl(session) : sourceControl).checkIn(group, comment);
        for (SourceControlPlugin plugin : SourceControlPlugin.getPlugins())
        {
            plugin.markAsCheckedIn(session);
            plugin.deleteVersionZeroMetadata(session);
        }
    }

    /** Compares every local object with the lab's versions; the plugins keep the differences. */
    private static String compare(boolean commitDeleteSet, SourceControl sourceControl, TNSession session) throws Exception
    {
        LabObjectInformationGroup checkedIn = sourceControl.getCheckedIn();
        LabObjectInformationGroup deleteSet = new LabObjectInformationGroup();
        List<CheckedOutObject> checkedOutObjects = CheckedOutObjectPeer.doSelect(new Criteria(), session);
        StringBuilder newSummary = new StringBuilder();
        StringBuilder updatedSummary = new StringBuilder();
        StringBuilder deletedSummary = new StringBuilder();
        for (SourceControlPlugin plugin : SourceControlPlugin.getPlugins())
        {
            plugin.resetAndLoadFromDatabase(session);
            plugin.getUpdateRequestForSynchronization(checkedOutObjects, checkedIn, deleteSet, newSummary, updatedSummary, deletedSummary,
                    commitDeleteSet, session);
        }
        return newSummary.toString() + updatedSummary + deletedSummary;
    }

    /** What a synchronization would bring: new, updated and deleted objects; "" when nothing. */
    public static String preSynchronize(TNSession session) throws Exception
    {
        return compare(false, getSourceControl(session), session);
    }

    /** Brings the objects that are new or changed in the lab (and not checked out here). */
    public static void synchronize(TNSession session) throws Exception
    {
        SourceControl sourceControl = getSourceControl(session);
        compare(true, sourceControl, session);
        UpdateRequest updateRequest = new UpdateRequest();
        UpdateRequest newUpdateRequest = new UpdateRequest();
        for (SourceControlPlugin plugin : SourceControlPlugin.getPlugins())
        {
            plugin.updateUpdateRequests(updateRequest, newUpdateRequest);
        }
        List<CheckedOutObject> checkedOutObjects = CheckedOutObjectPeer.doSelect(new Criteria(), session);
        applySourceControlGroup(sourceControl.getObjects(updateRequest), checkedOutObjects, false, session);
    }

    /** Brings every object of the lab again, changed or not (except those checked out here). */
    public static void fullSynchronize(TNSession session) throws Exception
    {
        SourceControl sourceControl = getSourceControl(session);
        compare(true, sourceControl, session);
        LabObjectInformationGroup all = sourceControl.getCheckedIn();
        UpdateRequest updateRequest = new UpdateRequest();
        updateRequest.setConnectionTypes(all.getConnectionTypes());
        updateRequest.setConnectionTypeMetadatas(all.getConnectionTypeMetadatas());
        updateRequest.setPayloadFilter2S(all.getPayloadFilter2S());
        updateRequest.setPayloadFilter2Metadatas(all.getPayloadFilter2Metadatas());
        updateRequest.setIntegrityRules(all.getIntegrityRules());
        updateRequest.setIntegrityRuleMetadatas(all.getIntegrityRuleMetadatas());
        updateRequest.setLogInspectionRules(all.getLogInspectionRules());
        updateRequest.setLogInspectionRuleMetadatas(all.getLogInspectionRuleMetadatas());
        updateRequest.setLogInspectionDecoders(all.getLogInspectionDecoders());
        updateRequest.setLogInspectionDecoderMetadatas(all.getLogInspectionDecoderMetadatas());
        updateRequest.setDetectionRules(all.getDetectionRules());
        updateRequest.setDetectionExpressions(all.getDetectionExpressions());
        updateRequest.setPortLists(all.getPortLists());
        List<CheckedOutObject> checkedOutObjects = CheckedOutObjectPeer.doSelect(new Criteria(), session);
        applySourceControlGroup(sourceControl.getObjects(updateRequest), checkedOutObjects, false, session);
    }
}
