/*
 * Adds a comment to an object's tagging history for a caller holding the TAG right; executeBody
 * hands the object, comment id and context to TaggingUtilities.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.tagging.TaggingUtilities;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Records a comment in the tagging history of one object, without changing its tags (TAG).
 */
public class AddCommentToTaggableObject extends Command {

    /**
     * Kept only for getType; executeBody does not pass it on.
     */
    private final int type;
    private final ITagableObject object;
    /**
     * Boxed, so a null id reaches TaggingUtilities.addComment without any check here.
     */
    private final Integer commentID;

    public AddCommentToTaggableObject(int type, ITagableObject object, Integer commentID, ILimitedContext context) {
        super(context);
        this.type = type;
        this.object = object;
        this.commentID = commentID;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.TAG)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        TaggingUtilities.addComment(object, commentID, context);
    }

    public int getType() {
        return type;
    }
}
