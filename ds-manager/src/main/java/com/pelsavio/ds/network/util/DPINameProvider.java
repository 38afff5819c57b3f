package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.NameProvider;
import com.dranotix.persistence1.PersistentObjectCache;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Resolves PayloadFilter2 IDs to full names from the object cache, falling back to the audit
 * history. It also caches the connection type ID of each filter.
 */
public class DPINameProvider extends NameProvider<Integer> {

  public DPINameProvider(TNSession session) {
    super(session);
  }

  @Override
  protected String getNameFromCache(Integer id) throws SQLException {
    List<Integer> ids = new ArrayList<Integer>(1);
    ids.add(id);
    List<PayloadFilter2> rules = PersistentObjectCache.getObjects(PayloadFilter2.class, ids, getSession(), false);
    if (rules.size() > 0) {
      // The full name is used here and in the audit fallback, so both sources give the same form
      // of name.
      return (rules.get(0)).getFullName();
    }

    return null;
  }

  @Override
  protected String getNameFromAudit(Integer id) throws SQLException {
    PayloadFilter2 o = SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, id, new Date(), getSession());
    if (o != null) {
      return o.getFullName();
    }
    return null;
  }
  
  protected String getUnknown(Locale locale) {
    return Resource.getString(NetworkPluginConstants.NAMESPACE,locale,"all.payloadLog.unknownPayloadFilter");
  }

  /**
   * Store payload filter ID->connectionTypeID mapping when possible this improves performance
   * when used repeatedly. When the id is not in the map, we attempt to
   * discover the connection type ID.
   */
  HashMap<Integer, Integer> idToCTIDCache = new HashMap<Integer, Integer>();

  /**
   * Get the connection type ID for the payload filter.
   * @return the connection type ID or null if not known.
   */
  public Integer getConnectionTypeID(Integer payloadFilterID) {
    // The cache is a plain HashMap, so an instance must not be shared across threads without
    // outside locking.
    Integer ctID = idToCTIDCache.get(payloadFilterID);
    if (ctID != null) {
      return ctID;
    }
    
    ctID = getCTIDFromDatabase(payloadFilterID);
    idToCTIDCache.put(payloadFilterID, ctID);
    return ctID;
  }

  /**
   * Try to look up the connection type ID of the payload filter.
   */
  protected Integer getCTIDFromDatabase(Integer payloadFilterID) {
    Integer ctID = null;
    try {
      List<Integer> ids = new ArrayList<Integer>(1);
      ids.add(payloadFilterID);
      List<PayloadFilter2> rules = PersistentObjectCache.getObjects(PayloadFilter2.class, ids, getSession(), false);
      if (rules.size() > 0) {
        ctID = (rules.get(0)).getConnectionTypeID();
      }

      // The audit history is consulted when the filter is not in the cache or its cached copy has
      // no connection type ID.
      if (ctID == null) {
        // Try looking in the audit log, if the connectionTypeID is not
        // already set
        PayloadFilter2 o = SystemEventPeer.getPersistentObjectFromHistory(PayloadFilter2.class, payloadFilterID, new Date(), getSession());
        if (o != null) {
            ctID = o.getConnectionTypeID();
          }
      }
    } catch (Exception ex) {
      log.warn("Unable to look up ctID", ex);
    }
    return ctID;
  }
}
