/*
 * Decides whether an integrity event gets this auto-tag rule, using one of three checks chosen by
 * the rule's type. match first filters on the object-type mask and on host permission. It then
 * either records or looks up known-good events, asks GRIDFacade about a file hash, or delegates to
 * TrustedBaselineFacade. For the hash-checking type, preMatch queues uncached hashes in a shared
 * set, and preMatchComplete sends that set as one batch query and then starts a new set.
 */
package com.pelsavio.ds.integrity.tagging;

import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.tagging.CompiledAutoTaggingRule;
import com.dranotix.manager.core.tagging.InterpreterContext;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.pelsavio.ds.integrity.util.tes.GRIDFacade;
import com.pelsavio.ds.integrity.util.tes.KnownGoodFacade;
import com.pelsavio.ds.integrity.util.tes.TrustedBaselineFacade;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.JSONEvent;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntegrityAutoTaggingRule extends CompiledAutoTaggingRule {
    private static final long serialVersionUID = 1L;
    // Integrity-specific fields
    private Integer criteriaHostID;
    private boolean pauseCollection;
    /**
     * Created only for type 3; the type guards in preMatch and preMatchComplete keep other types
     * away from this null field. Being a Set, it holds each hash once, however many objects share
     * it.
     */
    private Set<String> gridQueryHashes;

    public IntegrityAutoTaggingRule(AutoTagRule rule, List<HostGroup> allHostGroups, List<SecurityProfile> allSecurityProfiles,
                               Map<Integer, Administrator> administratorIDToAdministrator, TNSession con)
                               throws Exception
    {
        super(rule, allHostGroups, allSecurityProfiles, administratorIDToAdministrator, con);
        pauseCollection = rule.getPauseCollection();
        if (type == 2)
            criteriaHostID = rule.getCriteriaHostID();
        else if (type == 3)
            gridQueryHashes = new HashSet<>();
    }

    public boolean match(ITagableObject object, InterpreterContext context, TNSession session) throws SQLException
    {
        // Every bit of the object's type must lie inside the mask. With mask 6 (binary 110), type
        // 2 gives 2 & 6 = 2 and passes; type 8 gives 0 and is rejected.
        if ((typeMask & object.getTagableObjectType()) != object.getTagableObjectType())
            return false;
        Integer hostID = object.getHostID();
        // Objects with a host need per-host permission, and objects without one need canTag,
        // though every type branch below still rejects a null host.
        if (hostID != null)
        {
            if (!canWithHost(hostID))
                return false;
        }
        else if (!canTag)
        {
            return false;
        }

        // Reached only after the mask and permission checks pass, so an unsupported object that
        // fails them gets false instead of this exception.
        if(!(object instanceof JSONEvent))
        {
            throw new IllegalArgumentException("Unsupported argument: "+ object.getClass().getSimpleName());
        }

        // The checks below use a new JSONEvent holding the incoming object's properties, not the
        // object itself.
        final JSONEvent event = new JSONEvent();
        event.setProperties(((JSONEvent) object).getProperties());

        if (type == 2)
        {
            // Events from the criteria host are recorded as known good; other hosts are compared against them
            if (hostID == null)
                return false;
            if (criteriaHostID.equals(hostID))
            {
                // A paused rule neither adds to the known-good set nor tags the criteria host's
                // events.
                if (pauseCollection)
                    return false;
                KnownGoodFacade.add(id, event, session);
                return true;
            }
            if (!allHostIDsValid && !validHostIDs.contains(hostID))
                return false;
            return KnownGoodFacade.contains(id, event, session);
        }
        else if (type == 3)
        {
            // File hashes are checked against the cloud file reputation service
            if (hostID == null || (!allHostIDsValid && !validHostIDs.contains(hostID)))
            {
                return false;
            }

            if (!"File".equals(event.getPropertyAsString("Type")))
                return false;

            if (!event.containsProperty("IsHash") || event.getPropertyAsString("IsHash") == null)
                return false;
            // A single hash is queried, so a non-null result holds its verdict at index 0. A null
            // result is logged and counts as no match.
            boolean[] result = GRIDFacade.areFilesGood(new String[]{event.getPropertyAsString("IsHash")}, true, session);
            if (result != null )
                return result[0];
            log.warn("Cloud query returned no result for: " + event.getPropertyAsString("IsHash"));
            return false;
        }
        else if (type == 4)
        {
            if (hostID == null || (!allHostIDsValid && !validHostIDs.contains(hostID)))
            {
                return false;
            }
            return TrustedBaselineFacade.containsEventForOtherHost(id, event, session);
        }
        else
        {
            return false;
        }
    }

    @SuppressWarnings("resource")
    @Override
    public void preMatch(ITagableObject object, TNSession con) throws SQLException
    {
        if(type != 3) {
            return;
        }
        if ((typeMask & object.getTagableObjectType()) != object.getTagableObjectType())
        {
            return;
        }
        // Collect uncached hashes so they can be queried in one batch
        String isHash = object.getStringValueForProperty("IsHash");
        // Hashes that are absent or already cached are skipped, so only those needing a lookup are
        // queued.
        if (isHash != null && !GRIDFacade.cacheContains(isHash)) {
            gridQueryHashes.add(isHash);
        }
    }

    @Override
    public void preMatchComplete(TNSession session) throws SQLException {
        if(type != 3) {
            return;
        }
        gridQueryHashes.remove(null);
        if(gridQueryHashes.isEmpty())
            return;
        String[] hashesAsArray = gridQueryHashes.toArray(new String[0]);
        // The returned array is not used here. If this call throws, the set is not replaced, and
        // its hashes stay queued for the next round.
        GRIDFacade.areFilesGood(hashesAsArray, false, session);
        gridQueryHashes = new HashSet<String>();
    }
}
