/*
 * Serves the software change API from the application control inventory change table. Every public
 * method reads the UserContext from a request attribute, sets the log context, and opens a
 * connection or transaction under that context. Search and describe only return changes that are
 * not yet reviewed, and convert each row into a SoftwareChange. Review runs inside the ruleset
 * update lock and a single transaction. It selects the requested unreviewed changes on hosts the
 * user may see, and then reviewSoftwareChangeOnHosts adds rules to each host's ruleset and marks
 * the changes reviewed. After the changes become visible, it asks the affected hosts to update.
 */
package com.pelsavio.ds.api.base.softwarechange.impl;

import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.ACINVENTORYCHANGEID;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.CHANGEBYPROCESS;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.CHANGEBYPROCESSID;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.CHANGEBYUSER;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.CHANGEBYUSERID;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.CHANGEEVENTTIME;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.FILEDESCRIPTION;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.FILENAME;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.FILEVERSION;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.HOSTGROUPID;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.HOSTID;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.MD5;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.PATH;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.PRODUCTNAME;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.PRODUCTVERSION;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.REVIEWED;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.SHA1;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.SHA256;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.SIZE;
import static com.pelsavio.ds.appcontrol.db.AppControlInventoryChange.VENDORNAME;

import com.dranotix.manager.core.command.HostUpdateNowCommand;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Select.SelectHelper;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.softwarechange.contract.ISoftwareChangeAPI;
import com.pelsavio.ds.api.base.softwarechange.objects.SoftwareChange;
import com.pelsavio.ds.api.base.softwarechange.objects.SoftwareChangeReview;
import com.pelsavio.ds.api.base.softwarechange.objects.SoftwareChangeReview.SoftwareChangeReviewAction;
import com.pelsavio.ds.api.base.softwarechange.objects.SoftwareChangeReviewResult;
import com.pelsavio.ds.api.base.softwarechange.objects.SoftwareChanges;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChange;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryChangePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRulePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.db.settings.AppControlSettingEditable;
import com.pelsavio.ds.appcontrol.rules.AppControlRulesUpdate;
import com.pelsavio.ds.appcontrol.rules.FileRuleInfo;
import com.pelsavio.ds.appcontrol.rules.HashRuleInfo;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.DSMLog;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * The API base class supplies search-column registration, getFilteredCriteria, filterPostProcess
 * and log, all of which this class uses without defining them.
 */
public class SoftwareChangeAPI extends API<Long> implements ISoftwareChangeAPI {
    /**
     * These are the columns requested when loading changes for review. They cover every getter
     * that the rule-info construction reads: the ID, SHA-256, size, path and file name.
     */
    private static final SchemaColumn<?>[] REVIEW_PROPERTIES = { ACINVENTORYCHANGEID, SHA256, SIZE, PATH, FILENAME };

    public SoftwareChangeAPI() {
        // The base class is bound to the inventory change table. The registrations below map
        // public filter names to its column names, for example "computerID" to the HOSTID column
        // and "installPath" to PATH.
        super(AppControlInventoryChange.getSchemaTableStatic());
        addForeignKeySearchColumn("computerID", HOSTID.getName());
        addForeignKeySearchColumn("computerGroupID", HOSTGROUPID.getName());
        addStringSearchColumn("vendorName", VENDORNAME.getName());
        addStringSearchColumn("productName", PRODUCTNAME.getName());
        addStringSearchColumn("productVersion", PRODUCTVERSION.getName());
        addStringSearchColumn("fileVersion", FILEVERSION.getName());
        addStringSearchColumn("fileDescription", FILEDESCRIPTION.getName());
        addStringSearchColumn("sha1", SHA1.getName());
        addStringSearchColumn("sha256", SHA256.getName());
        addStringSearchColumn("md5", MD5.getName());
        addStringSearchColumn("fileName", FILENAME.getName());
        addStringSearchColumn("installPath", PATH.getName());
        addStringSearchColumn("changeByUser", CHANGEBYUSER.getName());
        addStringSearchColumn("changeByUserID", CHANGEBYUSERID.getName());
        addStringSearchColumn("changeByProcess", CHANGEBYPROCESS.getName());
        addStringSearchColumn("changeByProcessID", CHANGEBYPROCESSID.getName());
        // This is the one numeric filter; a fileSize filter compares against the SIZE column.
        addNumericSearchColumn("fileSize", SIZE.getName());
        // This is the one date filter, on the time the change event happened.
        addDateSearchColumn("changeEventTime", CHANGEEVENTTIME.getName());

    }

    @Override
    public SoftwareChanges listSoftwareChanges(HttpServletRequest request) throws Exception {
        // Listing is a search whose filter only sorts by object ID. It therefore gets the same
        // unreviewed-only and existing-host restrictions as search.
        return searchSoftwareChanges(request, new SearchFilter().withSortByObjectID(Boolean.TRUE));
    }

    @Override
    public SoftwareChanges searchSoftwareChanges(HttpServletRequest request, SearchFilter searchFilter)
            throws Exception {
        // Everything downstream, including the connection, the log context and the security scope,
        // runs under the context stored in this request attribute.
        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);
        final List<AppControlInventoryChange> inventoryChanges = new ArrayList<AppControlInventoryChange>();

        try (final TNConnection connection = context.beginConnection()) {
            // The caller's filter becomes criteria, and the REVIEWED = false clause is always
            // added. Reviewed changes never appear in search results, just as describe hides them.
            final Criteria criteria = getFilteredCriteria(searchFilter, context).and(REVIEWED.eq(false));
            // Only changes on hosts that still exist
            final Where terminatedHostFilter = new Where(HOSTID, Where.IN,
                                                SelectHelper.create("hosts", "HostID", new Criteria()));
            inventoryChanges.addAll(AppControlInventoryChangePeer.doSelect(criteria.and(terminatedHostFilter),
                                                                           connection));
            // This count is taken before filterPostProcess runs on the same list. The
            // ResponseItemCount set at the end reflects the list as it stands after that call.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", inventoryChanges.size());
            filterPostProcess(searchFilter, (List) inventoryChanges);
        }

        final SoftwareChanges responseList = new SoftwareChanges();
        // Conversion runs after the connection has closed; convert only reads fields already
        // loaded on each row.
        for (final AppControlInventoryChange inventoryChange : inventoryChanges) {
            responseList.add(convert(inventoryChange));
        }
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
        return responseList;
    }

    @Override
    public SoftwareChange describeSoftwareChange(HttpServletRequest request, Long softwareChangeID) throws Exception {
        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);
        final AppControlInventoryChange inventoryChange;
        try (final TNConnection connection = context.beginConnection()) {
            // The ID is combined with the user's host scope. An ID on a host the user cannot see
            // returns an empty list, and so gets the same 404 as an ID that does not exist.
            final Where whereScope = ACINVENTORYCHANGEID.eq(softwareChangeID)
                                                        .and(Security.getWhereForMyHosts(HOSTID, context));
            final List<AppControlInventoryChange> changes = AppControlInventoryChangePeer.doSelect(whereScope.criteria(),
                                                                                                  connection);
            if (changes.isEmpty()) {
                throw new NotFoundException();
            }
            inventoryChange = changes.get(0);
            // A change that has already been reviewed is also reported as not found. Through this
            // API, reviewed changes behave as if they no longer exist.
            if(inventoryChange.isReviewed().equals(true)) {
                throw new NotFoundException();
            }
        } catch (ObjectNotFoundSQLException e) {
            // If the select reports a missing object as an SQL exception, the caller still gets a
            // 404.
            throw new NotFoundException();
        }
        return convert(inventoryChange);
    }

    @Override
    public SoftwareChangeReview reviewSoftwareChanges(HttpServletRequest request,
                                                     SoftwareChangeReview softwareChangeReview) throws Exception {
        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        DSMLog.setLogContext(context);
        // A null body gets a plain 400. A null or empty ID array gets a 400 that carries a
        // specific error resource.
        if (softwareChangeReview == null) {
            throw new BadRequestException();
        } else if (softwareChangeReview.getSoftwareChangeIDs() == null
                   || softwareChangeReview.getSoftwareChangeIDs().length == 0) {
            throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.softwareChangesIdCanNotBeBlank"));
        }

        // The response is filled inside the lambda, so it must be an effectively final local. It
        // is returned after the lock is released.
        final SoftwareChangeReview response = new SoftwareChangeReview();
        // The scope keeps only the requested IDs that are unreviewed and on hosts the user may
        // see; other IDs are dropped without an error. For example, if IDs 7, 8 and 99 are sent
        // and 99 is already reviewed, only 7 and 8 are processed.
        Where whereScope = ACINVENTORYCHANGEID.in(softwareChangeReview.getSoftwareChangeIDs())
                                              .and(REVIEWED.eq(false))
                                              .and(Security.getWhereForMyHosts(HOSTID, context));

        // Holding the ruleset update lock serializes this review with other ruleset updates that
        // take the same lock. The label passed with it names the operation.
        AppControlRulesetUtilities.withRulesetUpdateLock(context, "review software changes", () -> {
            try {
                // The commit happens only after every host has been processed. Any exception
                // thrown before the commit call leaves the transaction uncommitted when the
                // try-with-resources closes it.
                try (TNTransaction transaction = context.beginTransaction()) {
                    final List<AppControlInventoryChange> changes = AppControlInventoryChangePeer.doSelect(whereScope,
                                                                                                          transaction);
                    if (changes.isEmpty()) {
                        // If none of the requested IDs survive the scope, the whole review fails
                        // with 404 and no ruleset is touched.
                        throw new NotFoundException();
                    }

                    // The set collapses changes to distinct hosts. For example, changes 7 and 8 on
                    // host 3 and change 9 on host 5 give {3, 5}, so each host's ruleset is handled
                    // once.
                    final Set<Integer> hostIDs = changes.stream().map(obj -> obj.getHostID()).collect(Collectors.toSet());

                    // The response echoes the requested IDs and action as sent, including any that
                    // the scope dropped; the per-host rule results are added after them.
                    response.withSoftwareChangeIDs(softwareChangeReview.getSoftwareChangeIDs());
                    response.withAction(softwareChangeReview.getAction());
                    response.withSoftwareChangeReviewResults(reviewSoftwareChangeOnHosts(hostIDs,
                                                                                         whereScope,
                                                                                         softwareChangeReview.getAction(),
                                                                                         transaction));
                    context.commit(transaction);
                } catch (SQLException e) {
                    // SQL failures are logged here and then rethrown, so the outer handler still
                    // propagates them.
                    log.error("Failed to review software changes:", e);
                    throw e;
                }
            } catch (Throwable thrown) {
                // The lock callback declares no checked exceptions; rethrow them unchanged
                throw sneakyThrow(thrown);
            }
        });

        return response;
    }

    /*
     * Add drift rules on hosts, and then execute action on ruleset.
     */
    private List<SoftwareChangeReviewResult> reviewSoftwareChangeOnHosts(Set<Integer> hostIDs,
                                                                         Where whereScope,
                                                                         SoftwareChangeReviewAction action,
                                                                         TNTransaction transaction) throws Exception {
        // Holds every host that must fetch a changed ruleset. A shared ruleset adds all hosts that
        // use it, and the set keeps a host reached through several rulesets only once.
        final Set<Integer> hostsToUpdate = new HashSet<>();

        // There is one result per host that still has matching changes; hosts skipped below
        // contribute none.
        List<SoftwareChangeReviewResult> results = new ArrayList<>();
        for (Integer hostID : hostIDs) {
            Integer rulesetType = AppControlRulesetUtilities.getRulesetTypeForHost(hostID, transaction);
            // The host's ruleset type decides how far the review scope reaches on that host.
            boolean reviewHash = AppControlRuleset.isHashRulesetType(rulesetType);
            Where whereScopeNew = null;

            if (reviewHash) {
                // With hash rulesets, the scope widens from the requested IDs to every unreviewed
                // change on this host whose SHA-256 matches one of them, compared
                // case-insensitively. For example, if ID 7 has hash H and ID 12 on the same host
                // also has H, reviewing 7 reviews 12 too.
                Criteria hashCriteria = new Criteria().setDistinct()
                                                      .where(whereScope)
                                                      .and(HOSTID.eq(hostID));
                Select hashSelect = SelectHelper.create(SHA256, hashCriteria);

                whereScopeNew = new Where(SHA256, Where.IN_CASE_INSENSITIVE, hashSelect)
                                                                     .and(REVIEWED.eq(false))
                                                                     .and(HOSTID.eq(hostID));
            } else {
                // Otherwise only the requested in-scope IDs on this host are used. They are
                // wrapped as a subquery on the ID column so that the same where serves both the
                // select and setReviewed.
                Criteria hostCriteria = new Criteria().where(whereScope)
                                                      .and(HOSTID.eq(hostID));
                whereScopeNew = new Where(ACINVENTORYCHANGEID, Where.IN,
                                          SelectHelper.create(ACINVENTORYCHANGEID, hostCriteria));
            }

            // Get unique set of hashes per review
            Criteria criteria = whereScopeNew.criteria().addPropertiesToPopulate(REVIEW_PROPERTIES);
            // Only the REVIEW_PROPERTIES columns are requested. If nothing matches on this host,
            // no rule, reviewed flag or result is produced for it.
            List<AppControlInventoryChange> changes = AppControlInventoryChangePeer.doSelect(criteria, transaction);
            if (changes.isEmpty()) {
                continue;
            }

            Set<FileRuleInfo> fileRuleInfos = new HashSet<>();
            Set<HashRuleInfo> hashRuleInfos = new HashSet<>();
            // The ruleset is looked up from the host, not from the change rows. Every change on
            // the host feeds that one ruleset.
            Long rulesetID = AppControlRulesetUtilities.getRulesetIDForHost(hostID, transaction);
            AppControlRuleset ruleset = AppControlRulesetPeer.retrieveByPK(rulesetID, transaction);
            // The version is read before any rule is added here and later passed to
            // retrieveNewlyCreatedRuleIDs, so this read must stay ahead of the add calls.
            Integer rulesetVersion = ruleset.getVersion();
            // The ruleset record decides the rule shape. File rulesets get hash, path, size and
            // name, while the others get only hash and size. This check is separate from the
            // ruleset type that chose the scope above.
            boolean isFileRuleset = ruleset.isFileRuleset();

            for (AppControlInventoryChange change : changes) {
                if(isFileRuleset) {
                    fileRuleInfos.add(new FileRuleInfo(change.getSha256(),
                                                    change.getPath(),
                                                    change.getSize(),
                                                    change.getFileName()));
                } else {
                    hashRuleInfos.add(new HashRuleInfo(change.getSha256(), change.getSize()));
                }
            }

            boolean rulesetChanged = false;
            // A set holding exactly one entry goes through the single-rule call and larger sets go
            // through the batch call. Both return whether the ruleset changed, and the action's
            // string form is passed to both.
            if (isFileRuleset) {
                rulesetChanged = fileRuleInfos.size() == 1
                                ? AppControlRulesUpdate.addFileRule(rulesetID, fileRuleInfos.iterator()
                                                                                            .next(),
                                                                action.toString(), transaction)
                                : AppControlRulesUpdate.addFileRules(rulesetID, fileRuleInfos, action.toString(),
                                                                     transaction);
            } else {
                rulesetChanged = hashRuleInfos.size() == 1
                                ? AppControlRulesUpdate.addRule(rulesetID, hashRuleInfos.iterator().next(),
                                                                action.toString(), transaction)
                                : AppControlRulesUpdate.addRules(rulesetID, hashRuleInfos, action.toString(),
                                                                 transaction);
            }
            // Marking uses the same where as the select, so every loaded change is flagged
            // reviewed, including hash duplicates pulled in by the wider scope.
            AppControlInventoryChangePeer.setReviewed(whereScopeNew, true, transaction);

            if(rulesetChanged) {
                // A shared ruleset changes for every host that uses it, so all of those hosts must
                // update, not just the host under review.
                if (ruleset.isShared()) {
                    hostsToUpdate.addAll(AppControlRulesetPeer.getHostIDsWithRuleset(rulesetID, transaction));
                } else {
                    hostsToUpdate.add(hostID);
                }
            }

            // The rule IDs reported are those retrieveNewlyCreatedRuleIDs returns for the version
            // captured before the add calls.
            List<Long> ruleIDs = AppControlRulePeer.retrieveNewlyCreatedRuleIDs(rulesetID,
                                                                                rulesetVersion,
                                                                                transaction);


            // Each result pairs the host's ruleset ID with its rule IDs as an array.
            SoftwareChangeReviewResult result = new SoftwareChangeReviewResult().withRuleSetID(rulesetID)
                                                                                .withRuleIDs(ruleIDs.stream()
                                                                                                   .toArray(Long[]::new));
            results.add(result);
        }

        // Relays and hosts are only touched when at least one ruleset actually changed.
        if(!hostsToUpdate.isEmpty()) {
            updateRelays(transaction);
            // The host update command is deferred until the transaction's changes are visible. A
            // failure in it is logged and does not affect the review result returned to the
            // caller.
            transaction.performWhenChangesVisible(() -> {
                try {
                    new HostUpdateNowCommand(new ArrayList<>(hostsToUpdate), transaction.getContext()).execute();
                } catch (Exception e) {
                    log.error("Failed to update hosts after ruleset update", e);
                }
            });
        }

        return results;
    }

    /**
     * Marks all relays as requiring an update when rulesets are served from relays.
     */
    private void updateRelays(final TNSession session) throws SQLException {
        // Relays are flagged only when the system setting says rulesets are served from relays;
        // otherwise this does nothing.
        if (Settings.loadSystemSettingAsBoolean(AppControlSettingEditable.serveRulesetsFromRelays, session)) {
            HostPeer.requireUpdateOnAllRelays(session);
        }
    }

    /**
     * Copies the row into the API object under the public names used by the search columns: HostID
     * becomes computerID, HostGroupID becomes computerGroupID, Path becomes installPath and Size
     * becomes fileSize. The event time is passed as the value of getTime().
     */
    private SoftwareChange convert(AppControlInventoryChange inventoryChange) {
        return new SoftwareChange().withChangeByProcess(inventoryChange.getChangeByProcess())
                                   .withChangeByProcessID(inventoryChange.getChangeByProcessID())
                                   .withChangeByUser(inventoryChange.getChangeByUser())
                                   .withChangeByUserID(inventoryChange.getChangeByUserID())
                                   .withChangeEventTime(inventoryChange.getChangeEventTime().getTime())
                                   .withComputerGroupID(inventoryChange.getHostGroupID())
                                   .withComputerID(inventoryChange.getHostID())
                                   .withFileDescription(inventoryChange.getFileDescription())
                                   .withFileName(inventoryChange.getFileName())
                                   .withFileSize(inventoryChange.getSize())
                                   .withFileVersion(inventoryChange.getFileVersion())
                                   .withID(inventoryChange.getACInventoryChangeID())
                                   .withInstallPath(inventoryChange.getPath())
                                   .withMd5(inventoryChange.getMd5())
                                   .withProductName(inventoryChange.getProductName())
                                   .withProductVersion(inventoryChange.getProductVersion())
                                   .withSha1(inventoryChange.getSha1())
                                   .withSha256(inventoryChange.getSha256())
                                   .withVendorName(inventoryChange.getVendorName());
    }

    /**
     * Because of erasure, the cast to T is never checked, so the original Throwable, checked or
     * not, is thrown without wrapping. The method never returns normally; its RuntimeException
     * return type only lets callers write "throw sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
