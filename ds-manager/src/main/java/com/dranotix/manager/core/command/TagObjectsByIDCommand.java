/*
 * Tags objects directly through TaggingUtilities and can also tag objects similar to them. For the
 * similar case, an auto tag rule is built and committed in its own transaction. It may then be run
 * once over a separate connection, and its run is added to the change count. When deleteOnExit is
 * set and future is not, the rule is deleted in a finally block. TaggingSystem.update is called
 * after all tagging has finished.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.tagging.CompiledAutoTaggingRule;
import com.dranotix.manager.core.tagging.SelectionUtilities;
import com.dranotix.manager.core.tagging.TaggingSystem;
import com.dranotix.manager.core.tagging.TaggingUtilities;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.HostFilter;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds and removes tags on objects of one tagging type (TAG), recording the comment in their
 * history. The long form also tags the objects similar to them (same values of the chosen
 * property sets, within the host filter): through an auto tag rule of criteria type "similar",
 * run now over the objects already logged (now or async) and/or kept to tag future objects
 * (future; saving a rule also needs AUTO_TAG_RULE_UPDATE). The rule is deleted afterwards when
 * deleteOnExit and it does not run on future objects.
 */
public class TagObjectsByIDCommand extends Command {

    private final String name;
    private final int type;
    private final List<ITagableObject> objects;
    private final Set<String> tagsToAdd;
    private final Set<String> tagsToRemove;
    private final Integer commentID;
    private final boolean similar;
    private final boolean runOnPast;
    private final boolean deleteOnExit;
    private final boolean future;
    private final HostFilter hostFilter;
    private final Set<SelectionUtilities.PropertySet> propertySets;
    private final Progress progress;
    /**
     * Objects changed by the direct tagging plus any changed by the rule run.
     */
    private int changed;

    public TagObjectsByIDCommand(int type, Collection<? extends ITagableObject> objects, Set<String> tagsToAdd, Set<String> tagsToRemove,
            Integer commentID, ILimitedContext context) {
        // Short form: similar is false, so runOnPast, future and the other rule settings have no
        // effect.
        this(null, type, objects, tagsToAdd, tagsToRemove, commentID, false, true, false, null, null, null, null, false, context);
    }

    public TagObjectsByIDCommand(String name, int type, Collection<? extends ITagableObject> objects, Set<String> tagsToAdd,
            Set<String> tagsToRemove, Integer commentID, boolean now, boolean async, boolean deleteOnExit, boolean future, HostFilter hostFilter,
            Set<SelectionUtilities.PropertySet> propertySets, Progress progress, ResourceManager rm, ILimitedContext context) {
        // Now and async both become runOnPast, so this command keeps no difference between them.
        this(name, type, objects, tagsToAdd, tagsToRemove, commentID, now || async, deleteOnExit, future, hostFilter, propertySets, progress,
                rm, true, context);
    }

    private TagObjectsByIDCommand(String name, int type, Collection<? extends ITagableObject> objects, Set<String> tagsToAdd,
            Set<String> tagsToRemove, Integer commentID, boolean runOnPast, boolean deleteOnExit, boolean future, HostFilter hostFilter,
            Set<SelectionUtilities.PropertySet> propertySets, Progress progress, ResourceManager rm, boolean similar, ILimitedContext context) {
        super(context);
        this.name = name;
        this.type = type;
        // The copies keep later changes to the caller's collections from reaching the run, and
        // null becomes empty.
        this.objects = objects == null ? Collections.<ITagableObject>emptyList() : new ArrayList<ITagableObject>(objects);
        // LinkedHashSet keeps the caller's order, so tag IDs are resolved in that order.
        this.tagsToAdd = tagsToAdd == null ? Collections.<String>emptySet() : new LinkedHashSet<>(tagsToAdd);
        this.tagsToRemove = tagsToRemove == null ? Collections.<String>emptySet() : new LinkedHashSet<>(tagsToRemove);
        this.commentID = commentID;
        this.similar = similar;
        this.runOnPast = runOnPast;
        this.deleteOnExit = deleteOnExit;
        this.future = future;
        this.hostFilter = hostFilter;
        // Not copied, unlike the other collections.
        this.propertySets = propertySets == null ? Collections.<SelectionUtilities.PropertySet>emptySet() : propertySets;
        this.progress = progress;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.TAG)) {
            throw new AuthorizationException();
        }
        // A rule that outlives the run needs AUTO_TAG_RULE_UPDATE. For example, deleteOnExit true
        // with future false needs only TAG, while future true needs both.
        if (similar && (future || !deleteOnExit) && !can(Rights.Right.AUTO_TAG_RULE_UPDATE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        // Direct tagging always runs first, also in the similar case.
        changed = TaggingUtilities.tagObjects(objects, tagsToAdd, tagsToRemove, commentID, context);
        // Similar tagging needs at least one object, at least one property set, and something to
        // do now or later.
        if (similar && !objects.isEmpty() && !propertySets.isEmpty() && (runOnPast || future)) {
            tagSimilar();
        }
        TaggingSystem.update(context);
    }

    private void tagSimilar() throws Exception {
        AutoTagRule rule = new AutoTagRule();
        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            List<Integer> addIDs = new ArrayList<>();
            for (String tag : tagsToAdd) {
                // Add tags are looked up or created.
                addIDs.add(TaggingUtilities.getOrCreateTagIDFor(tag, true, transaction));
            }
            List<Integer> removeIDs = new ArrayList<>();
            for (String tag : tagsToRemove) {
                // Remove tags must already be active; unknown names are skipped without error.
                Integer id = TaggingUtilities.getActiveTagID(tag, transaction);
                if (id != null) {
                    removeIDs.add(id);
                }
            }
            // A blank or null name gets a generated name from the current time.
            rule.setName(name == null || name.trim().isEmpty() ? "similar-" + System.currentTimeMillis() : name.trim());
            rule.setCriteriaType(CompiledAutoTaggingRule.CRITERIA_TYPE_SIMILAR);
            rule.setTypeMask(type);
            rule.setCriteriaXML(CompiledAutoTaggingRule.buildSimilarCriteriaXML(objects, propertySets));
            rule.setAddTagSetID(TaggingUtilities.getTagSetIDForTagIDs(addIDs, transaction));
            rule.setRemoveTagSetID(TaggingUtilities.getTagSetIDForTagIDs(removeIDs, transaction));
            rule.setCommentID(commentID);
            rule.setRunOnFuture(future);
            // Matches the finally block below: a future rule is never marked for deletion.
            rule.setDeleteOnComplete(deleteOnExit && !future);
            // The rule runs as the user only when the context has a user with a positive ID.
            if (context.getUserInfo() != null && context.getUserInfo().getID() != null && context.getUserInfo().getID().intValue() > 0) {
                rule.setRunAsAdministratorID(context.getUserInfo().getID());
            }
            if (hostFilter != null) {
                rule.setForHostType(hostFilter.getType());
                rule.setForSmartFolderID(hostFilter.getSmartFolderID());
                rule.setForHostGroupID(hostFilter.getHostGroupID());
                rule.setForSecurityProfileID(hostFilter.getSecurityProfileID());
                rule.setForHostID(hostFilter.getHostID());
            }
            // The rule is validated against the same host filter it was given.
            rule.validate(hostFilter, transaction);
            rule.save(transaction);
            rule.auditCreated(transaction);
            // The rule is committed before it runs, so the run and the delete see it from their
            // own connection and transaction.
            context.commit(transaction);
        } finally {
            context.rollback(transaction);
        }

        try {
            if (runOnPast) {
                if (progress != null) {
                    progress.setPercent(-1.0F);
                }
                try (TNConnection connection = context.beginConnection()) {
                    // The run continues while progress is unset or not complete, and its count is
                    // added to the direct tagging count.
                    changed += TaggingSystem.runRule(TaggingSystem.compile(rule, connection), type,
                            () -> progress == null || !progress.isComplete(), connection);
                }
            }
        } finally {
            // In finally, so a rule made only for this run is removed even when the run throws.
            if (deleteOnExit && !future) {
                TNTransaction delete = null;
                try {
                    delete = context.beginTransaction();
                    rule.delete(delete);
                    context.commit(delete);
                } finally {
                    context.rollback(delete);
                }
            }
        }
    }

    /** How many objects the last run changed. */
    public int getChanged() {
        return changed;
    }
}
