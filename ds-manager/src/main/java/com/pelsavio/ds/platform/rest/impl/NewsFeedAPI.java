/*
 * Serves the signed-in administrator's news feed over REST, reading the entries NewsFeedUpdateJob
 * holds and filtering them through two per-administrator settings. deleteEntry writes IDs into the
 * deleted-entries setting, and deletedEntries parses that setting back into a set on every call.
 * listEntries raises the last-listed setting to the highest ID it returned. describeNewsFeed
 * counts the undeleted entries above that mark as new, so listing lowers the count it reports.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.manager.core.scheduler.jobschedulers.jobs.NewsFeedUpdateJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.NewsFeedUpdateJob.NewsFeedEntry;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.api.INewsFeedAPI;
import com.pelsavio.ds.platform.rest.object.newsfeed.DescribeNewsFeedResponse;
import com.pelsavio.ds.platform.rest.object.newsfeed.ListNewsEntriesResponse;
import com.pelsavio.ds.platform.rest.object.newsfeed.NewsEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

/**
 * The news feed of the signed-in administrator: the entries the news feed job read last
 * (NewsFeedUpdateJob), less those the administrator deleted. An entry is new until a listing has
 * shown it to the administrator. Both are kept as the administrator's own settings: the IDs of the
 * deleted entries and the highest ID listed.
 */
public class NewsFeedAPI extends AuthorizedAPI implements INewsFeedAPI {

    /**
     * Stored as comma-separated IDs in the order they were deleted, e.g. "3,7,9". It is read by
     * deletedEntries and written only by deleteEntry.
     */
    static final AdminSettingKey DELETED_ENTRIES = new AdminSettingKey(CoreNamespace.CNS, "newsFeed.deletedEntries");
    /**
     * This value is only ever raised. When it is absent it reads as Long.MIN_VALUE, so before any
     * listing every undeleted entry counts as new.
     */
    static final AdminSettingKey LAST_LISTED_ENTRY = new AdminSettingKey(CoreNamespace.CNS, "newsFeed.lastListedEntry");

    @Override
    public DescribeNewsFeedResponse describeNewsFeed(String sessionId, Boolean background) throws Exception {
        UserContext context = authenticate(sessionId, background);
        Set<Long> deleted = deletedEntries(context);
        long lastListed = Security.getAdministratorSettingAsLong(context, LAST_LISTED_ENTRY, Long.MIN_VALUE);
        boolean critical = false;
        int newEntries = 0;
        for (NewsFeedEntry entry : NewsFeedUpdateJob.getEntries()) {
            // Deleted entries count toward neither the critical flag nor the new count. For
            // example, a last-listed value of 5 with undeleted IDs 4, 6 and 8 gives two new
            // entries.
            if (!deleted.contains(entry.getId())) {
                critical |= entry.isCritical();
                if (entry.getId() > lastListed) {
                    newEntries++;
                }
            }
        }
        return new DescribeNewsFeedResponse().withHasCriticalEntry(critical)
                .withHasCommunicationError(NewsFeedUpdateJob.hasCommunicationError()).withtNewEntries(newEntries);
    }

    /**
     * The entries by ID (descending for the "lt" and "le" windows, so that the limit keeps those
     * nearest the boundary, then put back in ascending order); all includes the deleted ones.
     */
    @Override
    public ListNewsEntriesResponse listEntries(String sessionId, boolean all, Long entryId, String entryIdOp, Integer maxItems) throws Exception {
        UserContext context = authenticate(sessionId);
        int limit = getMaxDatabaseRows(context, maxItems);
        Set<Long> deleted = deletedEntries(context);
        Comparator<NewsFeedEntry> byID = Comparator.comparingLong(NewsFeedEntry::getId);
        // The filter runs before the limit, so deleted and out-of-window entries do not use up
        // rows of the limit.
        List<NewsEntry> entries = NewsFeedUpdateJob.getEntries().stream()
                .filter(entry -> (all || !deleted.contains(entry.getId())) && isInWindow(entry.getId(), entryId, entryIdOp))
                .sorted(isDescending(entryIdOp) ? byID.reversed() : byID).limit(limit)
                .map(entry -> new NewsEntry().withID(entry.getId()).withTitle(entry.getTitle()).withLink(entry.getLink())
                        .withDate(convert(entry.getDate())).withCritical(entry.isCritical()))
                .collect(Collectors.toCollection(ArrayList::new));
        // The limit has already cut the page, so this step changes only the order of the entries,
        // not which ones are kept.
        fixPagingResultOrder(entryIdOp, entries);

        long lastListed = Security.getAdministratorSettingAsLong(context, LAST_LISTED_ENTRY, Long.MIN_VALUE);
        // An empty page gives Long.MIN_VALUE, which never exceeds the stored value, so nothing is
        // written. A listing with all set also lets deleted entries raise the mark.
        long highest = entries.stream().mapToLong(NewsEntry::getID).max().orElse(Long.MIN_VALUE);
        if (highest > lastListed) {
            Security.setAdministratorSetting(context, LAST_LISTED_ENTRY, highest);
        }
        return new ListNewsEntriesResponse().withNewsEntries(entries).withHasCommunicationError(NewsFeedUpdateJob.hasCommunicationError());
    }

    @Override
    public void deleteEntry(String sessionId, long entryId) throws Exception {
        UserContext context = authenticate(sessionId);
        // Only IDs among the job's current entries can be deleted. Unknown IDs give 404 and are
        // never stored.
        if (NewsFeedUpdateJob.getEntries().stream().noneMatch(entry -> entry.getId() == entryId)) {
            throw new NotFoundException();
        }
        Set<Long> deleted = deletedEntries(context);
        // add returns false for an ID that is already deleted, so a repeated delete skips the
        // write. The set keeps insertion order, so the new ID is appended, e.g. "3,7" becomes
        // "3,7,9".
        if (deleted.add(entryId)) {
            Security.setAdministratorSetting(context, DELETED_ENTRIES, deleted.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
    }

    private static Set<Long> deletedEntries(UserContext context) {
        Set<Long> deleted = new LinkedHashSet<>();
        // Blank pieces are skipped, so an empty setting or stray commas add nothing. A piece that
        // is not a number makes Long.valueOf throw NumberFormatException.
        for (String id : Security.getAdministratorSettingAsString(context, DELETED_ENTRIES).split(",")) {
            if (!id.trim().isEmpty()) {
                deleted.add(Long.valueOf(id.trim()));
            }
        }
        return deleted;
    }
}
