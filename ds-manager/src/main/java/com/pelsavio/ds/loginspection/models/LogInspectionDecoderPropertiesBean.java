/*
 * Drives the Log Inspection decoder properties dialog. processRequest loads or creates the decoder
 * and decides whether the user may edit it. On a postback it reads the decoder's parameters and,
 * for SAVE, runs LogInspectionDecoderSaveCommand with the metadata entries that changed and are
 * still used in the GDL. It then reloads the current decoder and, for authoritative decoders,
 * parses and prepares its GDL for the page. MetadataValueProvider lets the GDL utilities read
 * metadata values and editability back from this bean: from the request on a postback, from the
 * stored metadata otherwise.
 */
package com.pelsavio.ds.loginspection.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.util.IMetadataValueProvider;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.gdl.exceptions.GDLValidationException;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.core.command.LogInspectionDecoderSaveCommand;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadataPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderPeer;
import com.pelsavio.ds.loginspection.util.LogInspectionGDLUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * User interface model for accessing LogInspectionDecoder details and updating the GDL on the fly.
 * This is running in Dialog mode.
 */
public class LogInspectionDecoderPropertiesBean extends ScreenBean {
    /**
     * Prefix for this screen's resource keys, such as the title, new-name and
     * configuration-warning strings.
     */
    public static final String SCREEN_SETTING_KEY = "logInspectionDecoderProperties.";

    private LogInspectionDecoder theLogInspectionDecoder = null;
    private ParametersImpl additionalParameters = null;
    
    // GDL-related fields
    private Document gDLDocument = null;
    /**
     * These lists are filled by GDLUtilities.prepairGDL while the GDL document is prepared, and
     * are read by the page through the getters.
     */
    private List<String> gDLNamedControls = new ArrayList<String>();
    private List<String> gDLRadioGroups = new ArrayList<String>();
    private List<Integer> gDLRadioGroupLengths = new ArrayList<Integer>();
	private List<LogInspectionDecoderMetadata> logInspectionDecoderMetadatas = null;

	/**
	 * Kept separate from theLogInspectionDecoder, which holds the user's edits. This copy is
	 * rebuilt near the end of each request and is used for summary fields, warnings and GDL.
	 */
	private LogInspectionDecoder currentLogInspectionDecoder = null;

	private Document details = null;

    /**
     * autoAssign comes from the request parameter of that name when present. editable is true only
     * with the create or update right and a Log Inspection license.
     */
    private boolean autoAssign = false;
    private boolean editable = false;

    public static final int DIALOG_DEFAULT_WIDTH = 540;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

    /**
     * Runs in three phases: load the decoder and default parameters, handle a postback and save,
     * then reload the current decoder and its GDL. Errors in the first and last phases become
     * ModelException, while save errors become messages on the page.
     */
    public boolean processRequest() throws ModelException {
        TNConnection connection = null;

        additionalParameters = new ParametersImpl();
        // Starts from default parameters. On a first load of an existing non-authoritative decoder
        // they are replaced by those parsed from its decoder XML. On a postback, readParameters
        // fills them from the request.
        LogInspectionDecoder.populateDefaultAdditionalParameters(additionalParameters);

        try {
            connection = context.beginConnection();
            theLogInspectionDecoder = LogInspectionDecoderPeer.createOrRetrieveLogInspectionDecoder(this, connection);
            
            // Metadata is loaded only while the field is null, so later requests on the same bean
            // instance reuse the list already held.
            if (logInspectionDecoderMetadatas == null) {
                logInspectionDecoderMetadatas = LogInspectionDecoderMetadataPeer
                        .doSelectWhereLogInspectionDecoderID(theLogInspectionDecoder.getLogInspectionDecoderID(), connection);
            }
            
            if (!isPostback()) {
                if (isNew()) {
                    // A new decoder gets a unique name derived from the new-name resource string,
                    // so it does not clash with existing decoder names.
                    theLogInspectionDecoder.setName(LogInspectionDecoderPeer.getUniqueName(rm.getString(SCREEN_SETTING_KEY + "new.name"), connection));
                }
                else {
                    if (!theLogInspectionDecoder.isAuthoritative()) {
                        // only load the additional parameters for custom/user decoders, not authoritative ones
                        additionalParameters = LogInspectionDecoder.getAdditionalParameters(theLogInspectionDecoder.getDecoderXML(connection));
                    }
                }
            }
        }
        catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        }
        finally {
            context.close(connection);
        }

        // New decoders need the create right and existing ones the update right.
        Rights right = isNew() ? LogInspectionPluginConstants.LOG_INSPECTION_DECODER_CREATE : LogInspectionPluginConstants.LOG_INSPECTION_DECODER_UPDATE;
        editable = can(right) && ManagerGlobals.isLicensed(LogInspectionPluginConstants.LI, context);

        if (!isParameterNull("autoAssign")) {
            autoAssign = getParameterAsBoolean("autoAssign");
        }

        if (isPostback()) {
            // process the fact that we've posted back
            boolean validInputs = true;

            // collect all of the "decoder supplied parameters" from the user
            try {
                // Parameter errors are shown and block SAVE, but the rest of the request still
                // runs so the dialog redisplays with the message.
                theLogInspectionDecoder.readParameters(this, additionalParameters, context);
            } catch (ValidationException ve) {
                validInputs = false;
                setMessage(ScreenBean.Severity.ERROR, ve.getMessage(locale));
            }
            
            if (isCommand("SAVE") && validInputs) {
                if (editable) {
                    try {
                        // The GDL and metadata checks run while this list is built, before the
                        // save command is created, so their failures land in the catch blocks
                        // below.
                        List<LogInspectionDecoderMetadata> toSaveMetadatas = getToSaveMetaDatas(theLogInspectionDecoder);

                        LogInspectionDecoderSaveCommand saveCommand = new LogInspectionDecoderSaveCommand(theLogInspectionDecoder, toSaveMetadatas, isEditorMode(), context);
                        saveCommand.execute();

                        // With autoAssign, the opener receives the auto-assign command and the
                        // saved decoder's ID instead of a plain post.
                        if (autoAssign) {
                            onloadPostOpener("AUTOASSIGNLOGINSPECTIONDECODER", String.valueOf(theLogInspectionDecoder.getLogInspectionDecoderID()));
                        }
                        else {
                            // Reload Source page
                            onloadPostOpener();
                        }

                        // The CLOSE argument closes the dialog after a save. Otherwise the dialog
                        // stays open and is marked unchanged.
                        if ("CLOSE".equals(getArgumentsAsString())) {
                            onloadClose();
                        }
                        else {
                            setChanged(false);
                        }
                    }
                    catch (AuthorizationException ae) {
                        setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                    }
                    catch (ValidationException ex) {
                        setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
                    }
                    catch (GDLValidationException ex) {
                        // Prefers the validator's own message and falls back to the generic GDL
                        // failure text when that message is empty.
                        if (ex.getGDLValidatorMessage().length() > 0) {
                            setMessage(ScreenBean.Severity.ERROR, ex.getGDLValidatorMessage());
                        }
                        else {
                            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_GDL_VALIDATION_FAILED.getString(locale));
                        }
                    }
                    catch (Exception e) {
                    	// An integrity constraint violation is reported as the name being in use,
                    	// as a warning. Other failures are logged and shown with a create or a
                    	// save message, depending on isNew.
                    	if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                			setMessage(ScreenBean.Severity.WARNING, rm.getString("error.logInspectionDecoderNameInUse"));
                    	}
                    	else {
                    		log.error("Unable to save: ", e);
                    		if (isNew()) {
                    			setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                    		}
                    		else {
                    			setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                    		}
                    	}
                    }
                } 
                else {
                    // Without edit rights or a license, SAVE only shows the rights error and
                    // nothing is written.
                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            } 
        }
        
		// Always reload the current decoder, because it may have been modified
		// during a postBack.
		TNConnection con = null;
		try {
			con = context.beginConnection();
			// A new decoder is displayed from a blank instance, while an existing one is read
			// again by primary key.
			currentLogInspectionDecoder = new LogInspectionDecoder();

			// While the dialog is closing nothing is loaded, so the GDL fields keep the values
			// they already had.
			if (!isClosing()) {
				
				if (!isNew()) {
					currentLogInspectionDecoder = LogInspectionDecoderPeer
							.retrieveByPK(theLogInspectionDecoder
									.getLogInspectionDecoderID(), con);
				}
				
				currentLogInspectionDecoder.populateSummaryFields(null, con);

				// The configuration warning is added only when no message is set yet, so it never
				// appears over a save or validation message from earlier in this request.
				if (currentLogInspectionDecoder.getRequiresConfiguration()
						&& !currentLogInspectionDecoder.getUserEdited()
						&& getMessageText().length() == 0) {
					setMessage(ScreenBean.Severity.WARNING, rm
							.getString(SCREEN_SETTING_KEY
									+ "requiresConfigurationWarning"));
				}
				

				// Everything down to the GDL parsing sits inside this check. Only authoritative
				// decoders copy their name and description into the edited decoder, have
				// decoderXML blanked, and have their GDL parsed and prepared.
				if (isCurrentDranoTixDecoder()) {
					theLogInspectionDecoder.setName(currentLogInspectionDecoder
							.getName());
					theLogInspectionDecoder.setDescription(currentLogInspectionDecoder
							.getDescription());
	
				additionalParameters.put("decoderXML", "");

				if (currentLogInspectionDecoder.getGDL().length() > 0) {

					MetadataValueProvider vp = new MetadataValueProvider(this);

					// The stored GDL is wrapped in a GDL root element so it parses as one
					// document. Custom controls are expanded before prepairGDL fills the
					// named-control and radio-group lists, and details is parsed from the prepared
					// document.
					gDLDocument = StringUtilities.parseXmlFile("<GDL>"
							+ currentLogInspectionDecoder.getGDL() + "</GDL>",
							false);

						LogInspectionGDLUtilities.expandCustomControls(
								gDLDocument, rm);

						GDLUtilities.prepairGDL(gDLDocument, vp,
								gDLNamedControls, gDLRadioGroups,
								gDLRadioGroupLengths, "");

						details = GDLUtilities.parseDetails(gDLDocument);

					}
				}
			}

		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		} finally {
			context.close(con);
		}

		return true;
	}

    /////////////////////////////////
    // Getters for the JSP page    //
    /////////////////////////////////
    public Integer getLogInspectionDecoderID() {
        return theLogInspectionDecoder.getLogInspectionDecoderID();
    }

    public String getName() {
        return theLogInspectionDecoder.getName();
    }

    public String getDescription() {
        return theLogInspectionDecoder.getDescription();
    }

    public String getSummaryMinimumAgentVersion() {
        return theLogInspectionDecoder.getSummaryMinimumAgentVersion();
    }

    public String getSummaryMinimumManagerVersion() {
        return theLogInspectionDecoder.getSummaryMinimumManagerVersion();
    }

    public int getSortOrder() {
        return theLogInspectionDecoder.getSortOrder();
    }

    @Override
    public String getTitle() {
        // The title is the screen's resource template filled with the edited decoder's name.
        return rm.format(SCREEN_SETTING_KEY + "title", new Object[] {theLogInspectionDecoder.getName()});
    }
    
    public boolean isNew() {
        return theLogInspectionDecoder.isNew();
    }
    
    public String getDecoderXML() {
        // Returns an empty string for an authoritative decoder after processRequest, because
        // decoderXML is blanked for those.
        return additionalParameters.getParameterAsString("decoderXML");
    }

	public LogInspectionDecoder getCurrentLogInspectionDecoder() {
		return currentLogInspectionDecoder;
	}

	/**
	 * Reads the reloaded decoder, so it depends on processRequest having set
	 * currentLogInspectionDecoder.
	 */
	public boolean isCurrentDranoTixDecoder() {
		return currentLogInspectionDecoder.isAuthoritative();
	}

    public List<LogInspectionDecoderMetadata> getLogInspectionDecoderMetadatas() {
        return logInspectionDecoderMetadatas;
    }

    public Document getGDLDocument() {
        return gDLDocument;
    }

    public List<String> getGDLNamedControls() {
        return gDLNamedControls;
    }

    public List<Integer> getGDLRadioGroupLengths() {
        return gDLRadioGroupLengths;
    }

    public List<String> getGDLRadioGroups() {
        return gDLRadioGroups;
    }

    //////////////////////////////////////////////
    // Methods utilized only by model           //
    //////////////////////////////////////////////
    private List<LogInspectionDecoderMetadata> getToSaveMetaDatas(LogInspectionDecoder logInspectionDecoder) throws Exception {

        // gDLDocument is re-parsed from the edited decoder's GDL only when that GDL is non-empty.
        // Otherwise gDLDocument keeps whatever value it already had.
        List<LogInspectionDecoderMetadata> toSaveMetadatas = new ArrayList<LogInspectionDecoderMetadata>();
        
        // Need to Validate GDL, before saving!
        if (logInspectionDecoder.getGDL().length() > 0) {
            gDLDocument = StringUtilities.parseXmlFile("<GDL>" + logInspectionDecoder.getGDL() + "</GDL>", false);
        }
        
        // Values are validated and transcribed through a MetadataValueProvider, which on a
        // postback reads each value from its metadata_ request parameter.
        if (logInspectionDecoderMetadatas != null) {
            // validate the input of the metadata, the user may have changed values.
            GDLUtilities.validateAndTranscribeMetadata(gDLDocument, new MetadataValueProvider(this), logInspectionDecoderMetadatas);
            
            for (LogInspectionDecoderMetadata m : logInspectionDecoderMetadatas) {
                // do not store ones that are no longer used in the GDL.
                if (m.isModified() && GDLUtilities.inUseInGDL(gDLDocument, m.getName())) {
                    toSaveMetadatas.add(m);
                }
            }
        }
        return toSaveMetadatas;
    }

    /**
     * Adapter that passes metadata lookups from the GDL utilities back to the owning bean's
     * getMetadataValue and isMetadataEditable.
     */
    public class MetadataValueProvider implements IMetadataValueProvider {
    	
    	LogInspectionDecoderPropertiesBean b = null;
    	
    	public MetadataValueProvider(LogInspectionDecoderPropertiesBean b) {
    		this.b = b;
    	}
    	
		public String getMetadataValue(String metadataName) {
			return b.getMetadataValue(metadataName);
		}

		public boolean isUserEditable(String metadataName) {
			return b.isMetadataEditable(metadataName);
		}
    };

    /**
     * On a postback the value comes only from the request parameter with the metadata_ prefix; for
     * example, name port reads metadata_port. Otherwise it is the value of the first stored entry
     * with that name, or an empty string when none matches or no list is loaded.
     */
    public String getMetadataValue(String name) {
    	String result = "";

    	if (isPostback()) {
    		result = getParameterAsString("metadata_" + name);
    	}
    	else if (logInspectionDecoderMetadatas != null) {
    		for (LogInspectionDecoderMetadata meta : logInspectionDecoderMetadatas) {
    			if (meta.getName().equals(name)) {
    				result = meta.getValue();
    				break;
    			}
    		}
    	}

    	return result;
    }
    
    /**
     * Defaults to true, so a name with no stored entry, or no loaded list at all, is treated as
     * user editable.
     */
    public boolean isMetadataEditable(String name) {
    	boolean result = true;
    	
    	if (logInspectionDecoderMetadatas != null) {
    		for (LogInspectionDecoderMetadata meta : logInspectionDecoderMetadatas) {
    			if (meta.getName().equals(name)) {
    				result = meta.getUserEditable();
    				break;
    			}
    		}
    	}
    	return result;
    }    

    public boolean isAutoAssign() {
        return autoAssign;
    }
    
    public boolean canEdit() {
        return editable;
    }

    public Document getDetails() {
    	return details;
    }

	/**
	 * Width comes from the locale-aware screen width lookup for this dialog, with
	 * DIALOG_DEFAULT_WIDTH passed as its default.
	 */
	public static int getWidth(ResourceManager rm) {
		CommonBean.Width width = new CommonBean.Width(rm.getLocale());
		return width.screenWidth(LogInspectionPluginConstants.NAMESPACE, "logInspectionDecoderProperties", DIALOG_DEFAULT_WIDTH);
	}
	
}
