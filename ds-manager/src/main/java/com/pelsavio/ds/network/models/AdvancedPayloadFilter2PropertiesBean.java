/*
 * Backs an editor-only screen that creates or edits a payload filter record and its named metadata
 * entries, all driven by processRequest in one pass. On first display it copies stored values into
 * fields. CHECKOUT and CANCELCHECKOUT each run in their own transaction. On postback the posted
 * form replaces the fields, and SAVE or CHECKIN validates, writes the filter and reconciles its
 * metadata in a single transaction. Every request ends by reloading connection types, metadata and
 * summary fields for rendering. The metadata accessors serve both the form and the save logic
 * through slot indexes 0 to METADATA-1.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.ValidationUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.RuleGroupPeer;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.NetworkHostPeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Metadata;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataPeer;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AdvancedPayloadFilter2PropertiesBean extends ScreenBean  {
	/**
	 * Number of metadata slots on the form; every metadata loop runs over indexes 0 to 49, so a
	 * posted row with a higher index is never read or saved.
	 */
	public static final int METADATA = 50;
	/**
	 * Set in processRequest from the create right (new filter) or update right (existing filter);
	 * it gates saving and feeds isEditable.
	 */
	private boolean editable = false;
	
    /**
     * An ID of 0 marks a filter not yet saved; isNew compares against it, and a successful save
     * replaces it with the stored ID.
     */
    private Integer	payloadFilter2ID = Integer.valueOf(0);

    private	String name = "";
    private String description = "";
    private	int severity = 2;
    private	Integer	connectionTypeID = null;
    private	int priority = 2;
    private	boolean	disableLog = false;
    private	boolean	logPacketDrop = true;
    private	boolean	logPacketModify = true;
    private	boolean	includePacketData = false;
    private	String ruleXML = "<!--Private    -->";
    /**
     * Only 0 or 1 is produced by this screen: the posted "passive" checkbox yields 1, and
     * isPassive reports mode == 1.
     */
    private	int mode = 0;
    /**
     * Stays null until loadPayloadFilter2Metadatas runs, and is loaded at most once per bean; the
     * metadata accessors treat null as having no stored rows.
     */
    private List<PayloadFilter2Metadata> payloadFilter2Metadatas = null;
    private	int type = 4;
    private	String gDL = "";
    private	boolean	confidential = true;
    private	boolean	assignByDefault = true;
    private	boolean	alertByDefault = false;
    private	boolean	requiresDependentAssignment = false;
    private boolean disableRecommendation = false;
    private boolean noIPS = false;
    private String source = "Trend Micro";
    private String minimumAgentVersion = "";
    private	boolean	requiresConfiguration = false;
    private	String requiresTBUIDs = "";
    private	String tags = "";
    
    /**
     * Filled near the end of processRequest, ordered by Name, unless the screen is closing; it
     * stays null in that case.
     */
    private	List<ConnectionType> connectionTypes = null;


    /**
     * Set on every request by createOrRetrievePayloadFilter2 and replaced by the saved object
     * after a commit; summary fields and isEditable read it.
     */
    private PayloadFilter2 currentPayloadFilter2 = null;

    public static final int DIALOG_DEFAULT_WIDTH = 700;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;
    
    public static final int RAISE_ALERT_NEVER = 0;
    public static final int RAISE_ALERT_ANY_HOST = 1;
    public static final int RAISE_ALERT_SPECIFIC_HOST = 2;


    public boolean processRequest() throws ModelException {
//      screen requires editor mode
    	if(!isEditorMode()){
    		throw new ModelException("Editors only");
    	}	
    	payloadFilter2ID = getParameterAsInteger("payloadFilter2ID");
    	// Computed after the ID is read, because isNew depends on payloadFilter2ID.
    	editable = can(isNew() ? NetworkPluginConstants.PAYLOAD_FILTER_CREATE : NetworkPluginConstants.PAYLOAD_FILTER_UPDATE);
        TNConnection connection = null;
    	
//    	  retrieve data
    	try{
	    	// Any failure while loading is rethrown as a ModelException, and the connection is
	    	// closed in finally either way.
	    	connection = context.beginConnection();
	        payloadFilter2ID =  getParameterAsInteger("payloadFilter2ID");
	        currentPayloadFilter2 = PayloadFilter2Peer.createOrRetrievePayloadFilter2(this, connection);
	        
	        
	        // Stored values are copied only on first display; on postback the posted fields
	        // overwrite all of these fields further down.
	        if (!isPostback()) {
	
	        	if (isNew()){
	        		// A new filter is given a unique name based on the localized default name.
	        		name = PayloadFilter2Peer.getUniqueName(rm.getString("payloadFilter2Properties.new.name"), connection);
	        	}
	        	else {
	        		PayloadFilter2 payloadFilter2 = PayloadFilter2Peer.retrieveByPK(payloadFilter2ID, connection);
	        		name = payloadFilter2.getName();
	        		description = payloadFilter2.getDescription();
	        		connectionTypeID = payloadFilter2.getConnectionTypeID();
	        		priority = payloadFilter2.getPriority();
	        		severity = payloadFilter2.getSeverity();
	        		mode = payloadFilter2.getMode();
	        		disableLog = payloadFilter2.getDisableLog();
	        		logPacketDrop = payloadFilter2.getLogPacketDrop();
	        		logPacketModify = payloadFilter2.getLogPacketModify();
	        		includePacketData = payloadFilter2.getIncludePacketData();
	        		// Unlike the other getters, the rule XML is read through the connection.
	        		ruleXML = payloadFilter2.getRuleXML(connection);
	        		type = payloadFilter2.getType();
	        		gDL = payloadFilter2.getGDL();
	        		confidential = payloadFilter2.getConfidential();
	        		assignByDefault = payloadFilter2.getAssignByDefault();
	        		alertByDefault = payloadFilter2.getAlertByDefault();
	        		requiresDependentAssignment = payloadFilter2.getFlagRequiresDependentFilterForAssignment();
	        		disableRecommendation = payloadFilter2.getFlagDisableRecommendation();
	        		noIPS = payloadFilter2.getFlagNoIPS();
	        		source = payloadFilter2.getSource();
	        		minimumAgentVersion = payloadFilter2.getMinimumAgentVersion();
	        		requiresConfiguration = payloadFilter2.getRequiresConfiguration();
	        		requiresTBUIDs = payloadFilter2.getRequiresTBUIDs();
	        		tags = payloadFilter2.getTags();
	        	}
	        }
	        
	        
    	}
		catch(Exception ex){
			throw new ModelException("Error loading data", ex);
		}
		finally{
			context.close(connection);
		}
		
		
    	// The command is recognised either as the screen command or as the editorModeCommand
    	// parameter.
    	if (isCommand("CHECKOUT") || getParameterAsString("editorModeCommand").equals("CHECKOUT"))
    	{
            TNTransaction transaction = null;
    		try
    		{
                // A failure is logged and shown as an error message rather than thrown, so the
                // rest of the request still runs.
                transaction	= context.beginTransaction();
                // Check out the payload filter
                List<PayloadFilter2> checkedInPayloadFilter2s = new ArrayList<PayloadFilter2>();
                checkedInPayloadFilter2s.add(PayloadFilter2Peer.retrieveByPK(payloadFilter2ID, transaction));
                SourceControlUtilities.checkOutOne(checkedInPayloadFilter2s, transaction);
                // Notifies the opener window before the commit.
                onloadPostOpener();
                context.commit(transaction);
    		}
    		catch (Exception e)
    		{
    			log.error("Error unable to check out: ", e);
                setMessage(Severity.ERROR, e.getMessage());
    		}
            finally
            {
                context.rollback(transaction);
            }
    	}
    	else
    	
    	if (isCommand("CANCELCHECKOUT")  || getParameterAsString("editorModeCommand").equals("CANCELCHECKOUT"))
    	{
    		if (isEditorMode())
    		{
                TNTransaction transaction = null;
        		try
        		{
	                // Same pattern as check-out: errors become a screen message, and the finally
	                // block rolls back any uncommitted work.
	                transaction = context.beginTransaction();

	                // Cancel the check out of the payload filter
	                List<PayloadFilter2> checkedOutPayloadFilter2s = new ArrayList<PayloadFilter2>();
	                checkedOutPayloadFilter2s.add(PayloadFilter2Peer.retrieveByPK(payloadFilter2ID, transaction));
	                SourceControlUtilities.cancelCheckOutOne(checkedOutPayloadFilter2s, transaction);
	                onloadPostOpener();
	                context.commit(transaction);
        		}
        		catch (Exception e)
        		{
        			log.error("Error unable to check out: ", e);
	                setMessage(Severity.ERROR, e.getMessage());
        		}
    			finally
    			{
    				context.rollback(transaction);
    			}
    		}
    	}
    	
    	
    	
    	
//      process parameters
        if (isPostback()) {
        	
            name =  getParameterAsString("name");
            description = getParameterAsString("description");
            severity =  getParameterAsInt("severity");
            connectionTypeID =  getParameterAsInteger("connectionTypeID");
            priority =  getParameterAsInt("priority");
            ruleXML = getParameterAsString("ruleXML");
            // Reset first, so an unchecked passive box gives mode 0.
            mode = 0;
            if (getParameterAsBoolean("passive")) {
            	mode = 1;
            }
            disableLog =  getParameterAsBoolean("disableLog");
            logPacketDrop =  getParameterAsBoolean("logPacketDrop");
            logPacketModify =  getParameterAsBoolean("logPacketModify");
            includePacketData =  getParameterAsBoolean("includePacketData");
            type = getParameterAsInt("type");
            gDL = getParameterAsString("gDL");
            confidential = getParameterAsBoolean("confidential");
            assignByDefault = getParameterAsBoolean("assignByDefault");
            alertByDefault = getParameterAsBoolean("alertByDefault");
            requiresDependentAssignment = getParameterAsBoolean("requiresDependentAssignment");
            disableRecommendation = getParameterAsBoolean("disableRecommendation");
            noIPS = getParameterAsBoolean("noIPS");
            source =  getParameterAsString("source");
            minimumAgentVersion =  getParameterAsString("minimumAgentVersion");
            requiresConfiguration = getParameterAsBoolean("requiresConfiguration");
            requiresTBUIDs = getParameterAsString("requiresTBUIDs");
            tags = getParameterAsString("tags");
            // The command's argument is the ID of the newly created connection type, and it
            // overrides the posted one.
            if (isCommand("CONNECTION_TYPE_CREATED")) {
	    		connectionTypeID = getArgumentsAsInteger();
            }
            	
	            
            // SAVE and CHECKIN share this path; CHECKIN also opens the check-in dialog after a
            // successful commit. Without the right, only a rights error is shown.
            if (isCommand("SAVE") || isCommand("CHECKIN")) {
            	if (editable) {
		            try {
			            // Exceptions leave the transaction block without a commit.
			            // ValidationException shows its own message, integrity violations show a
			            // name-in-use warning, and anything else shows a generic create or save
			            // error.
			            try (TNTransaction transaction = context.beginTransaction()) {
			                // Before we try to save, first make sure the chosen dependencies are valid.
			                if (requiresTBUIDs.length() > 0) {
			                     // The dependency list is comma separated; each entry must be
			                     // non-empty and equal the TBUID of an existing filter. Example:
			                     // ",a" splits into "" and "a" and fails as blank. Java's split
			                     // drops trailing empty strings, so "a," passes as just "a".
			                     for (String s : requiresTBUIDs.split(",")) {
			                          if (s.length() == 0) {
			                              throw new ValidationException(PlatformResources.ERROR_INVALID_DEPENDENCY_BLANK);
										  }
			                          // An unknown TBUID raises the blank-dependency message,
			                          // formatted with the offending value.
			                          if (PayloadFilter2Peer.doCount(new Criteria().where("TBUID", s), transaction) == 0) {
			                              throw new ValidationException(PlatformResources.ERROR_INVALID_DEPENDENCY_BLANK.setFormatObjects(new Object[] {
			                                  s
			                              }));
										}
									}
								}
			
			                // Collects the non-empty metadata names, rejecting duplicates and
			                // names that are not valid variable names; empty slots are skipped.
			                // The set is later passed to GDL validation.
			                HashSet<String> names = new HashSet<String>();
							for (int i = 0; i < METADATA; i++) {
								if (getMetadataName(i).length() > 0) {
			                         if (names.contains(getMetadataName(i))) {
			                             throw new ValidationException(PlatformResources.ERROR_METADATA_NAME_UNIQUE);
			                         }
								if (!ValidationUtilities.isValidVariableName(getMetadataName(i))) {
									throw new ValidationException(PlatformResources.ERROR_METADATA_NAME_MUST_BE_VARIABLE);
								}
			                         names.add(getMetadataName(i));
								}
							}
			
			                PayloadFilter2	payloadFilter2 = null;
							if (isNew()) {
								payloadFilter2 = new PayloadFilter2();
							}
							else {
								payloadFilter2 = PayloadFilter2Peer.retrieveByPK(payloadFilter2ID, transaction);
							}
			                if (isEditorMode()) {
			                     // A missing TBUID gets a fresh GUID and a missing version becomes
			                     // "0"; this runs before the self-dependency check, so a new
			                     // filter's generated TBUID is the one compared.
			                     if (payloadFilter2.getTBUID().length() == 0) {
			                         payloadFilter2.setTBUID( (new GUIDGenerator()).toString());
			                     }
			                     if (payloadFilter2.getVersion().length() == 0) {
			                         payloadFilter2.setVersion("0");
			                     }
							}
							payloadFilter2.setName(name);
							payloadFilter2.setDescription(description);
							payloadFilter2.setConnectionTypeID(connectionTypeID);
							payloadFilter2.setPriority(priority);
							payloadFilter2.setSeverity(severity);
							payloadFilter2.setMode(mode);
							payloadFilter2.setDisableLog(disableLog);
							payloadFilter2.setLogPacketDrop(logPacketDrop);
							payloadFilter2.setLogPacketModify(logPacketModify);
							payloadFilter2.setIncludePacketData(includePacketData);
							payloadFilter2.setType(type);
							payloadFilter2.setRuleXML(ruleXML, transaction);
							payloadFilter2.setGDL(gDL);
							payloadFilter2.setConfidential(confidential);
							payloadFilter2.setAssignByDefault(assignByDefault);
							payloadFilter2.setAlertByDefault(alertByDefault);
							payloadFilter2.setFlagRequiresDependentFilterForAssignment(requiresDependentAssignment);
							payloadFilter2.setFlagDisableRecommendation(disableRecommendation);
							payloadFilter2.setFlagNoIPS(noIPS);
							payloadFilter2.setSource(source);
							payloadFilter2.setMinimumAgentVersion(minimumAgentVersion);
							payloadFilter2.setRequiresConfiguration(requiresConfiguration);
							payloadFilter2.setTags(tags);
			                // The tags are read back after setTags, so the screen shows the value
			                // as the record holds it.
			                tags = payloadFilter2.getTags();
			
			                if (requiresTBUIDs.length() > 0) {
			                     for (String s : requiresTBUIDs.split(",")) {
			                          // A filter may not list its own TBUID as a dependency.
			                          if (s.equals(payloadFilter2.getTBUID())) {
			                              throw new ValidationException(PlatformResources.ERROR_INVALID_DEPENDENCY_SELF);
										}
									}
			                 }
							payloadFilter2.setRequiresTBUIDs(requiresTBUIDs);
							payloadFilter2.setUserEdited(true);
			                // The record validation runs first, then the GDL check against the
			                // metadata names; either failure aborts before save, and nothing is
			                // committed.
			                payloadFilter2.validate(transaction);
			                GDLUtilities.validateGDL(gDL, names);
							payloadFilter2.save(transaction);
							if (isNew()) {
								payloadFilter2.auditCreated(transaction);
							}
							else {
								payloadFilter2.auditUpdated(transaction);
							}
							// From here on isNew() returns false even for a filter created in this
							// request, so the later !isNew() branches run for it too.
							payloadFilter2ID = payloadFilter2.getPayloadFilter2ID();
			
							// For a filter created in this request, the metadata list is loaded
							// here with the newly assigned ID.
							loadPayloadFilter2Metadatas(transaction);
							HashSet<String>	existingNamesUpdated = new HashSet<String>();
			
							// Reconciles stored rows with the form. A stored row whose name
							// appears in any slot gets that slot's editable flag and value, plus a
							// GUID if it has none; otherwise the row is deleted. Example: stored
							// {a,b} and form {a,c} updates a, deletes b, and c is created by the
							// next loop.
							for (PayloadFilter2Metadata meta : payloadFilter2Metadatas) {
								boolean	found = false;
								for (int i = 0; i < METADATA; i++) {
									if (getMetadataName(i).equals(meta.getName())) {
										found = true;
				                         if (meta.getTBUID().length() == 0) {
				                             meta.setTBUID( (new GUIDGenerator()).toString());
				                         }
										meta.setUserEditable(isMetadataUserEditable(i));
										meta.setValue(getMetadataValue(i));
										meta.save(transaction);
										existingNamesUpdated.add(meta.getName());
									}
								}
								if (!found) {
									meta.delete(transaction);
								}
							}
			
							// Each named slot that matched no stored row becomes a new metadata
							// row with a fresh GUID, linked to the saved filter.
							for (int i = 0; i < METADATA; i++) {
								if (getMetadataName(i).length() > 0 && !existingNamesUpdated.contains(getMetadataName(i))) {
									PayloadFilter2Metadata	meta = new PayloadFilter2Metadata();
				                     meta.setTBUID( (new GUIDGenerator()).toString());
									meta.setPayloadFilter2ID(payloadFilter2.getPayloadFilter2ID());
									meta.setName(getMetadataName(i));
									meta.setUserEditable(isMetadataUserEditable(i));
									meta.setValue(getMetadataValue(i));
									meta.save(transaction);
								}
							}
			
							if (!isNew()) {
								// Flags every host using this filter for an update inside the same
								// transaction; the host scheduler is poked only after the commit.
								NetworkHostPeer.requireUpdateOnAllHostsUsingPayloadFilter2(payloadFilter2.getPayloadFilter2ID(), transaction);
							}
			
							context.commit(transaction);
							currentPayloadFilter2 = payloadFilter2;
							if (!isNew()) {
								pokeScheduler(JobScheduler.Type.HOST);
							}
			                // After the commit, clears the rule group cache and refreshes the
			                // opener's menu.
			                RuleGroupPeer.clearCache(context);
							onloadRefreshOpenerMenu();
			                onloadPostOpener();
							// An argument of CLOSE closes the dialog; otherwise the screen is
							// marked unchanged and stays open.
							if ("CLOSE".equals(getArgumentsAsString())) {
								onloadClose();
							}
							else {
								setChanged(false);
							}
			
							if (isCommand("CHECKIN")) {
								onloadCustom("openCheckInDialog();");
			                 }
					}
		            }
		            catch (ValidationException ex) {
		                setMessage(Severity.ERROR, ex.getMessage(locale));
					}
		            catch (Exception e) {
		                // Any integrity constraint violation is reported as the filter name
		                // already being in use.
		                if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
		                    setMessage(Severity.WARNING, rm.getString("error.payloadFilter2NameInUse"));
						}
		                else {
		                    log.error("Unable to save: ", e);
							if (isNew()) {
								setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
							}
							else {
								setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
							}
						}
					}
            	}
            	else {
	                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            	}
			}
        }

        // Runs on every request, including after a failed save, so the form can always be
        // rendered.
        TNConnection con = null;
        try{
        	con = context.beginConnection();
        	if (!isClosing()) {
         	   	Criteria	crit = new Criteria();
            	// Sorted by the Name column; the true argument is passed straight to orderBy.
            	crit.orderBy(ConnectionType.getSchemaTableStatic().get("Name"), true);
            	connectionTypes = ConnectionTypePeer.doSelect(crit, con);
            }
        	// A no-op if the metadata list was already loaded earlier in this request.
        	loadPayloadFilter2Metadatas(con);

        	// When connection types were skipped because the screen is closing, an unordered
        	// select of all types is passed instead.
        	currentPayloadFilter2.populateSummaryFields(SchedulePeer.doSelect(new Criteria(), con),
        			connectionTypes == null ? ConnectionTypePeer.doSelect(new Criteria(), con) : connectionTypes,
        				null,
        				CheckedOutObjectPeer.doSelect(new Criteria(), con),
        				null,
        				RuleContextPeer.doSelect(new Criteria(), con), 
        				null, 
        				con);
        }
        catch(Exception	ex) {
        	throw new ModelException("Error loading data", ex);
        }
        finally{
            context.close(con);
        }
    	  return true;
	}

   public Integer getPayloadFilter2ID() {
       return payloadFilter2ID;
   }

   public String getName() {
       return name;
   }

   public String getDescription() {
       return description;
   }

   @Override
   public String getTitle() {
       // The localized title is formatted with the current name, whether that name was loaded or
       // posted.
       return rm.format("advancedPayloadFilter2Properties.title", new Object[] { name });
   }

   /**
    * True only while the ID is exactly 0.
    */
   public boolean isNew() {
       if (payloadFilter2ID.equals(Integer.valueOf(0))) {
           return true;
       }
       return false;
   }

    public int getPriority() {
        return priority;
    }

   public Integer getConnectionTypeID() {
       return connectionTypeID;
   }

   public List<ConnectionType> getConnectionTypes() {
       return connectionTypes;
   }

   public boolean isDisableLog() {
       return disableLog;
   }

   public boolean isIncludePacketData() {
       return includePacketData;
   }

   public boolean isLogPacketDrop() {
       return logPacketDrop;
   }

   public boolean isLogPacketModify() {
       return logPacketModify;
   }

   public String getRuleXML() {
       return ruleXML;
   }

   public int getSeverity() {
       return severity;
   }

   /**
    * Maps the numeric mode back to the passive checkbox.
    */
   public  boolean isPassive() {
       return mode == 1;
   }
   
   public boolean getNoIPS() {
       return noIPS;
   }
   
   /**
    * Loads at most once: a later call does nothing even if payloadFilter2ID has changed since. The
    * connection or transaction passed in is the one used for the select.
    */
   private void loadPayloadFilter2Metadatas(TNSession con) throws Exception{
       if(payloadFilter2Metadatas == null){
           payloadFilter2Metadatas	= new ArrayList<PayloadFilter2Metadata>();
           payloadFilter2Metadatas = PayloadFilter2MetadataPeer.doSelectWherePayloadFilter2ID(payloadFilter2ID, con);
       }
   }

   public int getType() {
       return type;
   }

   public String getGDL() {
       return gDL;
   }

   public boolean isConfidential() {
       return confidential;
   }

   /**
    * On postback, reads the posted checkbox for slot i; otherwise reads the i-th stored row. A
    * slot past the stored rows defaults to editable.
    */
   public boolean isMetadataUserEditable(int i) {
	   if (isPostback()) {
		   return getParameterAsBoolean("metadata_userEditable_" + i);
	   }
	   else
	   if (payloadFilter2Metadatas != null && payloadFilter2Metadatas.size() > i) {
		   return payloadFilter2Metadatas.get(i).getUserEditable();
	   }
       return true;
   }

   /**
    * On postback, returns the posted name for slot i; otherwise the i-th stored name, or "" past
    * the end. An empty name marks the slot as unused for both validation and saving.
    */
   public String getMetadataName(int i) {
	   if (isPostback()) {
		   return getParameterAsString("metadata_name_" + i);
	   }
	   else
	   if (payloadFilter2Metadatas != null && payloadFilter2Metadatas.size() > i) {
		   return payloadFilter2Metadatas.get(i).getName();
	   }
       return "";
   }

   /**
    * Same source rules as getMetadataName, with "" for a slot that has neither a posted nor a
    * stored value.
    */
   public String getMetadataValue(int i) {
	   if (isPostback()) {
		   return getParameterAsString("metadata_value_" + i);
	   }
	   else
	   if (payloadFilter2Metadatas != null && payloadFilter2Metadatas.size() > i) {
		   return payloadFilter2Metadatas.get(i).getValue();
	   }
       return "";
   }

   public PayloadFilter2 getCurrentPayloadFilter2() {
       return currentPayloadFilter2;
   }

   public boolean isAssignByDefault() {
       return assignByDefault;
   }
   
   public boolean isRequiresDependentAssignment() {
       return requiresDependentAssignment;
   }

   public boolean isDisableRecommendation() {
       return disableRecommendation;
   }

   public boolean isAlertByDefault() {
       return alertByDefault;
   }

   /**
    * Returns "" when the filter has no issued date; otherwise the date is formatted through the
    * screen context.
    */
   public String getCurrentPayloadFilterIssuedString() {
	   if (getCurrentPayloadFilter2().getIssued() == null) {
		   return "";
	   }
	   return DateUtilities.getDate(context, 	getCurrentPayloadFilter2().getIssued());
}

    public String getSource() {
        return source;
    }

    public String getMinimumAgentVersion() {
        return minimumAgentVersion;
    }

    public boolean getRequiresConfiguration() {
        return requiresConfiguration;
    }

    public	String getRequiresTBUIDs() {
		return requiresTBUIDs;
	}

	/**
	 * Editing needs both the create or update right and a filter that is not in the checked-in
	 * state under version control; a null current filter counts as not checked in.
	 */
	public boolean isEditable() {
		if (!editable) {
			return false;
		}
		
		if (currentPayloadFilter2 != null && currentPayloadFilter2.isSummaryVersionControlCheckedIn()) {
			return false;
		}
		return true;
	}

	public String getTags() {
		return tags;
	}
}
