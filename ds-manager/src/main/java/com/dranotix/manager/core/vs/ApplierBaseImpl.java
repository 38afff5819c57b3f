package com.dranotix.manager.core.vs;

import com.dranotix.manager.core.db.SystemSetting.REQUIRES_HOST_UPDATE;
import com.dranotix.manager.core.db.SystemSetting.SETTING_TYPE;
import com.dranotix.manager.core.db.settings.ITNSystemSettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.pelsavio.ds.platform.objects.vs.ApplierContext;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.HiddenSettingKey;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What every security update applier shares: the update's elements of its kind (nodes), the
 * database objects it already has, by TBUID (their IDs and the objects), and the readers of an
 * element's child values.
 */
public abstract class ApplierBaseImpl
{
    /** Whether an update element creates an object or updates an existing one. */
    public enum Mode
    {
        CREATE, UPDATE
    }

    /**
     * The tenant's settings of how an update treats its rules (hidden settings, on by default),
     * read when the apply starts.
     */
    public static class ApplierSystemSettings
    {
        /** New rules that the update marks to alert by default do alert. */
        public static final ITNSystemSettingInfo vsuAllowAutoAlert = new TNSettingInfo.TNSettingInfoBoolean(SystemSettingHidden.settingsMap,
                SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new HiddenSettingKey(CoreNamespace.CNS,
                        "settings.configuration.vsuAllowAutoAlert", "Security updates may set new rules to alert"), true);
        /** An update changes the rules the administrator did not edit (by their UserEdited flag). */
        public static final ITNSystemSettingInfo vsuTrustUserEdited = new TNSettingInfo.TNSettingInfoBoolean(SystemSettingHidden.settingsMap,
                SETTING_TYPE.SYSTEM, REQUIRES_HOST_UPDATE.FALSE, new HiddenSettingKey(CoreNamespace.CNS,
                        "settings.configuration.vsuTrustUserEdited", "Security updates keep the rules the administrator edited"), true);

        private final boolean allowAutoAlert;
        private final boolean trustUserEdited;

        public ApplierSystemSettings(boolean allowAutoAlert, boolean trustUserEdited)
        {
            this.allowAutoAlert = allowAutoAlert;
            this.trustUserEdited = trustUserEdited;
        }

        public static ApplierSystemSettings load(TNSession session)
        {
            return new ApplierSystemSettings(Settings.loadSystemSettingAsBoolean(vsuAllowAutoAlert, session),
                    Settings.loadSystemSettingAsBoolean(vsuTrustUserEdited, session));
        }

        public boolean getAllowAutoAlert()
        {
            return allowAutoAlert;
        }

        public boolean getTrustUserEdited()
        {
            return trustUserEdited;
        }
    }

    /** How the update treats the rules; set when the apply starts (the defaults until then). */
    protected ApplierSystemSettings applierSystemSettings = new ApplierSystemSettings(true, true);

    /** The update's elements this applier handles; set by parseNodes. */
    protected NodeList nodes = null;

    /** TBUID to primary key of the objects in the database and those created by the update. */
    protected Map<String, Object> TBUIDtoIDMap = new HashMap<String, Object>();

    /** TBUID to the object itself. */
    protected Map<String, Object> TBUIDtoObjMap = new HashMap<String, Object>();

    /** Rewrite every object even when its version did not change. */
    protected boolean fullUpdate = false;

    public void setFullUpdate(boolean fullUpdate)
    {
        this.fullUpdate = fullUpdate;
    }

    public void setApplierSystemSettings(ApplierSystemSettings applierSystemSettings)
    {
        this.applierSystemSettings = applierSystemSettings;
    }

    public Map<String, Object> getTBUIDtoIDMap()
    {
        return TBUIDtoIDMap;
    }

    public Map<String, Object> getTBUIDtoObjMap()
    {
        return TBUIDtoObjMap;
    }

    /** How many of the update's elements this applier inspects, for the progress. */
    public float getNodeCount()
    {
        return nodes == null ? 0 : nodes.getLength();
    }

    /**
     * Fills the TBUID maps from the objects loaded from the database. Objects without a TBUID
     * (made by the administrator) are left out.
     */
    public void mapObjects(List<? extends PersistentObject<?>> objects)
    {
        TBUIDtoIDMap.clear();
        TBUIDtoObjMap.clear();
        if (objects == null)
        {
            return;
        }
        for (PersistentObject<?> object : objects)
        {
            String tbuid = object.getPropertyAsString("TBUID");
            if (tbuid == null || tbuid.isEmpty())
            {
                continue;
            }
            TBUIDtoIDMap.put(tbuid, primaryKey(object));
            TBUIDtoObjMap.put(tbuid, object);
        }
    }

    static Object primaryKey(PersistentObject<?> object)
    {
        for (SchemaColumn<?> column : object.getSchemaTable().getSchemaColumns())
        {
            if (column.isPrimaryKey())
            {
                return object.getProperty(column.getName());
            }
        }
        return null;
    }

    /** Before the appliers apply: work that must see the database as it was. */
    public void doUpdateVDBActionsPreMainApply(ApplierContext applierContext)
    {
    }

    /** After every applier applied. */
    public void doUpdateVDBActionsPostMainApply(ApplierContext applierContext)
    {
    }

    /**
     * Records what installing this update means for the applier's objects, given how its version
     * compares with the installed one.
     */
    public void doRecordInstallationActions(boolean same, boolean older, boolean newer, ApplierContext context,
            TNTransaction transaction) throws SQLException
    {
    }

    protected static String getString(Element e, String name)
    {
        return SecurityUpdateApplier.getString(e, name);
    }

    protected static int getInt(Element e, String name)
    {
        return SecurityUpdateApplier.getInt(e, name);
    }

    protected static long getLong(Element e, String name)
    {
        return SecurityUpdateApplier.getLong(e, name);
    }

    protected static boolean getBool(Element e, String name)
    {
        return SecurityUpdateApplier.getBool(e, name);
    }

    protected static Date getDate(Element e, String name)
    {
        return SecurityUpdateApplier.getDate(e, name);
    }
}
