/*
 * Runs a multi-page web wizard that adds or removes tags on selected objects, attaches a comment
 * to them, or deletes tags outright. loadData reads the request, taking form values on a postback
 * and defaults plus saved preferences otherwise, then loads the target objects from the wizard
 * cache or the database. getFlow picks a page sequence from the start page, the "similar" checkbox
 * and whether any object has a host. next checks the page being left and, on leaving Comments or
 * Summary, runs the work: simple tagging and commenting run inline, while similar tagging and tag
 * deletion run on a daemon thread that reports through a Progress and caches its exception for the
 * Complete page. activate fills page data such as host filter lists, recent comments, summary text
 * and the completion message, and the getters feed the JSP.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.CommaSeparatedStringBuilder;
import com.dranotix.commoncore.util.CommaSpaceSeparatedStringBuilder;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AddCommentToTaggableObject;
import com.dranotix.manager.core.command.DeleteTagsCommand;
import com.dranotix.manager.core.command.TagObjectsByIDCommand;
import com.dranotix.manager.core.db.AutoTagRulePeer;
import com.dranotix.manager.core.db.Comment;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.tagging.CommentingUtilities;
import com.dranotix.manager.core.tagging.SelectionUtilities;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.tagging.TagSecurityUtilities;
import com.dranotix.manager.core.tagging.TaggingUtilities;
import com.dranotix.manager.core.tagging.WizardUtilities;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostFilterLists;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.FlowWizardModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.DBSession;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wizard state is split in two. Form fields are rebuilt from request parameters on every loadData
 * call, so each page must post them again. The object list, the removable tags and the background
 * thread's exception live in the wizard cache and so survive from page to page.
 */
public class TagWizardBean extends FlowWizardModelBean
{
    protected final static Log log = LogFactory.getLog(TagWizardBean.class);

    //size
    public static final int DIALOG_DEFAULT_WIDTH = 750;
    /**
     * Fixed dialog size constants; getWidth at the bottom computes a localized width through
     * CommonBean.Width instead.
     */
    public static final int DIALOG_DEFAULT_HEIGHT = 485;

    //page names
    public static final String PAGE_ADDTAGS = "AddTags";
    /**
     * The page names are used three ways: as entries in each Flow's page array, as start-page keys
     * in getFlow, and as from-page keys in next and activate. Renaming one means changing every
     * flow that lists it.
     */
    public static final String PAGE_REMOVETAGS = "RemoveTags";
    public static final String PAGE_DELETETAGS = "DeleteTags";
    public static final String PAGE_HOSTFILTER = "HostFilter";
    public static final String PAGE_SIMILAR = "Similar";
    public static final String PAGE_FUTUREPAST = "FuturePast";
    public static final String PAGE_COMMENTS = "Comments";
    public static final String PAGE_SUMMARY = "Summary";
    public static final String PAGE_PROGRESS = "Progress";
    public static final String PAGE_COMPLETE = "Complete";

    //cache keys
    public static final String KEY_OBJECTS = "objects";
    /**
     * KEY_OBJECTS and KEY_AVAILABLETAGSTOREMOVE hold lists that are computed once and then reused.
     * KEY_PROGRESSEXCEPTION carries the background thread's outcome to populateComplete: the
     * exception on failure, null on success.
     */
    public static final String KEY_AVAILABLETAGSTOREMOVE = "availableTagsToRemove";
    public static final String KEY_PROGRESSEXCEPTION = "progressException";

    //flows
    public static Flow FLOW_COMMENT = new Flow(new String[] {PAGE_COMMENTS, "Close"}, new int[] { 0 }, null, null);

    public static Flow FLOW_ADD_A = new Flow(new String[] {PAGE_ADDTAGS, PAGE_COMMENTS, "Close"}, new int[] { 1 }, null, null);
    /**
     * B and C differ only in the HostFilter page. In B, positions 5, 6 and 7 are Summary, Progress
     * and Complete. C drops HostFilter, so the same pages sit at 4, 5 and 6.
     */
    public static Flow FLOW_ADD_B = new Flow(new String[] {PAGE_ADDTAGS, PAGE_HOSTFILTER, PAGE_SIMILAR, PAGE_FUTUREPAST, PAGE_COMMENTS, PAGE_SUMMARY, PAGE_PROGRESS, PAGE_COMPLETE, "Close"}, new int[] { 5 }, new int[] { 6 }, new int[] { 7 });
    public static Flow FLOW_ADD_C = new Flow(new String[] {PAGE_ADDTAGS, PAGE_SIMILAR, PAGE_FUTUREPAST, PAGE_COMMENTS, PAGE_SUMMARY, PAGE_PROGRESS, PAGE_COMPLETE, "Close"}, new int[] { 4 }, new int[] { 5 }, new int[] { 6 });

    public static Flow FLOW_REMOVE_A = new Flow(new String[] {PAGE_REMOVETAGS, PAGE_COMMENTS, "Close"}, new int[] { 1 }, null, null);
    public static Flow FLOW_REMOVE_B = new Flow(new String[] {PAGE_REMOVETAGS, PAGE_HOSTFILTER, PAGE_SIMILAR, PAGE_FUTUREPAST, PAGE_COMMENTS, PAGE_SUMMARY, PAGE_PROGRESS, PAGE_COMPLETE, "Close"}, new int[] { 5 }, new int[] { 6 }, new int[] { 7 });
    public static Flow FLOW_REMOVE_C = new Flow(new String[] {PAGE_REMOVETAGS, PAGE_SIMILAR, PAGE_FUTUREPAST, PAGE_COMMENTS, PAGE_SUMMARY, PAGE_PROGRESS, PAGE_COMPLETE, "Close"}, new int[] { 4 }, new int[] { 5 }, new int[] { 6 });

    /**
     * Deletion skips comments and similar-object steps. Positions 1, 2 and 3 are Summary, Progress
     * and Complete.
     */
    public static Flow FLOW_DELETETAG = new Flow(new String[] {PAGE_DELETETAGS, PAGE_SUMMARY, PAGE_PROGRESS, PAGE_COMPLETE, "Close"}, new int[] { 1 }, new int[] { 2 }, new int[] { 3 });

    /**
     * A value of -1 means no type was given. getSelectedPropertySets, getObjectString and
     * getPropertySets check for type < 0 and return empty results instead of looking up property
     * sets.
     */
    private int type = -1;
    private String objectIDs = "";
    private String tagsToAdd = "";
    private String tagsToDelete = "";
    /**
     * Always rebuilt by loadRequiredValues: from postback fields, or as type 0 with no IDs on
     * first load.
     */
    private HostFilter hostFilter = null;
    private String comment = "";
    private boolean tagSimilarAdd = false;
    private boolean tagSimilarRemove = false;
    /**
     * true only until the first postback. loadRequiredValues then replaces it with the posted
     * checkbox value, which is false when the box is unchecked.
     */
    private boolean runOnPast = true;
    private boolean runOnPastAsync = false;
    private boolean runOnFuture = false;
    private boolean saveAutoTagRule = false;
    private String optionalName = "";
    private String ruleName = "";
    private boolean pauseFlow = false;
    /**
     * Stays null until loadOrCreateObjects runs. Its early return on missing rights also leaves
     * this null, which is why canContinue tests for null before isEmpty.
     */
    private List<WizardUtilities.TagWithStats> availableTagsToRemove = null;
    private List<ITagableObject> objects = null;
    private Set<Number> objectIDSet = null;
    /**
     * Never reset to false within a request. Once loadOrCreateObjects or canContinue sets it,
     * canContinue returns false for the rest of that request.
     */
    private boolean disabled = false;
    /**
     * true when at least one loaded object has a host ID. getFlow uses it to choose the flows that
     * include the HostFilter page.
     */
    private boolean oneOrMoreObjectsBelongToHosts = false;
    /**
     * Property-set keys saved by savePropertySetSelection. Stays null when nothing was saved,
     * which makes getPropertySetChecked fall back to each set's default.
     */
    Set<String> preferredPropertySetKeys = null;
    HostFilterLists hostFilterLists = null;
    private List<RecentComment> recentComments = new ArrayList<RecentComment>();
    private String summary = "";
    private boolean success = true;
    private String successMessage = "";
    private String errorMessage = "";
    /**
     * Set from a system setting on every loadData; isSimilarPreviewEnabled exposes it to the page.
     */
    private boolean similarPreview = true;


    /**
     * Always true here; rights problems are handled instead by loadOrCreateObjects and
     * canContinue, which set disabled.
     */
    @Override
    public boolean canBegin() throws ModelException
    {
        return true;
    }

    @Override
    public void loadData() throws ModelException, AuthenticationException
    {
        // This call must run first, because loadOrCreateObjects needs the type and objectIDSet
        // that it parses.
        loadRequiredValues();             //get from postback or cache or parameters
        loadOrCreateObjects();            //based on much of the post or cached data

        // Read on every load, so a change to the hidden system setting shows on the next request.
        similarPreview = Settings.loadSystemSettingAsBoolean(SystemSettingHidden.tagWizardCountSimilar, context);
    }

    /** @see FlowWizardModelBean#getFlow()
     */
    @Override
    public Flow getFlow()
    {
        //comment
        if (isStartPage(PAGE_COMMENTS)) return FLOW_COMMENT;

        //deleteTag
        if (isStartPage(PAGE_DELETETAGS)) return FLOW_DELETETAG;

        //add
        if (isStartPage(PAGE_ADDTAGS))
        {
            // Example: adding with the similar box unchecked always gives FLOW_ADD_A (AddTags,
            // then Comments). With the box checked, B is chosen only if some object has a host,
            // because only then does a HostFilter page make sense.
            if (oneOrMoreObjectsBelongToHosts) return (tagSimilarAdd) ? FLOW_ADD_B : FLOW_ADD_A;
            else return (tagSimilarAdd) ? FLOW_ADD_C : FLOW_ADD_A;
        }

        //remove
        if (isStartPage(PAGE_REMOVETAGS))
        {
            // Mirrors the add branch, using tagSimilarRemove and the REMOVE flows.
            if (oneOrMoreObjectsBelongToHosts) return (tagSimilarRemove) ? FLOW_REMOVE_B : FLOW_REMOVE_A;
            else return (tagSimilarRemove) ? FLOW_REMOVE_C : FLOW_REMOVE_A;
        }

        //any other page don't have a flow for it
        return null;
    }

    /** @see FlowWizardModelBean#canContinue()
     */
    @Override
    public boolean canContinue()
    {
        //if on the removeTags page and none are available then skip it
        if (isStartPage(PAGE_REMOVETAGS) && availableTagsToRemove != null && availableTagsToRemove.isEmpty())
        {
            // No message is set here, so the page is simply disabled when the selected objects
            // carry no tags to remove. An empty list comes from getTagsAppliedToEvents during
            // loadOrCreateObjects.
            disabled = true;
            return false;
        }

        //if on the deleteTag page and user lacks rights then skip it
        if (isStartPage(PAGE_DELETETAGS) && !can(Rights.Right.TAG_DELETE))
        {
            // Shows the error but does not return. The shared disabled check below returns false,
            // and it also catches a disabled flag set earlier by loadOrCreateObjects.
            setMessage(ScreenBean.SEVERITY_ERROR, PlatformResources.TAGWIZARD_ERROR_NO_RIGHT_TO_DELETE_TAGS.getString(locale));
            disabled = true;
        }

        // Covers both this method's own checks and a rights failure recorded while the objects
        // were loading.
        if (disabled) return false;
        return true;
    }

    /** @see FlowWizardModelBean#next(String, String)
     */
    @Override
    public void next(String fromPage, String toPage) throws ValidationException
    {
        // Validation runs first, keyed on the page being left, and any ValidationException stops
        // next() before the dispatch below. Bad input therefore never reaches a tagging command.
        if (PAGE_ADDTAGS.equals(fromPage))
        {
            // Only checks the syntax of the delimited string; the tags themselves may be new.
            TaggingUtilities.validateDelimitedTagString(tagsToAdd);
        }
        else if (PAGE_DELETETAGS.equals(fromPage))
        {
            TaggingUtilities.validateDelimitedTagString(tagsToDelete);
            // Unlike adding, deletion needs every named tag to exist and be active already. One
            // unknown tag rejects the whole list.
            for(String tag : getTagsToDeleteSet())
            {
                if(!TaggingUtilities.tagActiveAndExists(tag, context))
                    throw new ValidationException(PlatformResources.TAGWIZARD_ERROR_TAG_DOES_NOT_EXIST_FOR_DELETE);
            }
            // One connection is opened for the whole loop and closed in finally, whichever tag
            // check throws.
            TNConnection con = null;
            try
            {
                con = context.beginConnection();
                for(String tag : TaggingUtilities.getTagStringSetFromDelimitedString(tagsToDelete))
                {
                    // For each tag, two criteria are built against the autotagrules table, one for
                    // the AddTagSetID column and one for RemoveTagSetID. A nonzero count on either
                    // means an auto tag rule still refers to the tag, and the delete is refused.
                    TagFilter tagFilter = new TagFilter(2, tag, context);                    
                    Criteria addCriteria = new Criteria(); 
                    tagFilter.appendToCriteria(addCriteria, "autotagrules", "AddTagSetID", con);
                    if(AutoTagRulePeer.doCount(addCriteria, con) > 0)
                        throw new ValidationException(PlatformResources.TAGWIZARD_ERROR_TAG_CAN_NOT_DELETE_IN_USE);
                    Criteria removeCriteria = new Criteria(); 
                    tagFilter.appendToCriteria(removeCriteria, "autotagrules", "RemoveTagSetID", con);
                    if(AutoTagRulePeer.doCount(removeCriteria, con) > 0)
                        throw new ValidationException(PlatformResources.TAGWIZARD_ERROR_TAG_CAN_NOT_DELETE_IN_USE);
                }
            }
            catch (SQLException ex)
            {
                // A database failure is logged with the tag list and shown to the user only as the
                // generic fallback error.
                log.error("Unable to count auto tag rules using the selected tags for delete. Tags: " + tagsToDelete, ex);
                throw new ValidationException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM);
            }
            finally
            {
                context.close(con);
            }

        }
        else if (PAGE_REMOVETAGS.equals(fromPage))
        {
            // getTagsToRemoveSet never returns null, so an empty set here means no checkbox was
            // ticked.
            Set<String> set = getTagsToRemoveSet();
            if (set == null || set.isEmpty()) throw new ValidationException(PlatformResources.TAGWIZARD_ERROR_NO_TAGS_SELECTED_FOR_REMOVE);
        }
        else if (PAGE_HOSTFILTER.equals(fromPage))
        {
            // A host filter of type 3 needs a chosen host; the other types are accepted without
            // extra checks.
            if (hostFilter.getType() == 3 && hostFilter.getHostID() == null) throw new ValidationException(PlatformResources.ERROR_INVALID_HOST_FILTER_HOST);
        }
        else if (PAGE_SIMILAR.equals(fromPage))
        {
            Set<SelectionUtilities.PropertySet> propertySets = getSelectedPropertySets();
            Set<String> properties = new HashSet<String>();
            // Takes the union of properties across all checked sets. Example: sets with properties
            // {a,b} and {b,c} give 3 distinct properties, and an empty union is rejected.
            for (SelectionUtilities.PropertySet ps : propertySets) properties.addAll(Arrays.asList(ps.getProperties()));
            // The object count and the property count are passed to the query-limit check.
            // Example: 40 objects and 3 properties are checked against the configured maximum.
            if (properties.isEmpty()) throw new ValidationException(PlatformResources.TAGWIZARD_ERROR_NO_SIMILAR_PROPERIES_SELECTED);

            //validate that the number of matching incoming events * the number of events is less than the max query size
            WizardUtilities.validateCriteriaWithinQueryLimit(objects.size(), properties.size(), context);
        }
        else if (PAGE_FUTUREPAST.equals(fromPage))
        {
            // At least one of past or future must be chosen. runOnFuture also forces
            // saveAutoTagRule in loadRequiredValues.
            if (!runOnPast && !runOnFuture) throw new ValidationException(PlatformResources.TAGWIZARD_ERROR_MUST_CHOOSE_PAST_OR_FUTURE);
            // An empty name is allowed; doStartSimilarProgress then falls back to the wizard GUID
            // when no rule is being saved.
            if (optionalName.length() > 0 && !ValidationUtilities.isValidName(optionalName)) throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        else if (PAGE_COMMENTS.equals(fromPage) && isStartPage(PAGE_COMMENTS))
        {
            // A comment is required only when commenting is the wizard's purpose. In the add and
            // remove flows the Comments page may be left blank.
            if (comment.length() == 0)  throw new ValidationException(PlatformResources.TAGWIZARD_ERROR_COMMENT_REQUIRED);
        }

        //do the actual tagging based on the start page and the form the history
        if ((isStartPage(PAGE_ADDTAGS) && PAGE_COMMENTS.equals(fromPage) && !tagSimilarAdd) ||
            (isStartPage(PAGE_REMOVETAGS) && PAGE_COMMENTS.equals(fromPage) && !tagSimilarRemove))
        {
            // Tagging without the similar option happens on leaving Comments, the last page before
            // Close in the A flows. Example: start AddTags, similar unchecked, leave Comments, and
            // doSimpleTagging runs.
            doSimpleTagging();
        }
        else if (isStartPage(PAGE_COMMENTS) && PAGE_COMMENTS.equals(fromPage))
        {
            // Runs the comment-only flow.
            doComment();
        }
        else if ((isStartPage(PAGE_ADDTAGS) && PAGE_SUMMARY.equals(fromPage) && tagSimilarAdd) ||
                 (isStartPage(PAGE_REMOVETAGS) && PAGE_SUMMARY.equals(fromPage) && tagSimilarRemove))
        {
            // Similar tagging starts on leaving Summary, and the flow then moves on to Progress,
            // where the JavaScript monitor polls the running thread.
            doStartSimilarProgress();
        }
        else if (isStartPage(PAGE_DELETETAGS) && PAGE_SUMMARY.equals(fromPage))
        {
            // Deletion also starts on leaving Summary and reports through the same progress
            // mechanism.
            doStartDeleteProgress();
        }

        if (PAGE_PROGRESS.equals(fromPage))
        {
            // For the progress flows the openers are refreshed here, after the background work,
            // rather than in close(), which skips the refresh when a similar option is set.
            onloadPostOpenerOpener();
            onloadPostOpener();
        }

        //save the property selection for future uses
        if (PAGE_SIMILAR.equals(fromPage)) savePropertySetSelection();
    }

    /** @see FlowWizardModelBean#activate(String)
     */
    @Override
    public void activate(String page) throws ModelException
    {
        // Each page's data is built only when that page is shown. Summary and Complete depend on
        // values gathered on earlier pages.
        if (isPage(PAGE_HOSTFILTER)) populateHostFilterLists();
        if (isPage(PAGE_COMMENTS)) populateComments();
        if (isPage(PAGE_SUMMARY)) populateSummary();
        if (isPage(PAGE_COMPLETE)) populateComplete();
    }

    /** @see FlowWizardModelBean#close()
     */
    @Override
    public void close()
    {
        //similar tagging refreshes the openers when leaving the progress page instead
        if (!tagSimilarAdd && !tagSimilarRemove)
        {
            // Refreshes the opener windows for flows without the similar option. When either
            // similar flag is set, next() does the refresh on leaving Progress instead, so it is
            // not done twice.
            onloadPostOpenerOpener();
            onloadPostOpener();
        }

        super.close();
    }

    /*
     * Execute Tag Commands
     */

    /**
     * Adds or removes tags on the selected objects.
     */
    public void doSimpleTagging() throws ValidationException
    {
        try
        {
            // getTagsToAddSet is null unless the start page is AddTags, and getTagsToRemoveSet is
            // empty unless it is RemoveTags. The command therefore gets only one real direction.
            // Any failure is logged and shown as the generic error.
            TagObjectsByIDCommand cmd = new TagObjectsByIDCommand(type, objects, getTagsToAddSet(), getTagsToRemoveSet(), getCommentID(), context);
            cmd.execute();
        }
        catch (Exception e)
        {
            log.error("Error caught executing add/removing tags command.", e);
            throw new ValidationException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM);
        }
    }

    /**
     * Adds the comment to each of the selected objects.
     */
    public void doComment() throws ValidationException
    {
        try
        {
            for (ITagableObject object: objects)
            {
                // getCommentID runs once per object, opening a connection each time, and the same
                // comment is attached to every selected object. The loop stops at the first
                // failure.
                AddCommentToTaggableObject cmd = new AddCommentToTaggableObject(type, object, getCommentID(), context);
                cmd.execute();
            }
        }
        catch (Exception e)
        {
            log.error("Error caught executing add commment command.", e);
            throw new ValidationException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM);
        }
    }

    /**
     * Starts adding or removing tags for similar objects in a background thread.
     */
    public void doStartSimilarProgress() throws ValidationException
    {
        // Name rule: use the user's name if one was given; otherwise use the wizard GUID, but only
        // when no rule is being kept. With saveAutoTagRule on and no name, the name stays empty.
        String name = optionalName;
        if (optionalName.length() == 0 && !saveAutoTagRule) name = getGuid();

        //determine mode
        final boolean now = (runOnPast && !runOnPastAsync);
        final boolean async = (runOnPast && runOnPastAsync);
        final boolean future = runOnFuture;
        final boolean deleteOnExit = !saveAutoTagRule;

        try
        {
            // The Progress is looked up by the wizard GUID, so the progress monitor started below
            // can find the same instance.
            final Progress p = ProgressPool.getInstance(getGuid());

            //set progress starting messages
            if (isStartPage(PAGE_ADDTAGS)) p.setMessage(PlatformResources.TAGWIZARD_PROGRESS_GETTING_READY_TO_ADD.getString(locale));
            if (isStartPage(PAGE_REMOVETAGS)) p.setMessage(PlatformResources.TAGWIZARD_PROGRESS_GETTING_READY_TO_REMOVE.getString(locale));

            //indeterminate progress
            p.setPercent(-1.0F);

            // The command is fully built on the request thread, including the comment ID and the
            // selected property sets, because the thread below reads no request parameters.
            final TagObjectsByIDCommand cmd = new TagObjectsByIDCommand(name, type, objects, getTagsToAddSet(), getTagsToRemoveSet(), getCommentID(), now, async, deleteOnExit, future, hostFilter, getSelectedPropertySets(), p, rm, context);

            //run async through a thread
            DSMLogThread t = new DSMLogThread(context)
            {
                @Override
                public void run()
                {
                    try
                    {
                        // A null is cached on success to clear any exception left by an earlier
                        // run, so populateComplete reports the latest result.
                        cmd.execute();
                        TagWizardBean.this.cache(KEY_PROGRESSEXCEPTION, null);
                    }
                    catch (Exception e)
                    {
                        TagWizardBean.log.error("Unable to process tagging command", e);
                        TagWizardBean.this.cache(KEY_PROGRESSEXCEPTION, e);
                    }
                    finally
                    {
                        // setComplete runs in finally, so the monitor sees the end even when the
                        // command throws.
                        p.setComplete();
                    }
                }
            };
            // As a daemon thread it does not keep the JVM alive, and the request returns at once
            // while the work goes on.
            t.setDaemon(true);
            t.start();

            //must use this mechanism to start the javascript onload
            onloadCustom("startProgressMonitor();");
        }
        catch (Exception e)
        {
            log.error("Error caught executing add/remove tags command.", e);
            throw new ValidationException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM);
        }
    }

    /**
     * Starts deleting the selected tags in a background thread.
     */
    public void doStartDeleteProgress() throws ValidationException
    {
        try
        {
            // Same pattern as doStartSimilarProgress: a GUID-keyed Progress, a daemon thread, the
            // outcome cached under KEY_PROGRESSEXCEPTION, and the monitor started from onload.
            final Progress p = ProgressPool.getInstance(getGuid());

            //set progress starting messages
            p.setMessage(PlatformResources.TAGWIZARD_PROGRESS_GETTING_READY_TO_DELETE.getString(locale));

            //indeterminate progress
            p.setPercent(-1.0F);

            // getTagsToDeleteSet is non-null here, because this method is reached only when the
            // start page is DeleteTags.
            final DeleteTagsCommand cmd = new DeleteTagsCommand(getTagsToDeleteSet(), p, rm, context);

            //run async through a thread
            DSMLogThread t = new DSMLogThread(context)
            {
                @Override
                public void run()
                {
                    try
                    {
                        cmd.execute();
                        TagWizardBean.this.cache(KEY_PROGRESSEXCEPTION, null);
                    }
                    catch (Exception e)
                    {
                        TagWizardBean.log.error("Unable to process tagging command", e);
                        TagWizardBean.this.cache(KEY_PROGRESSEXCEPTION, e);
                    }
                    finally
                    {
                        p.setComplete();
                    }
                }
            };
            t.setDaemon(true);
            t.start();

            //must use this mechanism to start the javascript onload
            onloadCustom("startProgressMonitor();");
        }
        catch (Exception e)
        {
            log.error("Error caught executing delete tags command.", e);
            throw new ValidationException(PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM);
        }
    }

    /*
     * Load Initial Data and Post back parameters
     */

    private void loadRequiredValues() throws ModelException, AuthenticationException
    {
        // A T0 type may only be used from a T0 context; a TN context asking for one gets an
        // AuthenticationException.
        type = getParameterAsInt("type");
        if (type >= 0)
        {
            boolean isT0 = SelectionUtilities.isT0(type);
            if (isT0 && !context.isT0()) throw new AuthenticationException("Invalid access of T0 tagging type from TN context");
        }

        // objectIDs and objectIDSet are rebuilt on every request, so the IDs must be present as a
        // parameter each time.
        objectIDs = getParameterAsString("objectIDs");
        objectIDSet = new HashSet<Number>();
        pauseFlow = getParameterAsBoolean("pauseFlow");

        // Parsing follows the type's primary-key column. Example: "12, x,,7" with an INTEGER key
        // gives {12, 7}; "x" is logged and skipped, and the blank entry is ignored. A key type
        // other than INTEGER or BIGINT adds nothing.
        for (String objectID : objectIDs.split(","))
        {
            try
            {
                objectID = objectID.trim();
                if (objectID.length() > 0)
                {
                    Types.Type pkColumnType = SelectionUtilities.getPKColumnType(type);
                    if (pkColumnType.equals(Types.INTEGER))
                    {
                        objectIDSet.add(Integer.valueOf(objectID));
                    }
                    else if (pkColumnType.equals(Types.BIGINT))
                    {
                        objectIDSet.add(Long.valueOf(objectID));
                    }
                }
            }
            catch (Exception e)
            {
                log.warn("Couldn't parse into int: " + objectID.trim()); // ignore NaN
            }
        }

        // On a postback, every wizard field comes from the form. An unchecked box or missing field
        // therefore resets its value rather than keeping an earlier one.
        if (isPostback())
        {
            tagSimilarAdd = getParameterAsBoolean("tagSimilarAdd");
            tagSimilarRemove = getParameterAsBoolean("tagSimilarRemove");
            tagsToAdd = getParameterAsString("tagsToAdd");
            tagsToDelete = getParameterAsString("tagsToDelete");
            comment = getParameterAsString("comment");
            hostFilter = TagWizardBean.getHostFilterFromPostback(this, context);
            runOnPast = getParameterAsBoolean("runOnPast");
            runOnPastAsync = getParameterAsBoolean("runOnPastAsync");
            runOnFuture = getParameterAsBoolean("runOnFuture");
            saveAutoTagRule = getParameterAsBoolean("saveAutoTagRule");
            optionalName = getParameterAsString("optionalName");
            ruleName = getParameterAsString("ruleName");
            // Tagging future objects needs a stored rule, so choosing future always keeps the auto
            // tag rule.
            if (runOnFuture) saveAutoTagRule = true;
        }
        else
        {
            // Host filter type 0 with no IDs is the starting selection.
            hostFilter = new HostFilter(0, null, null, null, null, context);

            //get the persisted preferred property list
            String propertySetKeys = getAdministratorSettingAsString(new AdminSettingKey(namespace, "tagWizard.similar." + type));
            // The saved value is a comma list under "tagWizard.similar.<type>", written by
            // savePropertySetSelection. Empty pieces are skipped, so an empty setting leaves
            // preferredPropertySetKeys null.
            for (String key : propertySetKeys.split(","))
            {
                if (key.length() > 0)
                {
                    if (preferredPropertySetKeys == null) preferredPropertySetKeys = new HashSet<String>();
                    preferredPropertySetKeys.add(key);
                }
            }
        }
    }

    /*
     * Load or Create
     */

    private void loadOrCreateObjects() throws ModelException
    {
        // A cached list takes priority; the database is queried only when nothing is cached.
        Object o = load(KEY_OBJECTS);
        if (o instanceof List) objects = (List<ITagableObject>)o;

        // With no parsed IDs the database is not touched and an empty list is used.
        if (objectIDSet.size() > 0)
        {
            if (objects == null)
            {
                DBSession con = null;
                try
                {
                    //open the connection
                    con = (SelectionUtilities.isT0(type)) ? context.beginT0Connection() : context.beginConnection();

                    //perform the operation
                    objects = SelectionUtilities.getObjectsByID(type, objectIDSet, con);

                    //disable if the user does not have access rights to tag the objects selected
                    if (!TagSecurityUtilities.userHasRightsToTagObjects(objects, context))
                    {
                        // On a rights failure the objects are not cached, and the early return
                        // also skips the host scan and the removable-tags setup below.
                        setMessage(ScreenBean.SEVERITY_ERROR, PlatformResources.TAGWIZARD_ERROR_NO_RIGHT_TO_TAG.getString(locale));
                        disabled = true;
                        return;
                    }

                    //save to cache
                    cache(KEY_OBJECTS, objects);
                }
                catch (Exception ex)
                {
                    throw new ModelException("Unable to load the objects to tag", ex);
                }
                finally
                {
                    // Closes through the overload matching the connection actually opened: TN or
                    // T0, chosen from the type.
                    if (con instanceof TNConnection)
                        context.close((TNConnection)con);
                    else
                        context.close((T0Connection)con);
                }
            }
            // Runs even for cached objects, because the flag is a plain field that must be set
            // again on each request.
            for (ITagableObject object : objects) {
                if (object.getHostID() != null) {
                    oneOrMoreObjectsBelongToHosts = true;
                    break;
                }
            }
        }
        else
        {
            objects = new ArrayList<ITagableObject>();
        }

        // Computed only when the start page is RemoveTags; otherwise an empty list is cached, so
        // later pages never query again.
        o = load(KEY_AVAILABLETAGSTOREMOVE);
        if (o instanceof List) availableTagsToRemove = (List<WizardUtilities.TagWithStats>)o;
        if (availableTagsToRemove == null)
        {
            if (isStartPage(PAGE_REMOVETAGS))
                availableTagsToRemove = WizardUtilities.getTagsAppliedToEvents(objects, context);
            else
                availableTagsToRemove = new ArrayList<WizardUtilities.TagWithStats>();

            cache(KEY_AVAILABLETAGSTOREMOVE, availableTagsToRemove);
        }
    }

    /*
     * JSP getters
     */

    public String getRemoveTagCheckboxID(WizardUtilities.TagWithStats tag)
    {
        // The checkbox name pairs with getRemoveTagChecked and getTagsToRemoveSet, which read the
        // posted value under the same name.
        return "tagToRemove_" + tag.getTagID();
    }
    
    public String getComment()
    {
        return comment;
    }
    
    public List<RecentComment> getRecentComments()
    {
        return recentComments;
    }

    public synchronized List<WizardUtilities.TagWithStats> getAvailableTagsToRemove() throws ModelException
    {
        // Returns an empty list rather than null, for example after the rights failure in
        // loadOrCreateObjects left the field unset.
        if (availableTagsToRemove == null) availableTagsToRemove = new ArrayList<WizardUtilities.TagWithStats>();
        return availableTagsToRemove;
    }

    public boolean getRemoveTagChecked(WizardUtilities.TagWithStats tag)
    {
        return getParameterAsBoolean(getRemoveTagCheckboxID(tag));
    }

    public boolean getPropertySetChecked(SelectionUtilities.PropertySet ps)
    {
        // Three sources, in order: the posted "ps_<key>" checkbox on a postback; otherwise the
        // saved preferred keys; and if none were saved, the set's own default.
        if (isPostback()) return getParameterAsBoolean("ps_" + ps.getKey());
        else
        {
            if (preferredPropertySetKeys != null) return preferredPropertySetKeys.contains(ps.getKey());
            else return ps.isDefaultOn();
        }
    }

    public Set<SelectionUtilities.PropertySet> getSelectedPropertySets()
    {
        Set<SelectionUtilities.PropertySet> propertySets = new HashSet<SelectionUtilities.PropertySet>();
        // Returns an empty set when there is no type.
        if (type < 0) return propertySets;
        for (SelectionUtilities.PropertySet p : SelectionUtilities.getPropertySet(type))
        {
            if (getPropertySetChecked(p)) propertySets.add(p);
        }
        return propertySets;
    }

    public void savePropertySetSelection()
    {
        // Called from next() on a postback, so getPropertySetChecked reads the posted checkboxes,
        // and the saved list matches what the user just submitted.
        CommaSeparatedStringBuilder sb = new CommaSeparatedStringBuilder();
        for (SelectionUtilities.PropertySet p : SelectionUtilities.getPropertySet(type))
        {
            if (getPropertySetChecked(p)) sb.append(p.getKey());
        }
        setAdministratorSettingAsString(new AdminSettingKey(namespace, "tagWizard.similar." + type), sb.toString());
    }

    public String getTagsToAdd()
    {
        return tagsToAdd;
    }

    public String getTagsToDelete()
    {
        return tagsToDelete;
    }

    public int getType()
    {
        return type;
    }

    public String getObjectIDs()
    {
        return objectIDs;
    }

    public Set<Number> getObjectIDSet()
    {
        return objectIDSet;
    }

    public boolean getDisabled()
    {
        return disabled;
    }

    public boolean getTagSimilarAdd()
    {
        return tagSimilarAdd;
    }

    public boolean getTagSimilarRemove()
    {
        return tagSimilarRemove;
    }
    
    public boolean getOneOrMoreObjectsBelongToHosts()
    {
        return oneOrMoreObjectsBelongToHosts;
    }

    public boolean getRunOnPast()
    {
        return runOnPast;
    }

    public boolean getRunOnPastAsync()
    {
        return runOnPastAsync;
    }

    public boolean getRunOnFuture()
    {
        return runOnFuture;
    }

    public boolean getSaveAutoTagRule()
    {
        return saveAutoTagRule;
    }

    public String getOptionalName()
    {
        return optionalName;
    }

    public String getRuleName()
    {
        return ruleName;
    }

    public HostFilter getHostFilter()
    {
        return hostFilter;
    }

    public HostFilterLists getHostFilterLists()
    {
        return hostFilterLists;
    }

    private int getObjectCount()
    {
        // Counts the parsed IDs, not the loaded objects.
        if (objectIDSet == null) return 0;
        return objectIDSet.size();
    }

    private String getObjectString()
    {
        // Returns an empty string for an unknown or missing type so the formatted page text still
        // renders.
        if (type < 0) return "";
        AutoTagRulesBean.AutoTagRulesCustomization customization = AutoTagRulesBean.getCustomizationForType(type);
        // Singular only for exactly one ID; zero and two or more use the plural.
        if (customization == null)
        {
            log.error("Unable to find customization for type " + type);
            return "";
        }
        //singlular
        if (getObjectCount() == 1) return customization.getObjectSingular().getString(locale);
        //plural
        else return customization.getObjectPlural().getString(locale);
    }

    private String getObjectStringPlural()
    {
        if (type < 0) return "";
        AutoTagRulesBean.AutoTagRulesCustomization customization = AutoTagRulesBean.getCustomizationForType(type);
        if (customization == null)
        {
            log.error("Unable to find customization for type " + type);
            return "";
        }
        return customization.getObjectPlural().getString(locale);
    }

    public String getAddTagsTextJustIDs()
    {
        // Each page-text getter returns an empty string unless its page is showing, so the JSP can
        // call it from any page.
        if (!isPage(PAGE_ADDTAGS)) return "";
        return PlatformResources.TAGWIZARD_JUST_IDS.format(locale, new Object[] {getObjectCount(), getObjectString()});
    }

    public String getAddTagsTextSimilar()
    {
        if (!isPage(PAGE_ADDTAGS)) return "";
        return PlatformResources.TAGWIZARD_SIMILAR_PAST_FUTURE.format(locale, new Object[] {getObjectStringPlural()});
    }

    public String getRemoveTagsTextJustIDs()
    {
        if (!isPage(PAGE_REMOVETAGS)) return "";
        return PlatformResources.TAGWIZARD_JUST_IDS.format(locale, new Object[] {getObjectCount(), getObjectString()});
    }

    public String getRemoveTagsTextSimilar()
    {
        if (!isPage(PAGE_REMOVETAGS)) return "";
        return PlatformResources.TAGWIZARD_SIMILAR_PAST_FUTURE.format(locale, new Object[] {getObjectStringPlural()});
    }

    public String getProgressTextHeader()
    {
        if (!isPage(PAGE_PROGRESS)) return "";
        // The header text depends on which wizard was started, not on the current page; an
        // unmatched start page gives an empty string.
        if (isStartPage(PAGE_ADDTAGS)) return PlatformResources.TAGWIZARD_PROGRESS_HEADER_ADD.format(locale, new Object[] {getObjectString()});
        if (isStartPage(PAGE_REMOVETAGS)) return PlatformResources.TAGWIZARD_PROGRESS_HEADER_REMOVE.format(locale, new Object[] {getObjectString()});
        if (isStartPage(PAGE_DELETETAGS)) return PlatformResources.TAGWIZARD_PROGRESS_HEADER_DELETE.getString(locale);
        return "";
    }

    public String getSimilarTextHeader()
    {
        if (!isPage(PAGE_SIMILAR)) return "";
        return PlatformResources.TAGWIZARD_SIMILAR_EXPLANATION.format(locale, new Object[] {getObjectStringPlural()});
    }

    public String getFuturePastTextHeader()
    {
        if (!isPage(PAGE_FUTUREPAST)) return "";
        return PlatformResources.TAGWIZARD_PAST_FUTURE_PREAMBLE.getString(locale);
    }

    public String getFuturePastTextPast()
    {
        if (!isPage(PAGE_FUTUREPAST)) return "";
        return PlatformResources.TAGWIZARD_PAST.format(locale, new Object[] {getObjectStringPlural()});
    }

    public String getFuturePastTextFuture()
    {
        if (!isPage(PAGE_FUTUREPAST)) return "";
        return PlatformResources.TAGWIZARD_FUTURE.format(locale, new Object[] {getObjectStringPlural()});
    }

    public List<SelectionUtilities.PropertySet> getPropertySets()
    {
        // Returns an empty list for a missing type.
        if (type < 0) return new ArrayList<SelectionUtilities.PropertySet>();
        return SelectionUtilities.getPropertySet(type);
    }

    public boolean getSuccess()
    {
        return success;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getSuccessMessage()
    {
        return successMessage;
    }

    public String getSummary()
    {
        return summary;
    }

    public boolean isSimilarPreviewEnabled()
    {
        return similarPreview;
    }

    /*
     * Utility
     */

    private Integer getCommentID() throws ModelException
    {
        // Opens and closes its own connection on every call. Callers in loops, such as doComment,
        // open one connection per object.
        Integer commentID = null;
        TNConnection con = null;
        try
        {
            con = context.beginConnection();
            commentID = CommentingUtilities.getCommentID(comment, con);
        }
        catch (Exception e)
        {
            throw new ModelException(e);
        }
        finally
        {
            context.close(con);
        }
        return commentID;
    }

    private Set<String> getTagsToAddSet()
    {
        // Returns null when the start page is not AddTags. getTagsToDeleteSet follows the same
        // rule for DeleteTags.
        Set<String> tagsToAddSet = null;
        if (isStartPage(PAGE_ADDTAGS))
        {
            tagsToAddSet = TaggingUtilities.getTagStringSetFromDelimitedString(tagsToAdd);
        }
        return tagsToAddSet;
    }

    private Set<String> getTagsToDeleteSet()
    {
        Set<String> tagsToDeleteSet = null;
        if (isStartPage(PAGE_DELETETAGS))
        {
            tagsToDeleteSet = TaggingUtilities.getTagStringSetFromDelimitedString(tagsToDelete);
        }
        return tagsToDeleteSet;
    }

    private Set<String> getTagsToRemoveSet()
    {
        // Collects the ticked checkboxes among the available tags and is never null. Outside a
        // RemoveTags flow it returns an empty set.
        Set<String> tagsToRemoveSet = null;
        if (isStartPage(PAGE_REMOVETAGS))
        {
            tagsToRemoveSet = new HashSet<String>();
            for (WizardUtilities.TagWithStats tag : availableTagsToRemove)
            {
                if (getRemoveTagChecked(tag)) tagsToRemoveSet.add(tag.getTag());
            }
        }
        if (tagsToRemoveSet == null) tagsToRemoveSet = new HashSet<String>();
        return tagsToRemoveSet;
    }

    public void populateHostFilterLists() throws ModelException
    {
        // Built from the current host filter, so the lists reflect the selection posted on the
        // previous page.
        hostFilterLists = getHostFilterLists(hostFilter);
    }

    public void populateComments() throws ModelException
    {
        TNConnection con = null;
        try
        {
            con = context.beginConnection();

            // The list is rebuilt each time the Comments page opens, with the numeric comment ID
            // turned into a string for the page.
            List<Comment> recent = CommentingUtilities.getRecentCommentsForAdministrator(con);
            recentComments = new ArrayList<RecentComment>(recent.size());
            for(Comment rc : recent)
            {
                recentComments.add(new RecentComment(String.valueOf(rc.getCommentID()), rc.getComment()));
            }
        }
        catch (Exception e)
        {
            throw new ModelException(e);
        }
        finally
        {
            context.close(con);
        }
    }

    private void populateSummary()
    {
        // The delete summary lists only the tags; the add and remove summaries also describe
        // objects, past/future mode and properties.
        if (isStartPage(PAGE_DELETETAGS))
        {
            String tags = tagsToDelete.trim();
            // Drops one trailing comma. Example: "a, b," becomes "a, b", but "a,," only becomes
            // "a,".
            if (tags.endsWith(",")) tags = tags.substring(0, tags.length() - 1);

            summary = PlatformResources.TAGWIZARD_DELETE_SUMMARY.format(locale, new Object[] { tags });
        }
        else
        {
            String pastFuture = "";
            // The past/future phrase follows the chosen mode; with neither chosen it is empty.
            if (runOnPast && runOnFuture) pastFuture = rm.getString("tagWizard.summaryPastFuture");
            else if (runOnPast) pastFuture = rm.getString("tagWizard.summaryPast");
            else if (runOnFuture) pastFuture = rm.getString("tagWizard.summaryFuture");

            String tags = "";
            Resource resource = null;
            if (isStartPage(PAGE_ADDTAGS))
            {
                tags = tagsToAdd.trim();
                if (tags.endsWith(",")) tags = tags.substring(0, tags.length() - 1);
                resource = PlatformResources.TAGWIZARD_ADD_SUMMARY;
            }
            else if (isStartPage(PAGE_REMOVETAGS))
            {
                // The removed tags come from the ticked checkboxes, joined with comma-space,
                // rather than from typed text.
                CommaSpaceSeparatedStringBuilder sb = new CommaSpaceSeparatedStringBuilder();
                for (String s : getTagsToRemoveSet()) sb.append(s);
                tags = sb.toString();
                resource = PlatformResources.TAGWIZARD_REMOVE_SUMMARY;
            }

            // Format arguments in order: tags, object count, singular-or-plural object word,
            // plural object word, and the past/future phrase.
            if (resource != null) summary = resource.format(locale, new Object[] { tags, getObjectCount(), getObjectString(), getObjectStringPlural(), pastFuture });

            // Each checked property set adds one line after the summary, based on the posted
            // checkboxes.
            for (SelectionUtilities.PropertySet p : SelectionUtilities.getPropertySet(type)) if (getPropertySetChecked(p)) summary = summary + "\n" + p.getString(locale);
        }
    }

    public boolean getPauseFlow()
    {
        return this.pauseFlow;
    }

    private void populateComplete()
    {
        // A cached exception means the background command failed. null, from the success path or
        // an empty cache, is treated as success.
        Object o = load(KEY_PROGRESSEXCEPTION);
        if (o == null)
        {
        	success = true;
            successMessage = PlatformResources.TAGWIZARD_SUCCESS.getString(locale);

            if (isStartPage(PAGE_DELETETAGS)) successMessage = PlatformResources.TAGWIZARD_SUCCESSFULLY_DELETED.getString(locale);
            else
            {
            	// A run made now on existing objects reports what was added or removed. Async or
            	// future-only runs report that an auto tag rule was created instead.
            	if (runOnPast && !runOnPastAsync)
            	{
                    if (isStartPage(PAGE_ADDTAGS)) successMessage = PlatformResources.TAGWIZARD_SUCCESSFULLY_ADDED.getString(locale);
                    else if (isStartPage(PAGE_REMOVETAGS)) successMessage = PlatformResources.TAGWIZARD_SUCCESSFULLY_REMOVED.getString(locale);
            	}
            	else
                    successMessage = PlatformResources.TAGWIZARD_AUTO_TAG_RULE_SUCCESSFULLY_CREATED.getString(locale);
            }
        }
        else
        {
        	success = false;
            errorMessage = PlatformResources.TAGWIZARD_ERROR_MESSAGE.getString(locale);
        }
    }

    /**
     * A simple ID and text pair for the recent-comments list on the Comments page.
     */
    public class RecentComment
    {
        String id = "";
        String value = "";

        public RecentComment(String id, String value)
        {
            this.id = id;
            this.value = value;
        }

        public String getId()
        {
            return id;
        }

        public String getValue()
        {
            return value;
        }
    }

    public static HostFilter getHostFilterFromPostback(IParameters p, ILimitedContext context)
    {
        // Reads the host filter fields posted by the HostFilter page; any caller that implements
        // IParameters can use it.
        int hostFilterInt = p.getParameterAsInt("hostFilter");
        Long hostFilterSmartFolderID = p.getParameterAsLongObj("hostFilterSmartFolderID");
        Integer hostFilterHostGroupID = p.getParameterAsInteger("hostFilterHostGroupID");
        Integer hostFilterSecurityProfileID = p.getParameterAsInteger("hostFilterSecurityProfileID");
        Integer hostFilterHostID = p.getParameterAsInteger("hostFilterHostID");
        boolean hostFilterIncludeSubGroups = p.getParameterAsBoolean("hostFilterIncludeSubGroups");
        // The include-subgroups and include-subpolicies checkboxes change the filter type.
        // Example: hostFilter=1 with hostFilterIncludeSubGroups set becomes 5, and 2 with
        // hostFilterIncludeSubPolicies set becomes 7. Other values pass through unchanged.
        if (hostFilterInt == 1 && hostFilterIncludeSubGroups) hostFilterInt = 5;
        boolean hostFilterIncludeSubPolicies = p.getParameterAsBoolean("hostFilterIncludeSubPolicies");
        if (hostFilterInt == 2 && hostFilterIncludeSubPolicies) hostFilterInt = 7;
        return new HostFilter(hostFilterInt, hostFilterSmartFolderID, hostFilterHostGroupID, hostFilterSecurityProfileID, hostFilterHostID, context);
    }

    public static int getWidth(ResourceManager rm)
    {
        // The width comes from the resource manager's locale and the "tagWizard" key in the core
        // namespace.
        return new CommonBean.Width(rm.getLocale()).wizardWidth(CoreNamespace.CNS, "tagWizard");
    }
}
