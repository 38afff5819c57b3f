/*
 * Static wrappers that hand the Administrator class or its table name, plus the caller's session,
 * to the shared PersistentPeer operations and return typed results. Reads and counts are filtered
 * by a Criteria, while update and delete act on the table through a Where instead of on loaded
 * objects. populateSummaryFields reads the administrator password expiry setting once and passes
 * that day count to each administrator in the list.
 */
package com.dranotix.manager.core.db;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Static access to the administrators table.
 */
public class AdministratorPeer extends PersistentPeer
{
    public static Administrator retrieveByPK(Integer primaryKeyID, TNSession session)
        throws SQLException
    {
        // A new, empty Administrator is passed in as the object to fill, and the result is cast
        // back to Administrator.
        return (Administrator)PersistentPeer.retrieveByPK(new Administrator(), primaryKeyID, session);
    }

    public static List<Administrator> doSelect(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doSelect(Administrator.class, criteria, session);
    }

    public static int doCount(Criteria criteria, TNSession session)
        throws SQLException
    {
        return PersistentPeer.doCount(Administrator.class, criteria, session);
    }

    public static void doUpdate(Values values, Where where, TNSession session)
        throws SQLException
    {
        // Works by table name and Where, so matching rows change without Administrator objects
        // being loaded first.
        PersistentPeer.doUpdate(Administrator.TABLE_NAME, values, where, session);
    }

    public static void doDelete(Where where, TNSession session)
        throws SQLException
    {
        PersistentPeer.doDelete(Administrator.TABLE_NAME, where, session);
    }

    /**
     * The default name, or the first free "name (n)" form of it, among the usernames in use.
     */
    public static String getUniqueUsername(String defaultName, TNSession session)
        throws SQLException
    {
        // Candidate names are checked against Administrator.USERNAME_COLUMN, so uniqueness is
        // among usernames only.
        return PersistentPeer.getUniqueName(Administrator.class, Administrator.USERNAME_COLUMN, defaultName, session);
    }

    /**
     * Fills the summary fields of each administrator, reading the expiry setting once.
     */
    public static void populateSummaryFields(List<Administrator> administrators, TNSession session)
        throws SQLException
    {
        // Returning early on a null or empty list means the setting is never loaded when there is
        // nothing to fill.
        if (administrators == null || administrators.isEmpty())
        {
            return;
        }
        // Loaded once before the loop, so a list of 50 administrators costs one setting read, not
        // 50, and every administrator uses the same expiry value.
        int passwordExpiryDays = Settings.loadSystemSetting(SystemSettingEditable.administratorPasswordExpiry, session).getValueAsInt();
        for (Administrator administrator : administrators)
        {
            administrator.populateSummaryFields(passwordExpiryDays);
        }
    }
}
