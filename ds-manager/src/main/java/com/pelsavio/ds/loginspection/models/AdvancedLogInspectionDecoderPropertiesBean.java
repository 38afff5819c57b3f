/*
 * Backs an editor-only screen that shows, creates and edits one log inspection decoder and its
 * metadata rows. processRequest loads the decoder in a short connection, then runs any checkout or
 * cancel-checkout command in its own transaction. On postback it copies the form into the fields,
 * and for SAVE or CHECKIN with edit rights it validates the metadata names, saves the decoder,
 * reconciles the metadata rows and flags affected hosts, all in one transaction. It ends by
 * reloading metadata and summary fields for rendering. The metadata accessors read form parameters
 * on postback and the loaded rows otherwise, so the same row indices serve both rendering and
 * saving.
 */
package com.pelsavio.ds.loginspection.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.ValidationUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.RuleGroupPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadataPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionHostPeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AdvancedLogInspectionDecoderPropertiesBean extends ScreenBean
{	
	/**
	 * Holds only the create or update permission result; isEditable also refuses when the decoder
	 * is checked in.
	 */
	private boolean editable = false;
	/**
	 * Zero means a decoder that has not been saved yet (see isNew); the request parameter replaces
	 * this value at the start of processRequest.
	 */
	private Integer logInspectionDecoderID = 0;
	/**
	 * These defaults are what a new decoder shows on first render; an existing decoder's values
	 * replace them on first render, and the form's values replace them on every postback.
	 */
	private String name = "";
	private String description = "";
	private String decoderXML = "<!--Private    -->";
	private int type = 2;
	/**
	 * Stays null until loadLogInspectionDecoderMetadatas runs, and is then filled at most once per
	 * bean, so the load done while saving is the one the final reload reuses.
	 */
	private List<LogInspectionDecoderMetadata> logInspectionDecoderMetadatas = null;
	private String gDL = "";
	private boolean confidential = false;
	private String source = "Trend Micro";
	private String minimumAgentVersion = "6.0.0.0";
	private String minimumManagerVersion = "6.0.0";
	private boolean requiresConfiguration = false;
	private String tags = "";
	/**
	 * Set from createOrRetrieveLogInspectionDecoder and replaced by the saved object after a
	 * successful commit; isEditable and the issued-date getter read it.
	 */
	private LogInspectionDecoder currentLogInspectionDecoder = null;

	public static final int DIALOG_DEFAULT_WIDTH = 700;
	public static final int DIALOG_DEFAULT_HEIGHT = 540;

	public static final int RAISE_ALERT_NEVER = 0;
	public static final int RAISE_ALERT_ANY_HOST = 1;
	public static final int RAISE_ALERT_SPECIFIC_HOST = 2;
	
	/**
	 * Number of metadata form rows scanned, indices 0 to 49; a row beyond that index is never
	 * validated or saved.
	 */
	public static final int METADATA = 50;
		
	/**
	 * Returns true whenever it completes; load failures and non-editor access throw
	 * ModelException, while command and save failures become page messages so the screen still
	 * renders.
	 */
	public boolean processRequest() throws ModelException
	{
		if (!isEditorMode())
		{
			throw new ModelException("Editors only");
		}

		logInspectionDecoderID = getParameterAsInteger("logInspectionDecoderID");
		// The create right applies to a new decoder (ID 0) and the update right applies to an
		// existing one.
		editable = can(isNew() ? 
				LogInspectionPluginConstants.LOG_INSPECTION_DECODER_CREATE : 
				LogInspectionPluginConstants.LOG_INSPECTION_DECODER_UPDATE);
		TNConnection connection = null;
		try
		{
			connection = context.beginConnection();
			logInspectionDecoderID = getParameterAsInteger("logInspectionDecoderID");
			currentLogInspectionDecoder = LogInspectionDecoderPeer.createOrRetrieveLogInspectionDecoder(this, connection);
			// Fills summary fields from the list of checked-out objects, which isEditable later
			// consults through isSummaryVersionControlCheckedIn.
			currentLogInspectionDecoder.populateSummaryFields(CheckedOutObjectPeer.doSelect(new Criteria(), connection), connection);
			
			// Stored values are loaded only on first render; on postback the form values read
			// below take their place.
			if (!isPostback())
			{
				if (isNew())
				{
					// A new decoder gets a unique name derived from the localized default name.
					name = LogInspectionDecoderPeer.getUniqueName(rm.getString("logInspectionDecoderProperties.new.name"), connection);
				}
				else
				{
					LogInspectionDecoder logInspectionDecoder = LogInspectionDecoderPeer.retrieveByPK(logInspectionDecoderID, connection);
					name = logInspectionDecoder.getName();
					description = logInspectionDecoder.getDescription();
					type = logInspectionDecoder.getType();
					decoderXML = logInspectionDecoder.getDecoderXML(connection);
					gDL = logInspectionDecoder.getGDL();
					confidential = logInspectionDecoder.getConfidential();
					source = logInspectionDecoder.getSource();
					minimumAgentVersion = logInspectionDecoder.getMinimumAgentVersion();
					minimumManagerVersion = logInspectionDecoder.getMinimumManagerVersion();
					requiresConfiguration = logInspectionDecoder.getRequiresConfiguration();
					tags = logInspectionDecoder.getTags();
				}
			}
		}
		catch (Exception ex)
		{
			throw new ModelException("Error loading data", ex);
		}
		finally
		{
			// The connection is closed whether or not the load succeeded.
			context.close(connection);
		}

		// The command is accepted either as a regular command or through the editorModeCommand
		// parameter.
		if (isCommand("CHECKOUT") || getParameterAsString("editorModeCommand").equals("CHECKOUT"))
		{
			TNTransaction transaction = null;
			try
			{
				transaction = context.beginTransaction();
				List<LogInspectionDecoder> checkedInLogInspectionDecoders = new ArrayList<LogInspectionDecoder>();
				checkedInLogInspectionDecoders.add(LogInspectionDecoderPeer.retrieveByPK(logInspectionDecoderID, transaction));		  
				SourceControlUtilities.checkOutOne(checkedInLogInspectionDecoders, transaction);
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
				// Runs after the commit as well; when an exception skipped the commit, this undoes
				// the partial checkout, and the error has already been shown as a message.
				context.rollback(transaction);
			}
		}
		else if ((isCommand("CANCELCHECKOUT") || getParameterAsString("editorModeCommand").equals("CANCELCHECKOUT")) && isEditorMode()) 
		{
			TNTransaction transaction = null;
			try
			{
				transaction = context.beginTransaction();
				List<LogInspectionDecoder> checkedOutLogInspectionDecoders = new ArrayList<LogInspectionDecoder>();
				checkedOutLogInspectionDecoders.add(LogInspectionDecoderPeer.retrieveByPK(logInspectionDecoderID, transaction));
				SourceControlUtilities.cancelCheckOutOne(checkedOutLogInspectionDecoders, transaction);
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
		// Form values replace the loaded ones before any save, so a failed save re-renders exactly
		// what the user typed.
		if (isPostback())
		{
			name = getParameterAsString("name");
			description = getParameterAsString("description");
			type = getParameterAsInt("type");
			decoderXML = getParameterAsString("decoderXML");
			gDL = getParameterAsString("gDL");
			confidential = getParameterAsBoolean("confidential");
			source = getParameterAsString("source");
			minimumAgentVersion = getParameterAsString("minimumAgentVersion");
			minimumManagerVersion = getParameterAsString("minimumManagerVersion");
			requiresConfiguration = getParameterAsBoolean("requiresConfiguration");
			tags = getParameterAsString("tags");

			if (isCommand("SAVE") || isCommand("CHECKIN"))
			{
				// Requires both the permission and a decoder that is not checked in; otherwise
				// only an error message is set.
				if (isEditable())
				{
					try (TNTransaction transaction = context.beginTransaction())
					{
						// Every non-blank metadata name is checked before anything is written: two
						// rows both named "port" fail with the uniqueness error, and a name that
						// is not a valid variable name fails too.
						HashSet<String> names = new HashSet<String>();
						
						for (int i = 0; i < METADATA; i++)
						{
							if (getMetadataName(i).length() > 0)
							{
								if (names.contains(getMetadataName(i)))
								{
									throw new ValidationException(PlatformResources.ERROR_METADATA_NAME_UNIQUE);
								}
								if (!ValidationUtilities.isValidVariableName(getMetadataName(i)))
								{
									throw new ValidationException(PlatformResources.ERROR_METADATA_NAME_MUST_BE_VARIABLE);
								}
								names.add(getMetadataName(i));
							}
						}
		    		
						LogInspectionDecoder logInspectionDecoder;
						
						if (isNew())
						{
							logInspectionDecoder = new LogInspectionDecoder();
						}
						else
						{
							logInspectionDecoder = LogInspectionDecoderPeer.retrieveByPK(logInspectionDecoderID, transaction);
						}
						
						if (isEditorMode())
						{
							// In editor mode, a blank TBUID receives a fresh GUID and a blank
							// version becomes "0", so both are set before the first save.
							if (logInspectionDecoder.getTBUID().length() == 0)
							{
								logInspectionDecoder.setTBUID((new GUIDGenerator()).toString());
							}

							if (logInspectionDecoder.getVersion().length() == 0)
							{
								logInspectionDecoder.setVersion("0");
							}
						}
						
						logInspectionDecoder.setName(name);
						logInspectionDecoder.setDescription(description);
						logInspectionDecoder.setType(type);
						logInspectionDecoder.setType(type);
						logInspectionDecoder.setDecoderXML(decoderXML, transaction);
						logInspectionDecoder.setGDL(gDL);
						logInspectionDecoder.setConfidential(confidential);
						logInspectionDecoder.setSource(source);
						logInspectionDecoder.setMinimumAgentVersion(minimumAgentVersion);
						logInspectionDecoder.setMinimumManagerVersion(minimumManagerVersion);
						logInspectionDecoder.setRequiresConfiguration(requiresConfiguration);
						logInspectionDecoder.setTags(tags);
						// Reads the tags back after setting them, so the form shows whatever form
						// the setter stored.
						tags = logInspectionDecoder.getTags();
						logInspectionDecoder.setUserEdited(true);
						// Checks the GDL against the metadata names collected above; a failure
						// throws ValidationException before save is called, and it is shown as an
						// error message.
						GDLUtilities.validateGDL(gDL, names);
						logInspectionDecoder.save(transaction);
						if (isNew())
						{
							logInspectionDecoder.auditCreated(transaction);
						}
						else
						{
							logInspectionDecoder.auditUpdated(transaction);
						}
						// Picks up the key of a newly saved decoder; from here on isNew() reflects
						// the saved record, not the request.
						logInspectionDecoderID = logInspectionDecoder.getLogInspectionDecoderID();

						// The list is still null at this point in a save, so this queries the rows
						// currently stored for the saved decoder.
						loadLogInspectionDecoderMetadatas(transaction);
						
						HashSet<String> existingNamesUpdated = new HashSet<String>();
						
						// Reconciles the stored rows with the form by name. For stored {a, b} and
						// form {a, c}, a is updated, b is deleted here, and c is created by the
						// next loop.
						for (LogInspectionDecoderMetadata meta : logInspectionDecoderMetadatas)
						{
							boolean found = false;
							
							for (int i = 0; i < METADATA; i++)
							{
								if (getMetadataName(i).equals(meta.getName()))
								{
									found = true;
									if (meta.getTBUID().length() == 0)
									{
										meta.setTBUID((new GUIDGenerator()).toString());
									}
									meta.setUserEditable(isMetadataUserEditable(i));
									meta.setValue(getMetadataValue(i));
									meta.save(transaction);
									existingNamesUpdated.add(meta.getName());
								}
							}
							
							if (found == false)
							{
								meta.delete(transaction);
							}
						}
		    		
						// Creates a row for each non-blank form name that matched no stored row,
						// each with a fresh GUID.
						for (int i = 0; i < METADATA; i++)
						{
							if ((getMetadataName(i).length() > 0) && !(existingNamesUpdated.contains(getMetadataName(i))))
							{
								LogInspectionDecoderMetadata meta = new LogInspectionDecoderMetadata();
								meta.setTBUID((new GUIDGenerator()).toString());
								meta.setLogInspectionDecoderID(logInspectionDecoder.getLogInspectionDecoderID());
								meta.setName(getMetadataName(i));
								meta.setUserEditable(isMetadataUserEditable(i));
								meta.setValue(getMetadataValue(i));
								meta.save(transaction);
							}
						}
		    		
						// hosts using this decoder need to be updated
						if (!isNew())
						{
							LogInspectionHostPeer.requireUpdateOnAllHostsUsingLogInspectionDecoder(logInspectionDecoder.getLogInspectionDecoderID(), transaction);
						}

						// Commits before the scheduler is poked and the cache is cleared, so both
						// act on committed data.
						context.commit(transaction);
						currentLogInspectionDecoder = logInspectionDecoder;
						
						if (!isNew())
						{
							pokeScheduler(JobScheduler.Type.HOST);
						}
						RuleGroupPeer.clearCache(context);
						onloadRefreshOpenerMenu();
						onloadPostOpener();
						// A CLOSE argument closes the dialog after saving; otherwise the page
						// stays open and is marked as unchanged.
						if ("CLOSE".equals(getArgumentsAsString()))
						{
							onloadClose();
						}
						else
						{
							setChanged(false);
						}
						// CHECKIN saves first and then opens the check-in dialog on the client.
						if (isCommand("CHECKIN"))
						{
							onloadCustom("openCheckInDialog();");
						}
					}
					catch (ValidationException ex)
					{
						setMessage(Severity.ERROR, ex.getMessage(locale));
					}
					catch (Exception e)
					{
						// A constraint violation is reported as a name conflict warning; any other
						// failure is logged and shown with a create or save fallback message.
						if (ExceptionUtilities.isIntegrityConstraintViolation(e))
						{
							setMessage(Severity.WARNING, rm.getString("error.logInspectionDecoderNameInUse"));
						}
						else
						{
							log.error("Unable to save: ", e);
							if (isNew())
							{
								setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
							}
							else
							{
								setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
							}
						}
					}
				}
				else
				{
		    		setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
				}
			}
		}

		// Always runs, after a save too; the metadata list is queried only if no save path loaded
		// it already.
		TNConnection con = null;
		try
		{	
			con = context.beginConnection();
			loadLogInspectionDecoderMetadatas(con);
			// Refreshes the summary fields so that the checked-in state reflects any checkout or
			// save done above.
			currentLogInspectionDecoder.populateSummaryFields(CheckedOutObjectPeer.doSelect(new Criteria(), con), con);
		}
		catch (Exception ex)
		{
			throw new ModelException("Error loading data", ex);
		}
		finally
		{
			context.close(con);
		}
		
		return true;
	}

	public Integer getLogInspectionDecoderID()
	{
		return 	logInspectionDecoderID;
	}

	public String getName()
	{
		return 	name;
	}
	
	public String getDescription()
	{
		return description;
	}

	@Override
	public String getTitle()
	{
		return rm.format("advancedLogInspectionDecoderProperties.title", new Object[] { name });
	}

	/**
	 * The decoder counts as new exactly when the ID is 0; after a save the ID holds the stored
	 * key.
	 */
	public boolean isNew()
	{
		if (logInspectionDecoderID.equals(0))
		{
			return true;
		}
		return false;
	}

	public String getDecoderXML()
	{
		return decoderXML;
	}

	/**
	 * Lazy and one-shot: once the list is non-null, later calls with another session return
	 * without querying.
	 */
	private void loadLogInspectionDecoderMetadatas(TNSession con) throws Exception
	{
		if (logInspectionDecoderMetadatas == null)
		{
			logInspectionDecoderMetadatas = new ArrayList<LogInspectionDecoderMetadata>();
			logInspectionDecoderMetadatas = LogInspectionDecoderMetadataPeer.doSelectWhereLogInspectionDecoderID(logInspectionDecoderID, con);
		}
	}

	public int getType()
	{
		return type;
	}
	
	public String getGDL()
	{
		return gDL;
	}

	public boolean isConfidential()
	{
		return confidential;
	}
	
	// if not set, then is true
	public boolean isMetadataUserEditable(int i)
	{
		// On postback the value comes from the row's checkbox parameter; otherwise it comes from
		// the loaded row at the same index.
		if (isPostback())
		{
			return getParameterAsBoolean("metadata_userEditable_" + i);
		}
		else
		{
			if ((logInspectionDecoderMetadatas != null) && (logInspectionDecoderMetadatas.size() > i))
			{
				return logInspectionDecoderMetadatas.get(i).getUserEditable();
			}
		}

		return true;
	}

	/**
	 * An empty string marks an unused row; validation, reconciliation and creation all skip such
	 * rows. On postback the value comes from the metadata_name_ parameter for the row index.
	 */
	public String getMetadataName(int i)
	{
		if (isPostback())
		{
			return getParameterAsString("metadata_name_" + i);
		}
		else
		{
			if ((logInspectionDecoderMetadatas != null) && (logInspectionDecoderMetadatas.size() > i))
			{
				return logInspectionDecoderMetadatas.get(i).getName();
			}
		}

		return "";
	}

	/**
	 * Follows the same postback-or-loaded-row rule as getMetadataName, with an empty string when
	 * neither applies.
	 */
	public String getMetadataValue(int i)
	{
		if (isPostback())
		{
			return getParameterAsString("metadata_value_" + i);
		}
		else
		{
			if ((logInspectionDecoderMetadatas != null) && (logInspectionDecoderMetadatas.size() > i))
			{
				return logInspectionDecoderMetadatas.get(i).getValue();
			}
		}

		return "";
	}

	public LogInspectionDecoder getCurrentLogInspectionDecoder()
	{
		return currentLogInspectionDecoder;
	}

	/**
	 * Returns an empty string when there is no issued date, and otherwise formats the date through
	 * the request context.
	 */
	public String getCurrentLogInspectionDecoderIssuedString()
	{
		if (getCurrentLogInspectionDecoder().getIssued() == null)
		{
			return "";
		}

		return DateUtilities.getDate(context, getCurrentLogInspectionDecoder().getIssued());
    }

	public String getSource()
	{
		return source;
	}

	public String getMinimumAgentVersion()
	{
		return minimumAgentVersion;
	}
	
	public String getMinimumManagerVersion()
	{
		return minimumManagerVersion;
	}
	
	public boolean getRequiresConfiguration()
	{
		return requiresConfiguration;
	}

	/**
	 * Both conditions must hold: the permission chosen in processRequest, and a current decoder
	 * that is not checked in according to its summary fields.
	 */
	public boolean isEditable()
	{
		if (editable == false)
		{
			return false;
		}
		else if ((currentLogInspectionDecoder != null) && (currentLogInspectionDecoder.isSummaryVersionControlCheckedIn()))
		{
			return false;
		}

		return true;
	}

	public String getTags()
	{
		return tags;
	}
}
