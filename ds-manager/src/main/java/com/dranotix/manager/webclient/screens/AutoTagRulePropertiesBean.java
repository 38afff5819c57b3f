/*
 * Backs the properties screen for one auto-tag rule. processRequest reads the rule ID. On a
 * postback it either saves the submitted form fields into the rule inside a transaction or runs
 * the rule at once through a run command. After that it reloads the rule over a fresh connection
 * and fills the summary fields, host filter lists, recent comments and the edit and run flags. It
 * copies the stored values into the form fields on first load, or when the user may not edit. The
 * getters read the state that processRequest leaves behind, so they rely on it having finished
 * first; getXMLCriteriaHTML opens its own connections to render the objects named in the rule's
 * criteria XML.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.CommaSpaceSeparatedStringBuilder;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.AutoTagRuleRunCommand;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.AutoTagRulePeer;
import com.dranotix.manager.core.db.Comment;
import com.dranotix.manager.core.db.CommentPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SmartFolder;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.CommentingUtilities;
import com.dranotix.manager.core.tagging.SelectionUtilities;
import com.dranotix.manager.core.tagging.TaggingSystem;
import com.dranotix.manager.core.tagging.TaggingUtilities;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.core.util.AuditAdministratorProvider;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostFilterLists;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.RoleInfo;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.utils.io.XPathHelper;
import com.pelsavio.manager.core.smartfolders.SmartFolderUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AutoTagRulePropertiesBean extends ScreenBean
{

    public static final int DIALOG_DEFAULT_WIDTH=730;
    public static final int DIALOG_DEFAULT_HEIGHT=710;

    ///////////////////////////////
    //
    //	private data
    //
    ///////////////////////////////
    private Integer					autoTagRuleID= 0;
    private String					name= "";
    private String					criteriaTypeDescription= "";
    /**
     * Starting priority; processRequest replaces it with the posted value or the stored one.
     */
    private int						priority = 2;
    private String					addTagString= "";
    private String					removeTagString= "";
    private String					runAsAdministrator= "";
    /**
     * Stays null when the rule has no run-as administrator summary; getAdministratorLink then
     * returns an empty string.
     */
    private Integer					runAsAdministratorID= null;
    private String					comment= "";
    private boolean					applyToFutureEvents= false;
    private boolean					pauseTESCollection= false;
    /**
     * Posted values 1 and 2 can be promoted to 5 and 7 when the matching include-sub checkbox is
     * present.
     */
    private int						hostType= 0;
    /**
     * Held as a Long, but getSmartFolderID narrows it to Integer for the page.
     */
    private Long					smartFolderID= null;
    private Integer					hostGroupID= null;
    private Integer					hostSecurityProfileID= null;
    private Integer					hostID= null;
    private int						criteriaType= 0;
    private List<RecentComment>		recentComments= new ArrayList<RecentComment>();
    /**
     * Null until processRequest builds it; every list and tree getter dereferences it.
     */
    private HostFilterLists			hostFilterLists= null;
    /**
     * Uses the same rule as the save check: the update right, or the current user is the rule's
     * run-as administrator.
     */
    private boolean					editable= false;
    private boolean					canRun= false;

    private AutoTagRule				currentAutoTagRule = null;

    /**
     * Role of the rule's run-as administrator, or RoleInfo.NO_ROLE if that lookup fails; the two
     * host-visibility methods impersonate it.
     */
    private RoleInfo				assignedUserRoleInfo= null;

    /**
     * Filled only when the rule has a criteria host ID, otherwise left empty for getTESCriteria.
     */
    private String					tesHostname= "";

    /**
     * Placeholder for a selected host ID whose row cannot be read, so getHosts can still list it.
     */
    private LightHost				invalidHost= null;

    /**
     *	CommonBean method overrides
     */

    /**
     *	This is the main entry point for processing the request.
     *	@return true if processing was successful
     */
    @Override
    public boolean processRequest() throws ModelException
    {

        // Read on every request, because the save, the run and the reload all need the rule ID.
        autoTagRuleID= getParameterAsInteger("autoTagRuleID");
        // Depends only on the user's rights, not on who owns the rule.
        canRun= can(Rights.Right.AUTO_TAG_RULE_RUN);

        // if we have a post back perform some actions based on that
        if(isPostback())
        {
            // Posted fields are read before any command so that, if a save fails, an editor still
            // sees what they typed; the reload below only overwrites them for first loads or
            // read-only users.
            name= getParameterAsString("name");
            priority= getParameterAsInt("priority");
            addTagString= getParameterAsString("addTagString");
            removeTagString= getParameterAsString("removeTagString");
            comment= getParameterAsString("comment");
            applyToFutureEvents= getParameterAsBoolean("applyToFutureEvents");
            pauseTESCollection= getParameterAsBoolean("pauseTESCollection");

            hostType= getParameterAsInt("hostType");
            // A posted hostType of 1 becomes 5 when the includeSubGroups parameter is present; for
            // example, 1 with the box ticked gives 5 before any HostFilter is built.
            if(hostType == 1) 
            {
                if(!isParameterNull("includeSubGroups")) {
                    hostType= 5;
                }
            }
            // Tested after the first promotion, and a 5 never equals 2, so at most one promotion
            // happens.
            if(hostType == 2) 
            {
                if(!isParameterNull("includeSubPolicies")) {
                    hostType= 7;
                }
            }
            // All four target IDs are read whatever the hostType; HostFilter decides which of them
            // counts.
            smartFolderID= getParameterAsLongObj("smartFolderID");
            hostGroupID= getParameterAsInteger("hostGroupID");
            hostSecurityProfileID= getParameterAsInteger("hostSecurityProfileID");
            hostID= getParameterAsInteger("hostID");

            if (isCommand("SAVE"))
            {
                // Built from the posted values so that validate can check the new target against
                // the current state.
                HostFilter hostFilter= new HostFilter(hostType, smartFolderID, hostGroupID, hostSecurityProfileID, hostID, context);

                // create a transaction
                try (TNTransaction transaction = this.context.beginTransaction()) {

                    // fetch the record w/in the transaction
                    AutoTagRule autoTagRule = AutoTagRulePeer.retrieveByPK(autoTagRuleID, transaction);
                    // Without the update right and without being the run-as administrator, nothing
                    // is written and no message is set; the transaction is closed uncommitted by
                    // try-with-resources.
                    if (can(Rights.Right.AUTO_TAG_RULE_UPDATE)
                            || context.getUserInfo().getID().equals(autoTagRule.getRunAsAdministratorID())) {

                        // apply the form fields to the record
                        autoTagRule.setName(name);
                        autoTagRule.setPriority(priority);
                        // Tag strings are turned into tag set IDs inside the same transaction, so
                        // a later failure leaves them uncommitted.
                        autoTagRule.setAddTagSetID(TaggingUtilities.getTagSetIDFromDelimitedString(addTagString, transaction));
                        autoTagRule.setRemoveTagSetID(TaggingUtilities.getTagSetIDFromDelimitedString(removeTagString, transaction));

                        // Turns the comment text into a comment ID inside the same transaction.
                        autoTagRule.setCommentID(CommentingUtilities.getCommentID(comment, transaction));
                        autoTagRule.setRunOnFuture(applyToFutureEvents);
                        autoTagRule.setPauseCollection(pauseTESCollection);
                        autoTagRule.setForHostType(hostType);
                        autoTagRule.setForSmartFolderID(smartFolderID);
                        autoTagRule.setForHostGroupID(hostGroupID);
                        autoTagRule.setForSecurityProfileID(hostSecurityProfileID);
                        autoTagRule.setForHostID(hostID);

                        // validate new changes against the current host filter state.
                        autoTagRule.validate(hostFilter, transaction);

                        // save the record, audit and commit
                        autoTagRule.save(transaction);
                        // Runs after save and before commit, so the audit entry is committed
                        // together with the change.
                        autoTagRule.auditUpdated(transaction);
                        // If any earlier step throws, commit is never reached and the changes are
                        // not committed.
                        this.context.commit(transaction);
                        onloadPostOpener();

                        // if they want a save and close, close the window after save is done.
                        if ("CLOSE".equals(getArgumentsAsString())) {
                            // The "CLOSE" argument distinguishes save-and-close from a plain save.
                            onloadClose();
                        } else {
                            // A plain save keeps the window open and clears its changed flag.
                            setChanged(false);
                        }

                        // Called only after a successful commit.
                        TaggingSystem.update(this.context);
                    }

                } catch (ValidationException ex) {
                    // Validation failures show the exception's localized text as the error
                    // message.
                    setMessage(Severity.ERROR, ex.getMessage(locale));
                } catch (Exception e) {
                    // An integrity constraint violation gets the name-in-use message; any other
                    // failure is logged and reported with the generic save error.
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        setMessage(Severity.ERROR, rm.getString("error.autoTagRuleNameInUse"));
                    } else {
                        log.error("Unable to save: ", e);
                        setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                    }
                }
            }
            else if (isCommand("RUNNOW"))
            {
                try {
                    // The run command takes a list, so this rule's ID is wrapped in a one-element
                    // list.
                    List<Integer> list= new ArrayList<Integer>();
                    list.add(autoTagRuleID);
                    Command c = new AutoTagRuleRunCommand(list, context);
                    c.execute();

                    setMessage(Severity.INFO, rm.getString("autoTagRuleProperties.runNowSuccess"));
                } catch (AuthorizationException ae) {
                    // A missing right gets a rights message rather than the generic failure.
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                } catch (Exception e) {
                    log.error("Error unable to run auto: ", e);
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
                }
            }
        }

        // Opened inside the try and closed in the finally, whatever path the loading takes.
        TNConnection conn= null;
        try {
            // Built from the fields as they stand now: the posted values on a postback, or the
            // field defaults on a first load, before the stored values are copied in.
            HostFilter hostFilter= new HostFilter(hostType, smartFolderID, hostGroupID, hostSecurityProfileID, hostID, context);
            hostFilterLists= getHostFilterLists(hostFilter);
            conn= this.context.beginConnection();
            // Fetched again after any save, so the summary shows the committed state.
            currentAutoTagRule= AutoTagRulePeer.retrieveByPK(autoTagRuleID, conn);

            // the rightsManager is the current user's role.. we want the hosts they
            // specified the rule is for so we need to get their current role info
            // so that we can impersonate the rolemanager to display the right hosts
            try {
                // Any failure here, such as a missing administrator, falls back to
                // RoleInfo.NO_ROLE rather than failing the page.
                Administrator admin= AdministratorPeer.retrieveByPK(currentAutoTagRule.getRunAsAdministratorID(), conn);
                assignedUserRoleInfo= new RoleInfo(admin.getAdministratorRoleID());
            } catch (Exception e) {
                assignedUserRoleInfo= RoleInfo.NO_ROLE;
            }

            // try and get the "current" name for the TES
            if(currentAutoTagRule.getCriteriaHostID() != null) {
                // Resolves the TES host's name for the locale; only the criteria host ID is
                // needed.
                tesHostname= (new HostNameProvider(conn)).getName(currentAutoTagRule.getCriteriaHostID(), locale);
            }

            List<Host> tesHost= new ArrayList<Host>();
            if(currentAutoTagRule.getCriteriaHostID() != null)
            {
                // Tries the live host row first; if that fails it takes the host as recorded in
                // system event history at the present time, and if history has nothing the list
                // stays empty.
                try {
                    tesHost.add(HostPeer.retrieveByPK(currentAutoTagRule.getCriteriaHostID(), conn));
                } catch (Exception e) {
                    Host h= SystemEventPeer.getPersistentObjectFromHistory(Host.class, currentAutoTagRule.getCriteriaHostID(), new Date(), conn);
                    if(h != null) {
                        tesHost.add(h);
                    }
                }
            }

            // An empty Criteria loads every administrator, for the summary fields.
            List<Administrator> administrators= AdministratorPeer.doSelect(new Criteria(), conn);
            AuditAdministratorProvider aap= new AuditAdministratorProvider();
            // Fills the summary values that the following lines read, so it must run before them.
            currentAutoTagRule.populateSummaryFields(null, administrators, aap, hostFilterLists.getHosts(), hostFilterLists.getSmartFolders(), hostFilterLists.getHostGroups(), hostFilterLists.getSecurityProfiles(), tesHost , conn);
            // Worked out from the stored rule's run-as administrator, not from any posted value.
            editable= can(Rights.Right.AUTO_TAG_RULE_UPDATE) || context.getUserInfo().getID().equals(currentAutoTagRule.getRunAsAdministratorID());

            runAsAdministrator= currentAutoTagRule.getSummaryRunAsAdministrator();
            runAsAdministratorID= currentAutoTagRule.getSummaryRunAsAdministratorID();

            criteriaType= currentAutoTagRule.getCriteriaType();
            criteriaTypeDescription= currentAutoTagRule.getSummaryCriteriaType();

            populateComments(conn);

            // On a first load, or for a user who cannot edit, the stored values replace the form
            // fields; a read-only user's posted values are thrown away.
            if(!isPostback() || !editable) {
                name= currentAutoTagRule.getName();
                priority= currentAutoTagRule.getPriority();
                addTagString= TaggingUtilities.getDelimitedStringFromTagSetID(currentAutoTagRule.getAddTagSetID(), conn);
                removeTagString= TaggingUtilities.getDelimitedStringFromTagSetID(currentAutoTagRule.getRemoveTagSetID(), conn);
                Integer commentID= currentAutoTagRule.getCommentID();
                // With no comment ID the comment field keeps its current value, which is empty on
                // a first load.
                if(commentID != null) {
                    comment= CommentPeer.retrieveByPK(commentID, conn).getComment();
                }
                applyToFutureEvents= currentAutoTagRule.getRunOnFuture();
                pauseTESCollection= currentAutoTagRule.getPauseCollection();

                hostType= currentAutoTagRule.getForHostType();
                smartFolderID= currentAutoTagRule.getForSmartFolderID();
                hostGroupID= currentAutoTagRule.getForHostGroupID();
                hostSecurityProfileID= currentAutoTagRule.getForSecurityProfileID();
                hostID= currentAutoTagRule.getForHostID();
            }

            // do we have a host and is it valid?

            if(hostID != null)
            {
                // Only a SQLException marks the host as invalid; any other exception reaches the
                // outer catch and becomes a ModelException.
                try {
                    HostPeer.retrieveByPKNoExtensions(hostID, conn);
                } catch (SQLException e) {

                    // default to a host object that has invalid data
                    Host host= new Host();
                    // The placeholder keeps the selected ID but has an empty hostname.
                    host.setHostID(hostID);
                    host.setHostname("");
                    invalidHost= new LightHost(host);
                }
            }

            // Only a missing smart folder is replaced, by a valid ID taken from the smart folder
            // tree.
            if(smartFolderID == null)
            {
                smartFolderID= SmartFolderUtilities.getValidSmartFolderID(smartFolderID, hostFilterLists.getSmartFolderTreeRoot(), hostFilterLists.getSmartFolders());
                // Sets the in-memory rule only; nothing is saved on this connection.
                currentAutoTagRule.setForSmartFolderID(smartFolderID);
            }

            // Rebuilt from the final field values, which may now come from the stored rule.
            hostFilter= new HostFilter(hostType, smartFolderID, hostGroupID, hostSecurityProfileID, hostID, context);

            // An invalid filter marks the screen as changed, so the page treats the selection as
            // needing a save.
            if(!hostFilter.isValid(conn)) {
                setChanged(true);
            }
        } catch (Exception e) {
            // Any loading failure is wrapped, so processRequest never returns false.
            throw new ModelException("Error loading data", e);
        } finally {
            context.close(conn);
        }

        return true;
    }

    private void populateComments(TNConnection con) throws Exception
    {
        // Each recent comment is stored with its numeric ID turned into a string, in the order the
        // utility returns them.
        List<Comment> recent= CommentingUtilities.getRecentCommentsForAdministrator(con);
        recentComments= new ArrayList<>(recent.size());
        for(Comment rc : recent) {
            recentComments.add(new RecentComment(String.valueOf(rc.getCommentID()), rc.getComment()));
        }
    }

    /**
     *	Getters
     */

    public Integer getAutoTagRuleID() {
        return autoTagRuleID;
    }

    public String getName() {
        return name;
    }

    public String getCriteriaTypeDescription() {
        return criteriaTypeDescription;
    }

    public int getPriority() {
        return priority;
    }

    public String getAddTagString() {
        return addTagString;
    }

    public String getRemoveTagString() {
        return removeTagString;
    }

    public String getRunAsAdministrator() {
        return runAsAdministrator;
    }

    public Integer getRunAsAdministratorID() {
        return runAsAdministratorID;
    }

    public String getComment() {
        return comment;
    }

    public boolean applyToFutureEvents() {
        return applyToFutureEvents;
    }

    public boolean pauseTESCollection() {
        return pauseTESCollection;
    }

    public int getHostType() {
        return hostType;
    }

    /**
     * Narrows the stored Long through IntegerUtilities for the page.
     */
    public Integer getSmartFolderID() {
        return IntegerUtilities.longToInteger(smartFolderID);
    }

    public Integer getHostGroupID() {
        return hostGroupID;
    }

    public Integer getHostSecurityProfileID() {
        return hostSecurityProfileID;
    }

    public Integer getHostID() {
        return hostID;
    }

    public int getCriteriaType() {
        return criteriaType;
    }

    public List<RecentComment> getRecentComments() {
        return recentComments;
    }

    public boolean canEdit() {
        return editable;
    }

    public boolean canRun() {
        return canRun;
    }

    /**
     * Like the other list and tree getters, this one assumes processRequest has set
     * hostFilterLists.
     */
    public List<SmartFolder> getSmartFolders() {
        return hostFilterLists.getSmartFolders();
    }

    public List<HostGroup> getHostGroups() {
        return hostFilterLists.getHostGroups();
    }

    public List<SecurityProfile> getSecurityProfiles() {
        return hostFilterLists.getSecurityProfiles();
    }

    public List<LightHost> getHosts() {
        List<LightHost> list= hostFilterLists.getHosts();
        // The invalid-host placeholder goes first, at index 0, in the list that hostFilterLists
        // returns.
        if(invalidHost != null) {
            list.add(0, invalidHost);
        }
        return list;
    }

    public TreeviewItem getSmartFolderTreeRoot() {
        return hostFilterLists.getSmartFolderTreeRoot();
    }

    public TreeviewItem getHostGroupTreeRoot() {
        return hostFilterLists.getHostGroupTreeRoot();
    }

    public TreeviewItem getSecurityProfileTreeRoot() {
        return hostFilterLists.getSecurityProfileTreeRoot();
    }

    ////////////////////////////////////////////
    //
    //	Collection Classes
    //
    ////////////////////////////////////////////
    public class RecentComment
    {
        /**
         * Empty strings until the constructor sets them.
         */
        String id= "";
        String value= "";
        public RecentComment(String id, String value) {
            this.id= id;
            this.value= value;
        }

        public String getId() {
            return id;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     *	Get the correct text for the criteria based on the criteratType
     */
    public String getBaselineCriteria() {
        return rm.getString("autoTagRules.criteriaType.tes.baseline.long");
    }
    public String getCloudCriteria() {
        return rm.getString("autoTagRules.criteriaType.tes.cloud.long");
    }
    public String getTESCriteria() {
        // Puts the resolved TES hostname into the message, which is empty when the rule has no
        // criteria host ID.
        return rm.format("autoTagRules.criteriaType.tes.local.long", new Object[] {tesHostname});
    }
    public String getXMLCriteriaHTML() {
        // Opened only for T0 types and closed in the finally; con itself is closed by
        // try-with-resources.
        T0Connection con0= null;
        try (TNConnection con= this.context.beginConnection()) {

            // Only criteria type 1 is described; every other type gets the fallback text.
            if(currentAutoTagRule.getCriteriaType() != 1) {
                return rm.getString("autoTagRuleProperties.unableToDescribeCriteria");
            }

            int type= currentAutoTagRule.getTypeMask();
            String xml= currentAutoTagRule.getCriteriaXML();
            // Wrapping the fragment in a single root element lets criteria with several top-level
            // elements parse.
            String template= "<xml>"+xml+"</xml>";
            Document document= StringUtilities.parseXmlFile(template, false);
            // Matches "same" elements in three spellings of case.
            NodeList sameNodes= XPathHelper.selectNodeList(document, "*//same|*//Same|*//SAME");
            if(sameNodes.getLength() <= 0) {
                return rm.getString("autoTagRuleProperties.unableToDescribeCriteria");
            }

            List<Number> similarIDs= new ArrayList<Number>();
            for(int i= 0; i < sameNodes.getLength(); i++) {
                Element e= (Element)sameNodes.item(i);
                try {
                    Types.Type pkColumnType= SelectionUtilities.getPKColumnType(type);
                    // Each id attribute is parsed according to the type's primary key column:
                    // BIGINT gives a Long, INTEGER gives an Integer, and any other type adds
                    // nothing.
                    if(pkColumnType.equals(Types.Type.BIGINT)) {
                        similarIDs.add(Long.valueOf(e.getAttribute("id")));
                    } else if(pkColumnType.equals(Types.Type.INTEGER)) {
                        similarIDs.add(Integer.valueOf(e.getAttribute("id")));
                    }
                } catch (Exception pe) {
                    // A bad id is logged and skipped, so one bad entry does not stop the others.
                    log.warn("Unable to parse int", pe);
                }
            }

            // If no ID could be parsed, there is nothing to list.
            if(similarIDs.size() <= 0) {
                return rm.getString("autoTagRuleProperties.unableToDescribeCriteria");
            }

            final AutoTagRulesBean.AutoTagRulesCustomization customization= AutoTagRulesBean.getCustomizationForType(type);
            if(customization == null) {
                // Thrown inside the try, so it ends in the log and the fallback message.
                throw new Exception("Unable to find customization for type "+type);
            }
            String objectSingular= customization.getObjectSingular().getString(locale);
            String objectPlural= customization.getObjectPlural().getString(locale);
            List<SelectionUtilities.PropertySet> propertySets= SelectionUtilities.getPropertySet(type);
            CommaSpaceSeparatedStringBuilder similarProperties= new CommaSpaceSeparatedStringBuilder();
            // Each propertyset key is checked against the type's property sets, and the localized
            // names of the matches are joined with comma-space separators.
            NodeList psNodes= XPathHelper.selectNodeList(document, "*//propertyset|*//propertySet|*//PropertySet|*//PROPERTYSET");
            for(int i= 0; i < psNodes.getLength(); i++) {
                Element e= (Element)psNodes.item(i);
                try {
                    String key= e.getAttribute("key");
                    for(SelectionUtilities.PropertySet ps : propertySets) {
                        if(ps.getKey().equals(key)) {
                            similarProperties.append(ps.getString(locale));
                        }
                    }
                } catch (Exception pe) {
                    log.warn("Unable to parse int", pe);
                }
            }

            List<ITagableObject> matches= new ArrayList<ITagableObject>();
            // T0 types need their own connection; for other types the same connection is passed in
            // both places.
            if(SelectionUtilities.isT0(type)) {
                con0= this.context.beginT0Connection();
            }

            // The batch select is limited to primary keys IN the parsed IDs, and the callback
            // gathers every object it is given.
            SelectionUtilities.doBatchSelect(type, 0L, null, (crit, tableName, primaryKeyColumn, pkColumnType, tagSetIDColumn) ->
                    crit.where(primaryKeyColumn, Where.IN, pkColumnType, similarIDs.toArray()), (found, con1, taggableObjectCon)  -> {
                matches.addAll(found);
                return true;
            }, con, con0 != null ? con0 : con);

            String pk= SelectionUtilities.getPK(type);
            Map<Number, ITagableObject> mappedMatches= new HashMap<Number, ITagableObject>();
            for(ITagableObject m : matches) {
                // Keyed by the primary key property so that each parsed ID can be looked up in
                // order.
                mappedMatches.put((Number)m.getProperty(pk), m);
            }

            StringBuilder sb= new StringBuilder();
            // The singular noun is used when exactly one ID was parsed; for example, three IDs
            // give the plural.
            sb.append(rm.format("autoTagRuleProperties.similarPreamble", new Object[] {similarProperties, (similarIDs.size() == 1) ? objectSingular: objectPlural}));
            sb.append("<br />");
            sb.append("<br />");
            String preLink= SelectionUtilities.getViewer(type);
            boolean unknownShown= false;
            // More than 20 IDs are wrapped in a fixed-size scrolling box; the closing tag below
            // uses the same test so the markup stays balanced.
            if(similarIDs.size() > 20) {
                sb.append("<div style=\"height:125px;width:360px;overflow:auto;\" class=\"control_border\">");
            }
            sb.append("<div style=\"padding:2px;\">");
            for(Number id : similarIDs) {
                ITagableObject o= mappedMatches.get(id);
                // IDs with no matching object are listed as unknown, and the flag adds an
                // explanation after the list.
                if(o == null) {
                    unknownShown= true;
                    sb.append(rm.format("autoTagRuleProperties.unknownObject", new Object[] {objectSingular, String.valueOf(id)}));
                } else {
                    // Known objects link to the type's viewer with the ID appended to its prefix.
                    sb.append("<a href=\"javascript:void(0)\" onclick=\"windowOpen('"+preLink+id.intValue()+"', "+true+", "+460+", "+540+");\">");
                    sb.append(rm.format("autoTagRuleProperties.knownObject", new Object[] {objectSingular, String.valueOf(id)}));
                    sb.append("</a>");
                }
                sb.append("<br />");
            }
            if(similarIDs.size() > 20) {
                sb.append("</div>");
            }
            sb.append("</div>");
            sb.append("<br />");
            sb.append("<br />");
            if(unknownShown) {
                sb.append(rm.format("autoTagRuleProperties.unknownDescription", new Object[] {objectPlural}));
            }
            return sb.toString();

        } catch (Exception e) {
            // Any failure is logged, and the method ends with the fallback text below.
            log.warn("Unable to describe the criteria", e);
        } finally {
            this.context.close(con0);
        }

        return rm.getString("autoTagRuleProperties.unableToDescribeCriteria");
    }

    /*
     *	The width of the screen
     */
    public static int getWidth(ResourceManager rm) {
        // Looks up the wide screen width for this screen in the current locale.
        return new CommonBean.Width(rm.getLocale()).screenWidthWide(CoreNamespace.CNS, "autoTagRuleProperties");
    }

    ////////////////////////////////////////////
    //
    //	External Entity Link
    //
    ////////////////////////////////////////////
    public String getAdministratorLink() {
        // With no run-as administrator ID there is no name to show.
        if (runAsAdministratorID == null) {
            return "";
        } else {
            // The link is offered only with the view right or when viewers look at themselves; the
            // name is HTML-encoded in both branches.
            if(can(Rights.Right.ADMINISTRATOR_VIEW) || (context.getUserInfo().getID().equals(runAsAdministratorID))) {
                StringBuilder sb = new StringBuilder();
                sb.append("<a href='#' onclick='doAdministratorProperties(" + runAsAdministratorID + ");'>");
                sb.append(EncodingUtilities.encodeHTML(runAsAdministrator));
                sb.append("</a>");
                return sb.toString();
            } else {
                return EncodingUtilities.encodeHTML(runAsAdministrator);
            }
        }
    }

    public boolean showAllHostsForUserAssigned() {
        // True unless the impersonated role's host view value is 1; for example, a value of 0
        // gives true here and false in showMyHostsForUserAssigned.
        return (Security.hostViewAllowed(context.impersonateRole(assignedUserRoleInfo))) != 1;
    }

    public boolean showMyHostsForUserAssigned() {
        // True unless the impersonated role's value is 0; any value other than 0 or 1 makes both
        // methods return true.
        return (Security.hostViewAllowed(context.impersonateRole(assignedUserRoleInfo))) != 0;
    }

}
