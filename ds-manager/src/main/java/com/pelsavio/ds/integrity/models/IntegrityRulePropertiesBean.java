/*
 * Drives the properties dialog for one integrity rule: it loads or creates the rule, decides
 * whether the user may edit it, and handles the SAVE and TOCUSTOM commands on postback.
 * processRequest runs in three phases. First it fetches the rule and its default settings. Then it
 * reads posted values or the stored settings. Last it loads the stored copy of the rule, its
 * metadata, its GDL form and the security profiles and hosts that use it. The getters then serve
 * those results to the screen, and the inner MetadataValueProvider lets GDLUtilities read metadata
 * values and editability through this bean.
 */
package com.pelsavio.ds.integrity.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.util.IMetadataValueProvider;
import com.dranotix.manager.core.util.OverrideUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.gdl.exceptions.GDLValidationException;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.core.command.IntegrityRuleSaveCommand;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleBeanConstantMap;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadata;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataPeer;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * The bean keeps per-request state in its fields, so the getters only return meaningful data after
 * processRequest has run; most of them read theIntegrityRule or additionalParameters and would
 * throw if called before it.
 */
public class IntegrityRulePropertiesBean extends com.dranotix.manager.webclient.ScreenBean
{
	
    /**
     * Prefix for this screen's resource keys, e.g. SCREEN_SETTING_KEY + "title" gives
     * "integrityRuleProperties.title".
     */
    public static final String SCREEN_SETTING_KEY = "integrityRuleProperties.";
    
    /**
     * The rule being edited, holding posted values on postback; for an existing rule it is the row
     * fetched by createOrRetrieveIntegrityRule.
     */
    private IntegrityRule theIntegrityRule = null;
    /**
     * Template settings such as baseDirectory or baseKey, first filled with defaults and later
     * replaced by values parsed from the rule XML; the configuration getters below read from it by
     * key.
     */
    private com.dranotix.commoncore.general.ParametersImpl additionalParameters = null;
    
    /**
     * Parsed GDL, built either from the stored authoritative rule for display or from the posted
     * rule during save.
     */
    private Document gDLDocument = null;
    /**
     * Filled by GDLUtilities.prepairGDL together with the two radio-group lists, whose entries
     * line up by index.
     */
    private List<String> gDLNamedControls = new ArrayList<String>();
    private List<String> gDLRadioGroups = new ArrayList<String>();
    private List<Integer> gDLRadioGroupLengths = new ArrayList<Integer>();
    /**
     * Loaded at most once per bean by loadIntegrityRuleMetadatas; null until then, which
     * getMetadataValue and isMetadataEditable treat as "no metadata".
     */
    private List<IntegrityRuleMetadata> integrityRuleMetadatas = null;
    /**
     * Security profiles and hosts stay null for a new rule or when the dialog is closing, because
     * the queries that fill them are skipped.
     */
    private List<LightSecurityProfile> securityProfiles = null;
    private List<LightHost> hosts = null;
    /**
     * Gains INTEGRITY_RULE_UPDATE on each processRequest call, whatever the rule's state.
     */
    private List<Rights> rightlist = new ArrayList<Rights>();     
   
    /**
     * Stored version of the rule, re-read after any save; a blank IntegrityRule when the rule is
     * new or the dialog is closing.
     */
    private IntegrityRule currentIntegrityRule = null;
    
    /**
     * Kept across requests from the "autoAssign" parameter; when true, a successful save tells the
     * opener to assign the rule.
     */
    private boolean autoAssign =false;
    /**
     * True only when the user holds the create or update right and the IM feature is licensed;
     * SAVE is refused otherwise.
     */
    private boolean editable =false;
    /**
     * Details section taken from the authoritative rule's GDL by GDLUtilities.parseDetails.
     */
    private Document details = null;
    /**
     * DIALOG_DEFAULT_WIDTH is the fallback passed to screenWidth in getWidth.
     */
    public static final int DIALOG_DEFAULT_WIDTH = 700;
    public static final int DIALOG_DEFAULT_HEIGHT = 590;

    /* Templates */
    public static final int TEMPLATE_OFF = 0;
    /**
     * Template codes are compared with the "previousTemplate" parameter and the "template"
     * setting; TEMPLATE_OFF (0) means no template, so TOCUSTOM is ignored.
     */
    public static final int TEMPLATE_BASEDIRECTORY = 1;
    public static final int TEMPLATE_REGISTRY_VALUE = 2;
    public static final String TEMPLATE_NAME_BASEDIRECTORY = "BASEDIRECTORY";
    public static final String TEMPLATE_NAME_REGISTRY_VALUE = "REGISTRY_VALUE";

    /* Registry constants */
    public static final String HKEY_CLASSES_ROOT  = "HKEY_CLASSES_ROOT"; 
    public static final String HKEY_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE";
    public static final String HKEY_USERS         = "HKEY_USERS";
    public static final String HKEY_CURRENT_CONFIG = "HKEY_CURRENT_CONFIG";
    public static final String HKEY_DEFAULT = HKEY_CLASSES_ROOT;
    /**
     * Refers to the same array object as IntegrityRuleBeanConstantMap.BASE_KEY_ROOTS, since array
     * assignment shares the reference.
     */
    public static final String BASE_KEY_ROOTS[] = IntegrityRuleBeanConstantMap.BASE_KEY_ROOTS;
   
    /* (non-Javadoc)
     * @see com.dranotix.manager.webclient.ScreenBean#processRequest()
     */
    public boolean processRequest() throws com.dranotix.commoncore.webclient.util.ModelException
    {
        // Three separate connections are opened and closed in turn, so no connection is held open
        // across the save command or the user-rights checks.
        TNConnection con = null;

        try
        {
            con = context.beginConnection();

            /* Step 1: Retrieve Integrity Rule. Do this first thing
             * because necessary for title.
             */
            theIntegrityRule = IntegrityRulePeer.createOrRetrieveIntegrityRule(this,con);
            
            // Load up set of additional parameters
            additionalParameters = new ParametersImpl();
            // Defaults are installed before the postback or stored-XML branches, so a new rule or
            // an authoritative rule still has a value for every setting.
            IntegrityRule.populateDefaultAdditionalParameters(additionalParameters);
            
                        /* Check override warning */
            String
            overrideWarning = OverrideUtilities.getOverrideWarning
            (rm.getString("all.objects.IntegrityRule"), "IntegrityRuleID", getParameterAsInteger("integrityRuleID"),
                    "HostID", getParameterAsInteger("hostID"), "SecurityProfileID", getParameterAsInteger("securityProfileID"), locale,  COUNTER_INSTANCE, con);

            // The warning only fills the message slot; it can be replaced later by save errors or
            // kept, which suppresses the requires-configuration warning further down.
            if (overrideWarning != null)
            {
                setMessage(ScreenBean.Severity.WARNING, overrideWarning);
            }

        }
        catch (Exception ex)
        {
            // Any failure in this first phase aborts the request, since later steps cannot run
            // without theIntegrityRule.
            throw new ModelException( "Error loading data", ex );
        }finally {
            context.close(con);
        }
        
        /* Step 2: Get whether rule is editable. */
        Rights right = isNew() ? IntegrityPluginConstants.INTEGRITY_RULE_CREATE : IntegrityPluginConstants.INTEGRITY_RULE_UPDATE;
        // isNew chooses the right: INTEGRITY_RULE_CREATE for a rule not yet stored,
        // INTEGRITY_RULE_UPDATE otherwise; both it and the license check must pass.
        editable =  Security.can(context, right)
        				&& com.dranotix.manager.core.ManagerGlobals.isLicensed(IntegrityPluginConstants.IM,context);
        rightlist.add(IntegrityPluginConstants.INTEGRITY_RULE_UPDATE);
        
        /* Keep track of auto-assign option */
        if (!isParameterNull("autoAssign"))
        {
        	// Only set when the parameter is present, so a missing parameter leaves the default
        	// false.
        	autoAssign = getParameterAsBoolean("autoAssign");
        }
        
        /* Step 3: Process SAVE and TOCUSTOM commands. */
        if (isPostback())
        {
        	/* Read parameters first. */
        	boolean validInputs = true;
            try
            {
                // Copies posted form values into theIntegrityRule and additionalParameters; a
                // ValidationException marks inputs invalid, which blocks both SAVE and TOCUSTOM
                // below.
                theIntegrityRule.readParameters(this, additionalParameters, context);
            }
            catch (ValidationException ve)
            {
                validInputs = false;
                setMessage(ScreenBean.Severity.ERROR, ve.getMessage(locale));
            }          
            
        	// SAVE needs valid inputs and, checked next, the edit right; without the right the
        	// user gets the rights error instead of a save attempt.
        	if(isCommand("SAVE") && validInputs)
        	{
        		if( editable)
                {
                    try
                    {
	                  //Do GDL Validation
	                  // Refresh the metadatas
	                TNConnection con1 = null;
	                     // Metadata must be loaded before getToSaveMetaDatas runs, because that
	                     // method only considers rows already in integrityRuleMetadatas.
	                     try
	                     {
	                         con1 = context.beginConnection();
	                         loadIntegrityRuleMetadatas(con1);
	                     }
	                     catch (Exception ex)
	                     {
	                         throw new com.dranotix.commoncore.webclient.util.ModelException( "Error loading data", ex );
	                     }
	                     finally {
	                         context.close(con1);
	                     }
	
	                 // Validates posted metadata against the posted GDL and keeps only modified
	                 // rows still used in it.
	                 List <IntegrityRuleMetadata> toSaveMetadatas = getToSaveMetaDatas(theIntegrityRule);
	                 
	                // isEditorMode is passed through to the save command together with the rule
	                // and the filtered metadata.
	                IntegrityRuleSaveCommand saveCommand = new IntegrityRuleSaveCommand(theIntegrityRule, toSaveMetadatas, isEditorMode(), context);

	                // Any failure here skips the opener and close handling below and goes to the
	                // matching catch block.
	                saveCommand.execute();
	                
	                /* Set appropriate close method. */
	                if (autoAssign)
	                {
	                	// Posts AUTOASSIGNINTEGRITYRULE with the rule ID as a string, e.g. "42",
	                	// so the opening screen can assign this rule.
	                	onloadPostOpener("AUTOASSIGNINTEGRITYRULE", String.valueOf(theIntegrityRule.getIntegrityRuleID()));
	                } else {
	                	onloadPostOpener();
	                }
	                
	                // The "CLOSE" argument closes the dialog after saving; any other argument
	                // keeps it open and clears the unsaved-changes flag.
	                if ("CLOSE".equals(getArgumentsAsString()))
	                {
	                	onloadClose();
	                }
	                else
	                {
	                	setChanged(false);
	                }
                    }
                    catch (AuthorizationException ae)
                    {
                        // Thrown by the save command when rights fail at save time, even though
                        // editable was already true.
                        setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                    }
                    catch (ValidationException ex)
                    {
                        setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
                    }
                    catch (GDLValidationException ex)
                    {
                        // Prefers the validator's own text; an empty message falls back to the
                        // generic GDL validation error.
                        if (ex.getGDLValidatorMessage().length() > 0)
                        {
                            setMessage(ScreenBean.Severity.ERROR, ex.getGDLValidatorMessage());
                        }
                        else
                        {
                            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_GDL_VALIDATION_FAILED.getString(locale));
                        }
                    }
                    catch (Exception e)
                    {
                        // A constraint violation is reported as the name being in use, shown as a
                        // warning rather than an error.
                        if (ExceptionUtilities.isIntegrityConstraintViolation(e))
                        {
                            setMessage(ScreenBean.Severity.WARNING, rm.getString("error.integrityRuleNameInUse"));
                        }
                        else
                        {
                            log.error("Unable to save: ", e);
                            // The generic failure message depends on whether a new rule was being
                            // created or an existing one updated.
                            if (isNew())
                            {
                                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                            }
                            else
                            {
                                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                            }
                        }
                    }
                }
                else
                {
                	setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
        	
        	}
        	else if (isCommand("TOCUSTOM") && validInputs && getParameterAsInt("previousTemplate") != TEMPLATE_OFF)
            {
				// Converts the settings of the previous template into custom XML held in
				// additionalParameters, which getRuleXML then returns without comments.
				IntegrityRule.toCustomXML(additionalParameters, getParameterAsInt("previousTemplate"));
            }
        } 
        else // If not postback, then (1) set default name for new rule,
        {    // or (2) parse out additional parameters. 
            try
            {
                // A first visit to a new rule gets a generated unique name built from the
                // "new.name" resource.
                if (isNew())
                {
                    TNConnection con1 = null;
                    try
                    {
                        con1 = context.beginConnection();
                        // getUniqueName checks existing names over its own short-lived connection,
                        // closed in the finally block even on failure.
                        theIntegrityRule.setName(IntegrityRulePeer.getUniqueName(rm.getString(SCREEN_SETTING_KEY + "new.name"), con1));
                    }
                    finally
                    {
                        context.close(con1);
                    }
                    
                    // parameters are already set to defaults.
                }
                else if (!theIntegrityRule.isAuthoritative()) { // don't parse manager-provided rules
                    // Replaces the defaults with settings parsed from the stored rule XML;
                    // authoritative rules skip this and keep the defaults.
                    additionalParameters = IntegrityRule.getAdditionalParameters(theIntegrityRule.getRuleXML(context));
                }
            }
            catch (SQLException e) // error with new rule name
            {
                // Only the new-name lookup is expected to raise SQLException here; it is reported
                // on screen instead of aborting the request.
                setMessage(ScreenBean.Severity.ERROR, "Unable to load Integrity Rule");
            }
            catch (Exception ex)
            {
                // Other failures while loading or parsing stop the request.
                throw new ModelException("Error loading data", ex );
            }
        }

        TNConnection con1 = null;

        try
        {
            con1 = context.beginConnection();
            
            /* Current Manager rule (valid if not new and updating rule) */
            currentIntegrityRule = new IntegrityRule();
            
            // When the save already requested closing, none of the display data is loaded, leaving
            // currentIntegrityRule blank and the lists null.
            if (!isClosing())
            {
                /* Query metadata and lookup info in database. */
                loadIntegrityRuleMetadatas(con1);
                
                /* Query for Integrity Rule again if updating existing */
                if (!isNew())
                {
                    // Re-reading by primary key gives the stored state after any save in this
                    // request.
                    currentIntegrityRule = IntegrityRulePeer.retrieveByPK(theIntegrityRule.getIntegrityRuleID(), con1);
                }     
                
                /* Generate summary info. */
                currentIntegrityRule.populateSummaryFields(null, null, context);

                // Shown only for a rule that needs configuration and has not been edited by a
                // user, and only if no other message is already set.
                if (currentIntegrityRule.getRequiresConfiguration() && !currentIntegrityRule.getUserEdited()
                        && getMessageText().length() == 0)
                { // No messages being shown; previous messages take precedence.
                    setMessage(ScreenBean.Severity.WARNING, rm.getString(SCREEN_SETTING_KEY + "requiresConfigurationWarning"));
                }
    
                // For an authoritative stored rule, the display takes its name, description,
                // severity and recommendations mode from the stored copy rather than from posted
                // values.
                if (isCurrentDranoTixRule())
                {
                	/* Prepare the values that would normally be provided from the Manager rule.*/
                	theIntegrityRule.setName( currentIntegrityRule.getName());
                    theIntegrityRule.setDescription( currentIntegrityRule.getDescription());
                    theIntegrityRule.setSeverity( currentIntegrityRule.getSeverity());
                    theIntegrityRule.setRecommendationsMode( currentIntegrityRule.getRecommendationsMode());
                    
                    // Authoritative rules show their GDL form instead of editable XML, so
                    // displayXML is emptied.
                    additionalParameters.put( "displayXML", "");  /* clear any display XML */
                    
                    /* prepare the GDL */
                    if (currentIntegrityRule.getGDL().length() > 0)
                    {
                        // Before a postback, the provider returns the stored metadata values; on
                        // postback, it returns the values the user posted.
                        MetadataValueProvider vp = new MetadataValueProvider(this);
                        // Wrapping the stored GDL in a GDL element gives it one root so it parses
                        // as a single XML document.
                        gDLDocument = StringUtilities.parseXmlFile("<GDL>" + currentIntegrityRule.getGDL() + "</GDL>", false);
                        // Fills gDLNamedControls, gDLRadioGroups and gDLRadioGroupLengths, using
                        // the provider for current values and editability.
                        GDLUtilities.prepairGDL(gDLDocument, vp, gDLNamedControls, gDLRadioGroups, gDLRadioGroupLengths, "");
                        details = GDLUtilities.parseDetails(gDLDocument);
                    }
                }
                
                // A new rule has no links yet, so the two usage queries run only for stored rules.
                if (!isNew())
                {
                    Criteria crit = new Criteria();
                    // Left-joins the rule's security-profile links to the securityprofiles table,
                    // keeping distinct profiles linked to this rule ID, sorted by profile Name.
                    crit.join(Joins.LEFT, SecurityProfileIntegrityRule.class, "SecurityProfileID", "securityprofiles", "SecurityProfileID");
                    crit.where("securityprofileintegrityrules", "IntegrityRuleID", Where.EQUAL, Types.INTEGER, theIntegrityRule.getIntegrityRuleID());
                    crit.setDistinct();
                    
                    // Get distinct list of security profiles associated with this integrity rule sorted by name
                    crit.orderBy( "securityprofiles", com.dranotix.manager.core.db.SecurityProfile.getSchemaTableStatic().get("Name"), true);
                    
                    // The same Criteria object is cleared and reused for the host query below.
                    securityProfiles = com.dranotix.manager.core.db.view.LightSecurityProfilePeer.doSelect(crit, con1);
                    
                    /* Retrieve all hosts with a link to the rule. */
                    crit.clear();
                    // Same pattern for hosts: links in hostintegrityrules joined to hosts,
                    // distinct, sorted by Hostname.
                    crit.join(Joins.LEFT, HostIntegrityRule.class, "HostID", "hosts", "HostID");
                    // setWhere installs this single condition on the cleared criteria instead of
                    // adding to the earlier one.
                    Where w1 = new Where("hostintegrityrules", "IntegrityRuleID", Where.EQUAL, Types.INTEGER, theIntegrityRule.getIntegrityRuleID());
                    crit.setWhere( w1);
                    crit.setDistinct();
                    
                    crit.orderBy("hosts", com.dranotix.manager.core.db.Host.getSchemaTableStatic().get("Hostname"), true);
                    // doSelectNoHidden is used for hosts, unlike the plain doSelect used for
                    // profiles.
                    hosts = LightHostPeer.doSelectNoHidden(crit, con1);
                }
            }
        }
        catch (Exception ex)
        {
            // Failure in this last phase aborts the request; the connection is still closed by the
            // finally block.
            throw new com.dranotix.commoncore.webclient.util.ModelException( "Error loading data", ex );
        }
        finally {
            context.close(con1);
        }
        
        // Every path that reaches here returns true; failures leave by ModelException instead.
        return true;
    }
    
    /** @see com.pelsavio.ds.integrity.db.IntegrityRule#getIntegrityRuleID() */
    public Integer getIntegrityRuleID()
    {
        return theIntegrityRule.getIntegrityRuleID();
    }
    
    /** @see com.pelsavio.ds.integrity.db.IntegrityRule#getName() */
    public String getName()
    {
        return theIntegrityRule.getName();  
    }
    
    /** @see com.pelsavio.ds.integrity.db.IntegrityRule#getDescription() */
    public String getDescription()
    {
        return theIntegrityRule.getDescription();   
    }
    
    /** @see com.pelsavio.ds.integrity.db.IntegrityRule#getSummaryMinimumAgentVersion() */
    public String getSummaryMinimumAgentVersion()
    {
        return theIntegrityRule.getSummaryMinimumAgentVersion();    
    }
    
    /* Summary Info */
    
    /** @see com.pelsavio.ds.integrity.db.IntegrityRule#getSummaryMinimumManagerVersion() */
    public String getSummaryMinimumManagerVersion()
    {
        return theIntegrityRule.getSummaryMinimumManagerVersion();  
    }
    
    /** Get the title of the screen. */
    @Override
    public String getTitle()
    {
        // The title embeds the rule name, so theIntegrityRule must be loaded before the page
        // renders it.
        return rm.format(SCREEN_SETTING_KEY + "title", new Object[] { theIntegrityRule.getName()});
    }
    
    /* Return true if this screen is for creating a new IntegrityRule */
    public boolean isNew()
    {
        // Decided by theIntegrityRule, which is why the rights choice and the name generation
        // depend on Step 1 running first.
        return theIntegrityRule.isNew();
    }
    
    /** Get the list of hosts that will be using this Integrity Rule. */
    public List<LightHost> getHosts()
    {
        // Null for a new rule or while closing; filled only by the query near the end of
        // processRequest.
        return hosts;
    }
    
    /** Get the list of security profiles that use the specified Integrity Rule. */
    public List<LightSecurityProfile> getSecurityProfiles()
    {
        // Null under the same conditions as getHosts.
        return securityProfiles;    
    }
    
    /**
     * Returns the editable XML from displayXML, which is emptied for authoritative rules.
     */
    public String getRuleXML()
    {
        // Right after TOCUSTOM, the generated XML has everything between "<!--" and "-->" removed
        // and is trimmed, so the user edits it without those comment blocks.
        if (isCommand("TOCUSTOM") && getParameterAsInt("previousTemplate") != TEMPLATE_OFF) {
            return StringUtilities.removeBetweenMarkersComments(additionalParameters.getParameterAsString("displayXML"), "<!--", "-->").trim();
        }
        return additionalParameters.getParameterAsString("displayXML");
    }
    
    /* Return the current Manager version of the rule */
    public IntegrityRule getCurrentIntegrityRule() { return currentIntegrityRule; }
    
    /* Return true if the current Manager version of the rule is authoritative */
    public boolean isCurrentDranoTixRule()
    {
        // A blank IntegrityRule stands in when the rule is new or closing, so this reflects that
        // blank rule's flag in those cases.
        return currentIntegrityRule.isAuthoritative();
    }
    
    /**
     * Reflects posted values on postback, or the stored rule's severity when that rule is
     * authoritative.
     */
    public int getSeverity()
    {
        return theIntegrityRule.getSeverity();  
    }
    
    /**
     * Loads the list of IntegrityRuleMetadata objects based on IntegrityRuleID
     * 
     * @throws Exception
     */
    private void loadIntegrityRuleMetadatas(TNSession con) throws Exception
    {
        // The null check caches the first result, so the call after a save reuses the rows loaded
        // for it instead of querying again.
        if (integrityRuleMetadatas == null)
            integrityRuleMetadatas = IntegrityRuleMetadataPeer.doSelectWhereIntegrityRuleID(theIntegrityRule.getIntegrityRuleID(), con);
    }
    
    /**
     * Get all the IntegrityRuleMetadata instances associated with this IntegrityRule
     */
    public List<IntegrityRuleMetadata> getIntegrityRuleMetadatas()
    {
        // Null until loaded, which happens only during SAVE or when the dialog is not closing.
        return integrityRuleMetadatas;
    }
    
    /**
     * The GDL getters expose results of the authoritative-rule branch or of a save; the lists stay
     * empty if neither ran.
     */
    public Document getGDLDocument() { return gDLDocument; }
    public List<String> getGDLNamedControls() { return gDLNamedControls; } 
    public List<Integer> getGDLRadioGroupLengths() { return gDLRadioGroupLengths; }
    public List<String> getGDLRadioGroups() { return gDLRadioGroups; }
    /**
     * Value is compared against TEMPLATE_OFF, TEMPLATE_BASEDIRECTORY and TEMPLATE_REGISTRY_VALUE.
     */
    public int getTemplate() { return additionalParameters.getParameterAsInt("template"); }

    /**
     * Generate metadata list to save.
     * Only modified metadata is under consideration. If the metadata is unmodified,
     * it will not be transcribed to the GDL Document.
     * 
     * @param integrityRule the IntegrityRule object to get metadata
     * @return a List of metadata to be saved
     */
    private List<IntegrityRuleMetadata> getToSaveMetaDatas(IntegrityRule integrityRule)
    throws Exception
    {
        /* Prepare list of metadata. */
        List<IntegrityRuleMetadata> toSaveMetadatas = new ArrayList<IntegrityRuleMetadata>();

        // With empty GDL the field keeps whatever document it already held.
        if (integrityRule.getGDL().length() > 0)
            gDLDocument = StringUtilities.parseXmlFile("<GDL>" + integrityRule.getGDL() + "</GDL>", false);
        
        // Without loaded metadata nothing can be saved, so an empty list is returned.
        if (integrityRuleMetadatas != null)
        {
            
            // Checks and copies posted values into the metadata objects, which can set their
            // modified state.
            GDLUtilities.validateAndTranscribeMetadata(gDLDocument, new MetadataValueProvider(this), integrityRuleMetadatas);
            
            // Example: a modified row named "port" is kept only if the GDL still uses "port"; an
            // unmodified one, or one the GDL no longer mentions, is dropped.
            for (IntegrityRuleMetadata m : integrityRuleMetadatas)
            {
            	/* Include only the modified metadata and the ones in the GDL that has been transcribed. */
                if (m.isModified() && GDLUtilities.inUseInGDL(gDLDocument, m.getName()))
                {
                    toSaveMetadatas.add(m);
                }
            }
        }
        
        return toSaveMetadatas;
    }
    
    // Supplies metadata values and editability to GDLUtilities
    public class MetadataValueProvider implements IMetadataValueProvider
    { 
        /**
         * Every call is forwarded to this bean, so results follow its postback state and loaded
         * metadata.
         */
        IntegrityRulePropertiesBean b = null;
        
        public MetadataValueProvider(IntegrityRulePropertiesBean b) { this.b = b; }
        
        public String getMetadataValue(String metadataName)
        {
            return b.getMetadataValue(metadataName); 
        }
        public boolean isUserEditable(String metadataName) { return b.isMetadataEditable(metadataName); }
    }
   
    /**
     * On postback the value comes from the request parameter "metadata_" plus the name, e.g.
     * "metadata_port"; otherwise from the first loaded row with that exact name.
     */
    public String getMetadataValue(String name)
    {
        if (isPostback())
        {
            return getParameterAsString("metadata_" + name);
        } else {
            if (integrityRuleMetadatas != null)
            {
                for (IntegrityRuleMetadata meta : integrityRuleMetadatas)
                {
                    if (meta.getName().equals(name))
                    {
                        return meta.getValue();
                    }
                }                
            }
        }
        
        // Reached when no row matches or the metadata is not loaded, giving an empty string.
        return "";
    }
    
    /**
     * Uses the first row with an exact name match; unknown names, or an unloaded list, count as
     * editable.
     */
    public boolean isMetadataEditable(String name)
    {
        if (integrityRuleMetadatas != null)
        {
            for (IntegrityRuleMetadata meta : integrityRuleMetadatas)
            {
                if (meta.getName().equals(name))
                {
                    return meta.getUserEditable();
                }
            }           
        }
        
        return true;
    }
    
    /**
     * The remaining boolean getters read the rule or the parsed settings as they stand after
     * processRequest.
     */
    public boolean isAutoAssign() { return autoAssign; }

    public boolean isAlert() {
        return this.theIntegrityRule.getAlert();
    }

    public boolean isAllowOnChange() {
        return this.theIntegrityRule.getAllowOnChange();
    }

    public boolean canEdit() { return editable; }
    
    public boolean isRecommendationsIgnored()
    {
        return theIntegrityRule.isIgnoreRecommendations();
    }

    public boolean isRecommendationsIgnorable()
    {
    	return theIntegrityRule.isRecommendationsIgnorable();
    }

    // Basic configuration settings
    public String getBaseDirectory()
    {
        // Settings for the base directory template, read by key from additionalParameters.
        return additionalParameters.getParameterAsString("baseDirectory");
    }
    public boolean getIncludeSubDirectories()
    {
        return additionalParameters.getParameterAsBoolean("includeSubDirectories");
    }
    public String getIncludePatterns()
    {
        return additionalParameters.getParameterAsString("includePatterns");
    }
    public String getExcludePatterns()
    {
        return additionalParameters.getParameterAsString("excludePatterns");
    }
    public String getAttributesToMonitor()
    {
        return additionalParameters.getParameterAsString("attributesToMonitor");
    }

    // Registry configuration settings
    public String getBaseKey()
    {
        // Settings for the registry template; baseKeyRoot is expected to hold one of the
        // BASE_KEY_ROOTS entries.
        return additionalParameters.getParameterAsString("baseKey");
    }
    public String getBaseKeyRoot()
    {
        return additionalParameters.getParameterAsString("baseKeyRoot");
    }
    public boolean getIncludeSubKeys()
    {
        return additionalParameters.getParameterAsBoolean("includeSubKeys");
    }
    public boolean getIncludeDefaultValue()
    {
        return additionalParameters.getParameterAsBoolean("includeDefaultValue");
    }
    public String getRegistryIncludePatterns()
    {
        return additionalParameters.getParameterAsString("registryIncludePatterns");
    }
    public String getRegistryExcludePatterns()
    {
        return additionalParameters.getParameterAsString("registryExcludePatterns");
    }
    public String getRegistryAttributesToMonitor()
    {
        return additionalParameters.getParameterAsString("registryAttributesToMonitor");
    }
    
     /**
     * Get details' info in GDL form
     */
    public Document getDetails() {
        // Null unless an authoritative rule with non-empty GDL was prepared.
        return details;
    }

    public static int getWidth (Locale l)
    {
    	// Screen width is looked up under this namespace and screen name, with
    	// DIALOG_DEFAULT_WIDTH passed as the default.
    	return new com.dranotix.manager.webclient.CommonBean.Width(l).screenWidth( IntegrityPluginConstants.NAMESPACE, "integrityRuleProperties", DIALOG_DEFAULT_WIDTH);
    }

    /**
     * Override Counter for integrity rule
     */
    static class IntegrityRuleOverrideCounter extends
            OverrideUtilities.OverrideCounter {
        /**
         * Counts override rows matching the criteria that OverrideUtilities builds for the
         * override warning.
         */
        public int doCount(Criteria crit, TNSession con) throws SQLException
        {
            return IntegrityRuleOverridePeer.doCount(crit, con);
        }
    }

    /**
     * One shared stateless counter, passed to getOverrideWarning in processRequest.
     */
    private static final OverrideUtilities.OverrideCounter COUNTER_INSTANCE = 
        new IntegrityRuleOverrideCounter();

	/**
	 * Returns the list built in processRequest.
	 */
	public List<Rights> getRightlist() {
		return rightlist;
	}	
}
