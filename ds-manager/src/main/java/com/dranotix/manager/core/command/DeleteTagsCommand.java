/*
 * Deletes a set of tags by name inside a transaction, once the context holds TAG_DELETE. The
 * constructor copies the names into an insertion-ordered set and turns null into an empty set.
 * transactionBody passes the names to TaggingUtilities.deleteTags and keeps the returned tag IDs
 * for getDeletedTagIDs. The postTransactionBody hook then calls TaggingSystem.update.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.manager.core.tagging.TaggingSystem;
import com.dranotix.manager.core.tagging.TaggingUtilities;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Deletes tags (TAG_DELETE): they become inactive, so no object shows them any more, and the
 * tagging system reloads.
 */
public class DeleteTagsCommand extends TransactionalCommand {

    private final Set<String> tags;
    private final Progress progress;
    /**
     * This set stays empty until a run completes, so a caller reading it earlier gets an empty
     * set, never null.
     */
    private Set<Integer> deletedTagIDs = Collections.emptySet();

    public DeleteTagsCommand(Set<String> tags, Progress progress, ResourceManager rm, ILimitedContext context) {
        super(context);
        this.tags = tags == null ? Collections.<String>emptySet() : new LinkedHashSet<>(tags);
        this.progress = progress;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.TAG_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        if (progress != null) {
            // A negative percent is set before the delete starts, instead of a count of tags done.
            // When progress is null, nothing is reported.
            progress.setPercent(-1.0F);
        }
        deletedTagIDs = TaggingUtilities.deleteTags(tags, transaction);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        TaggingSystem.update(context);
    }

    /** The IDs of the tags the last run deleted. */
    public Set<Integer> getDeletedTagIDs() {
        return Collections.unmodifiableSet(deletedTagIDs);
    }
}
