/*
 * Static lookups for HostImageAction rows that hand off to PersistentPeer. Reads use a TNSession,
 * and locking selects use the caller's ITNTransaction. retrieveByPK passes a fresh HostImageAction
 * together with the key. retrieveByContainerControlImageID filters on the image ID column through
 * doSelect and returns a row only when exactly one matches.
 */
package com.pelsavio.ds.containercontrol.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * Very simple peer to support finding host image actions by ID or by image ID
 */

public class HostImageActionPeer extends PersistentPeer {

    public static HostImageAction retrieveByPK( Long hostImageActionID, TNSession session ) throws SQLException {
        return (HostImageAction)PersistentPeer.retrieveByPK( new HostImageAction(), hostImageActionID, session );
    }

    
    public static HostImageAction retrieveByContainerControlImageID( Long containerControlImageID, TNSession session ) throws SQLException {
        final List<HostImageAction> hostImageActions = doSelect( new Criteria().where(HostImageAction.CONTAINER_CONTROL_IMAGE_ID, containerControlImageID), session );
        // Returns null both when nothing matches and when several rows match; for example, actions
        // for the same image on two hosts give null.
        return hostImageActions.size() == 1 ? hostImageActions.get(0) : null;
    }
    
    public static List<HostImageAction> doSelect(Criteria criteria, TNSession session) throws SQLException {
        return PersistentPeer.doSelect(HostImageAction.class, criteria, session);
    }
    

    public static List<HostImageAction> doSelectForUpdate( Criteria criteria, ITNTransaction transaction ) throws SQLException {
        // Rows are selected for update within the given transaction, so any locks last as long as
        // that transaction.
        return PersistentPeer.doSelectForUpdate( HostImageAction.class, criteria, false, transaction);
    }
}
