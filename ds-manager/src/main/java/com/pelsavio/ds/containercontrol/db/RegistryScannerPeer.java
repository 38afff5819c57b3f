package com.pelsavio.ds.containercontrol.db;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static query helpers for the registryscanners table, all scoped to the tenant of the given
 * session.
 */
public class RegistryScannerPeer extends PersistentPeer {
    protected static final Log log = LogFactory.getLog(RegistryScannerPeer.class);

    /**
     *
     * @param primaryKeyID
     * @param session
     * @return Registry Scanner or NULL if not found
     * @throws SQLException
     */
    public static RegistryScanner retrieveByPK(Integer primaryKeyID, TNSession session) throws SQLException {
        return (RegistryScanner) PersistentPeer.retrieveByPK(new RegistryScanner(), primaryKeyID, session);
    }
    
    public static RegistryScanner retriveByURI(String uri, TNSession session) throws SQLException {
        // Exact match on the URI column. No match, or more than one, returns null.
        List<RegistryScanner> registryScanners = doSelect(new Criteria().where(RegistryScanner.SCANNER_URI, uri), session);
        if(registryScanners.size() == 1){
            return registryScanners.get(0);
        }
        return null;
    }

    public static List<RegistryScanner> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(RegistryScanner.class, criteria, session);
    }

    /**
     * Updates values in the registry scanner table that match the criteria set.
     *
     * @param values
     *            the values to be set in the registry scanner table.
     * @param where
     *            the criteria for selecting which registry scanners will be updated.
     * @param session
     *            the tenant info required to use the correct database.
     * @throws SQLException
     */
    public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
        // Works on the table by name with raw values, so RegistryScanner.validate and its setters'
        // encryption are not applied to these writes.
        PersistentPeer.doUpdate(RegistryScanner.TABLE_NAME, values, where, session);
    }

    /**
     * Delete values matching the criteria from the registry scanner table.
     *
     * @param where
     *            the criteria for selecting which registry scanners will be deleted
     * @param session
     *            the tenant info required to use the correct database
     * @throws SQLException
     */
    public static void doDelete(Where where, TNSession session) throws SQLException {
        PersistentPeer.doDelete(RegistryScanner.TABLE_NAME, where, session);
    }

    public static RegistryScanner createOrRetrieveRegistryScanner(IParameters parameters, TNSession session) throws SQLException {
        RegistryScanner returnRegistryScanner = null;
        Integer primaryID = parameters.getParameterAsInteger(RegistryScanner.REGISTRY_SCANNER_ID);
        // A missing ID or 0 means a new, unsaved scanner. Any other ID is looked up and gives null
        // when no row has that key.
        if (primaryID == null || primaryID.equals(Integer.valueOf(0))) {
            returnRegistryScanner = new RegistryScanner();
        } else {
            returnRegistryScanner = retrieveByPK(primaryID, session);
        }
        return returnRegistryScanner;
    }

    public static int doCount(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doCount(RegistryScanner.class, criteria, session);
    }
}
