package com.dranotix.manager.core.tagging;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.DBSession;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the tag wizard needs besides tagging itself.
 */
public final class WizardUtilities {

    /**
     * The most conditions (objects times properties) one "similar objects" query may have.
     */
    public static final int MAX_QUERY_CRITERIA = 2000;

    /**
     * How many example objects go into one counting query.
     */
    static final int EXAMPLES_PER_QUERY = 100;

    private WizardUtilities() {
    }

    /**
     * A tag and how many of the selected objects carry it.
     */
    public static class TagWithStats implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Integer tagID;
        private final String tag;
        private int count;

        public TagWithStats(Integer tagID, String tag, int count) {
            this.tagID = tagID;
            this.tag = tag;
            this.count = count;
        }

        public Integer getTagID() {
            return tagID;
        }

        public String getTag() {
            return tag;
        }

        public int getCount() {
            return count;
        }

        void increment() {
            count++;
        }

        @Override
        public String toString() {
            return tag + " (" + count + ")";
        }
    }

    /**
     * More similar objects exist than the most that are counted.
     */
    public static class SimilarCountMaxException extends Exception {
        private static final long serialVersionUID = 1L;

        public SimilarCountMaxException(int max) {
            super("At least " + max + " similar objects");
        }
    }

    /**
     * The count was cancelled.
     */
    public static class SimilarCountCancelledException extends Exception {
        private static final long serialVersionUID = 1L;

        public SimilarCountCancelledException() {
            super("Cancelled");
        }
    }

    /**
     * @throws ValidationException when the "similar objects" query would have more conditions than
     *                             {@link #MAX_QUERY_CRITERIA}
     */
    public static void validateCriteriaWithinQueryLimit(int objectCount, int propertyCount, ILimitedContext context) throws ValidationException {
        if ((long) objectCount * (long) propertyCount > MAX_QUERY_CRITERIA) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "tagwizard.errorTooManyCriteria", Integer.valueOf(MAX_QUERY_CRITERIA),
                    Integer.valueOf(objectCount), Integer.valueOf(propertyCount)));
        }
    }

    /**
     * The tags the objects carry, each with how many of them carry it, ordered by name.
     */
    public static List<TagWithStats> getTagsAppliedToEvents(List<? extends ITagableObject> objects, ILimitedContext context) {
        Map<Integer, TagWithStats> tags = new LinkedHashMap<Integer, TagWithStats>();
        if (objects == null || objects.isEmpty()) {
            return new ArrayList<TagWithStats>();
        }
        try (TNConnection connection = context.beginConnection()) {
            for (ITagableObject object : objects) {
                for (Map.Entry<Integer, String> tag : TaggingUtilities.getActiveTagsForTagSetID(object.getTagSetID(), connection).entrySet()) {
                    TagWithStats stats = tags.get(tag.getKey());
                    if (stats == null) {
                        tags.put(tag.getKey(), new TagWithStats(tag.getKey(), tag.getValue(), 1));
                    } else {
                        stats.increment();
                    }
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Unable to read the tags of the objects", ex);
        }
        List<TagWithStats> sorted = new ArrayList<TagWithStats>(tags.values());
        sorted.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getTag(), b.getTag()));
        return sorted;
    }

    /**
     * How many objects of a type are similar to the examples: share the values of the properties
     * of the sets with one of them (and, for objects of computers, belong to the computers of the
     * host filter).
     *
     * @param check - stops the count when it can no longer continue
     * @throws SimilarCountMaxException       when there are max or more
     * @throws SimilarCountCancelledException when check said to stop
     */
    public static int getSimilarCount(int type, List<? extends ITagableObject> examples, Set<SelectionUtilities.PropertySet> propertySets,
            HostFilter hostFilter, ILimitedContext context, ICheckShutdown check, int max) throws Exception {
        if (examples == null || examples.isEmpty() || propertySets == null || propertySets.isEmpty()) {
            return 0;
        }
        validateCriteriaWithinQueryLimit(examples.size(), SelectionUtilities.getProperties(propertySets).size(), context);
        SelectionUtilities.SelectionHelper helper = SelectionUtilities.getSelectionHelper(type);
        Where similar = SelectionUtilities.getSimilarWhere(examples, propertySets);
        if (similar == null) {
            return 0;
        }
        if (check != null && !check.canContinue()) {
            throw new SimilarCountCancelledException();
        }
        int count;
        if (helper.isT0()) {
            try (T0Connection connection = context.beginT0Connection()) {
                count = count(helper, similar, null, connection, null);
            }
        } else {
            try (TNConnection connection = context.beginConnection()) {
                count = count(helper, similar, hostFilter, connection, connection);
            }
        }
        if (check != null && !check.canContinue()) {
            throw new SimilarCountCancelledException();
        }
        if (count >= max) {
            throw new SimilarCountMaxException(max);
        }
        return count;
    }

    private static int count(SelectionUtilities.SelectionHelper helper, Where similar, HostFilter hostFilter, DBSession session,
            TNConnection tnConnection) throws SQLException {
        Criteria criteria = new Criteria(similar);
        if (hostFilter != null && tnConnection != null && TaggingStatics.isTypeTiedToHost(helper.getType())) {
            hostFilter.appendToCriteria(criteria, helper.getTableName(), "HostID", tnConnection);
        }
        return helper.doCount(criteria, session);
    }

    /**
     * Waits until the post processor went through the events logged for a computer so far (so
     * their auto tags are applied), or until the time is up.
     */
    public static void waitUntilPostProcesserTagsForHost(Integer hostID, long maxWaitMillis, ILimitedContext context) throws SQLException {
        PostProcessorThread.waitUntilProcessedForHost(hostID, maxWaitMillis, context);
    }
}
