/*
 * Backs the screen that edits one integrity rule's override for either a host or a security
 * profile. processRequest loads the rule and applies ancestor overrides to build an inherited
 * view, the "current" rule and metadata. It then applies overrides along the full chain to a
 * second metadata list that the form edits. For an authoritative rule with GDL, it builds one GDL
 * document from each list through the two inner value providers. On a postback with SAVE, it
 * writes or deletes the rule override and replaces this level's metadata override rows in one
 * transaction; on first load it reads the stored override instead.
 */
package com.pelsavio.ds.integrity.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.util.IMetadataValueProvider;
import com.dranotix.manager.core.util.OverrideUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.gdl.exceptions.GDLValidationException;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadata;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataOverridePeer;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataPeer;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverridePeer;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.util.IntegrityOverrideUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;

public class IntegrityRuleOverrideBean extends ScreenBean
{
	public static final String SCREEN_SETTING_KEY = "integrityRuleOverride.";

	/**
	 * Request parameters. When hostID is set, canEdit checks host rights and ignores
	 * securityProfileID.
	 */
	private Integer				integrityRuleID						= null;
	private Integer				hostID								= null;
	private Integer				securityProfileID					= null;

	/**
	 * Built in processRequest and decides whether saves are keyed by host or by profile. getTitle
	 * and the page message also read it, so they need processRequest to have run first.
	 */
	private OverrideUtilities.OverrideDetails	overrideDetails		= null;

	/**
	 * Loaded rule with ancestor-level overrides applied on top, excluding the level being edited.
	 */
	private IntegrityRule		currentIntegrityRule				= null;

	/**
	 * Tri-state: null means inherited, otherwise the override's value; getAlert and
	 * getAllowOnChange turn it into the constants below.
	 */
	private Boolean				alert								= null;
	private Boolean				allowOnChange						= null;
	private boolean				overrideMetadata					= false;
	/**
	 * Null means no override; a posted value of 0 is stored as null.
	 */
	private Integer				recommendationsMode					= null;

	private Document			currentGDLDocument					= null;		// in inheritance chain
	private Document			details								= null;
	/**
	 * Label for inherited values, switched to DEFAULT when a profile-level override has no
	 * ancestor profiles.
	 */
	private Resource			inheritedString						= PlatformResources.INHERITED;
	private List<IntegrityRuleMetadata>	currentIntegrityRuleMetadatas	= new ArrayList<IntegrityRuleMetadata>();	// in
																					// inheritance
																					// chain

	private Document			gDLDocument							= null;
	/**
	 * Filled by GDLUtilities.prepairGDL for gDLDocument only; the current document gets throwaway
	 * lists.
	 */
	private List<String>		gDLNamedControls					= new ArrayList<String>();
	private List<String>		gDLRadioGroups						= new ArrayList<String>();
	private List<Integer>		gDLRadioGroupLengths				= new ArrayList<Integer>();
	/**
	 * Loaded separately from currentIntegrityRuleMetadatas and given overrides from the whole
	 * chain, host included, so it holds the values this level edits.
	 */
	private List<IntegrityRuleMetadata>	integrityRuleMetadatas				= new ArrayList<IntegrityRuleMetadata>();

	/**
	 * Form codes for the alert choice; any other posted number is read as inherited.
	 */
	public static final int		ALERT_INHERITED						= 0;
	public static final int		ALERT_OFF							= 1;
	public static final int		ALERT_ON							= 2;

	public static final int		ALLOW_ON_CHANGE_INHERITED			= 0;
	public static final int		ALLOW_ON_CHANGE_OFF					= 1;
	public static final int		ALLOW_ON_CHANGE_ON					= 2;

	public static final int		DIALOG_DEFAULT_WIDTH				= 480;
	public static final int		DIALOG_DEFAULT_HEIGHT				= 540;

	/**
	 * Loads the inherited and editable state, then either saves posted values (SAVE command) or
	 * loads the stored override. Database and GDL failures while loading become a ModelException;
	 * failures during save become an error message on the page.
	 */
	public boolean processRequest() throws ModelException
	{
		integrityRuleID = getParameterAsInteger("integrityRuleID");
		hostID = getParameterAsInteger("hostID");
		securityProfileID = getParameterAsInteger("securityProfileID");
		// Host visibility is checked before anything is loaded.
		if (hostID != null)
			if (!canViewHost(hostID))
				throw new ModelException("Security Violation");

		TNConnection con = null;
		try
		{
			con = context.beginConnection();
			currentIntegrityRule = IntegrityRulePeer.retrieveByPK(integrityRuleID, con);
		}
		catch (SQLException ex)
		{
			throw new ModelException("Error loading data", ex);
		}
		finally
		{
			context.close(con);
		}
		// A second connection is used after the first is closed, so only one is open at a time.
		TNConnection con1 = null;
		try
		{
			con1 = context.beginConnection();
			overrideDetails = OverrideUtilities.getOverrideForString(currentIntegrityRule.getFullName(),
					"integrityRuleOverride", rm, hostID, securityProfileID, con1);

			LinkedList<Integer> profileChainIDsLessLeaf = null;
			// For a host override the inherited view uses the full chain of the profile that
			// overrideDetails reports, with nothing removed.
			if (overrideDetails.isForHost())
				profileChainIDsLessLeaf = SecurityProfileChainUtils.getProfileInheritanceChain(
						overrideDetails.getSecurityProfile(), con1);
			else
			{
				// Removes the head of the chain so that only the levels above remain. Example:
				// chain [7, 3] becomes [3]; chain [7] becomes empty, so the inherited label
				// switches to DEFAULT.
				profileChainIDsLessLeaf = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, con1);
				if (profileChainIDsLessLeaf.size() > 0)
					profileChainIDsLessLeaf.removeFirst();
				if (profileChainIDsLessLeaf.isEmpty())
					inheritedString = PlatformResources.DEFAULT;
			}

			// The host argument is null, so host-level overrides are left out of the inherited
			// view.
			if (profileChainIDsLessLeaf.size() > 0)
			{
				List<IntegrityRuleOverride> overrides = IntegrityRuleOverridePeer.getIntegrityRuleOverridesFor(null,
						profileChainIDsLessLeaf, integrityRuleID, con1);
				IntegrityRuleOverridePeer.apply(currentIntegrityRule, overrides, true, profileChainIDsLessLeaf);
			}
			// Runs after the overrides are applied, so the summary reflects the inherited values.
			currentIntegrityRule.populateSummaryFields(null, null, context);

			currentIntegrityRuleMetadatas = IntegrityRuleMetadataPeer.doSelectWhereIntegrityRuleID(
					currentIntegrityRule.getIntegrityRuleID(), con1);
			if (profileChainIDsLessLeaf.size() > 0)
			{
				List<IntegrityRuleMetadataOverride> overrides = IntegrityRuleMetadataOverridePeer
						.getIntegrityRuleMetadataOverridesFor(null, profileChainIDsLessLeaf, integrityRuleID, con1);
				IntegrityRuleMetadataOverridePeer.apply(currentIntegrityRuleMetadatas, overrides,
						profileChainIDsLessLeaf);
			}

			// A fresh load, so edits to this list do not affect the inherited metadata list.
			integrityRuleMetadatas = IntegrityRuleMetadataPeer.doSelectWhereIntegrityRuleID(
					currentIntegrityRule.getIntegrityRuleID(), con1);

			LinkedList<Integer> profileChain = null;
			// For a host, the chain comes from the host's own profile and hostID is passed, so the
			// host's own metadata overrides are included. For a profile, the full chain is used,
			// leaf included.
			if (overrideDetails.isForHost())
			{
				profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(overrideDetails.getHost()
						.getSecurityProfileID(), con1);

				List<IntegrityRuleMetadataOverride> overrides = IntegrityRuleMetadataOverridePeer
						.getIntegrityRuleMetadataOverridesFor(hostID, profileChain, integrityRuleID, con1);
				IntegrityRuleMetadataOverridePeer.apply(integrityRuleMetadatas, overrides, profileChain);
			}
			else
			{
				profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, con1);
				List<IntegrityRuleMetadataOverride> overrides = IntegrityRuleMetadataOverridePeer
						.getIntegrityRuleMetadataOverridesFor(null, profileChain, integrityRuleID, con1);

				IntegrityRuleMetadataOverridePeer.apply(integrityRuleMetadatas, overrides, profileChain);
			}

			// The GDL fragment is wrapped in a GDL root element so it parses as one XML document.
			if (currentIntegrityRule.isAuthoritative() && currentIntegrityRule.getGDL().length() > 0)
			{
				CurrentMetadataValueProvider currentVP = new CurrentMetadataValueProvider(this);
				currentGDLDocument = StringUtilities.parseXmlFile("<GDL>" + currentIntegrityRule.getGDL() + "</GDL>",
						false);
				// The current document reads values through getCurrentMetadataValue, and its
				// controls use the "current" prefix.
				GDLUtilities.prepairGDL(currentGDLDocument, currentVP, new ArrayList<String>(),
						new ArrayList<String>(), new ArrayList<Integer>(), "current");
				GDLUtilities.parseDetails(currentGDLDocument);

				// This must be set before prepairGDL below. MetadataValueProvider then reads
				// posted "metadata_" values instead of the stored ones.
				if (isPostback())
					overrideMetadata = !this.getParameterAsBoolean("useInheritedMetadata");

				MetadataValueProvider vp = new MetadataValueProvider(this);
				gDLDocument = StringUtilities.parseXmlFile("<GDL>" + currentIntegrityRule.getGDL() + "</GDL>", false);
				GDLUtilities.prepairGDL(gDLDocument, vp, gDLNamedControls, gDLRadioGroups, gDLRadioGroupLengths, "");
				details = GDLUtilities.parseDetails(gDLDocument);
			}

			setMessage(Severity.INFO, overrideDetails.getMessage());
		}
		catch (java.lang.Exception ex)
		{
			throw new ModelException("Error loading data", ex);
		}
		finally
		{
			context.close(con1);
		}

		if (isPostback())
		{
			alert = null;
			// Maps posted codes back to the tri-state: 2 gives TRUE, 1 gives FALSE, anything else
			// gives null (inherited).
			if (getParameterAsInt("alert") == IntegrityRuleOverrideBean.ALERT_ON)
				alert = Boolean.TRUE;
			else if (getParameterAsInt("alert") == IntegrityRuleOverrideBean.ALERT_OFF)
				alert = Boolean.FALSE;
			allowOnChange = null;
			if (getParameterAsInt("allowOnChange") == IntegrityRuleOverrideBean.ALLOW_ON_CHANGE_ON)
				allowOnChange = Boolean.TRUE;
			else if (getParameterAsInt("allowOnChange") == IntegrityRuleOverrideBean.ALLOW_ON_CHANGE_OFF)
				allowOnChange = Boolean.FALSE;
			// Reset here, and kept only when the rule is authoritative and has options. This test
			// is stricter than the one used when the GDL was prepared above.
			overrideMetadata = false;
			if (currentIntegrityRule.isAuthoritative() && currentIntegrityRule.hasOptions())
				overrideMetadata = !this.getParameterAsBoolean("useInheritedMetadata");
			recommendationsMode = null;
			if (!isParameterNull("recommendationsMode"))
			{
				recommendationsMode = getParameterAsInteger("recommendationsMode");
				// 0 is the form's inherited choice, so it is stored as null.
				if (recommendationsMode == 0)
					recommendationsMode = null;
			}
			if (isCommand("SAVE"))
			{
				TNTransaction transaction = null;
				TNConnection connection = null;
				try
				{
					if (!canEdit())
						throw new java.lang.Exception("Invalid request");

					connection = context.beginConnection();

					// The existing override is fetched on a short-lived connection that is closed
					// before the transaction starts.
					IntegrityRuleOverride override = IntegrityOverrideUtilities.getIntegrityRuleOverride(
							integrityRuleID, securityProfileID, hostID, connection);
					context.close(connection);

					transaction = context.beginTransaction();
					// The override row is kept only if at least one setting differs from
					// inherited. If every setting is inherited and a row exists, it is deleted
					// instead.
					boolean overridesExist = false;

					if (alert != null)
						overridesExist = true;
					if (allowOnChange != null)
						overridesExist = true;
					if (overrideMetadata)
						overridesExist = true;
					if (recommendationsMode != null)
						overridesExist = true;

					if (overridesExist)
					{
						// A new row is keyed by rule, host and profile exactly as requested. One
						// of the last two may be null.
						if (override == null)
						{
							override = new IntegrityRuleOverride();
							override.setIntegrityRuleID(integrityRuleID);
							override.setHostID(hostID);
							override.setSecurityProfileID(securityProfileID);
						}
						override.setAlert(alert);
						override.setAllowOnChange(allowOnChange);
						override.setOverrideMetadata(overrideMetadata);
						override.setRecommendationsMode(recommendationsMode);

						// Validation happens before save; a ValidationException skips the commit
						// and is reported below.
						override.validate();
						override.save(transaction);
					}
					else if (override != null)
						override.delete(transaction);

					// IDs of every metadata item of the rule, used to clear this level's existing
					// metadata overrides.
					List<Integer> metadataIDs = new ArrayList<Integer>();
					for (IntegrityRuleMetadata m : integrityRuleMetadatas)
						metadataIDs.add(m.getIntegrityRuleMetadataID());
					if (overrideMetadata && gDLDocument != null)
					{
						List<IntegrityRuleMetadata> toSaveMetadatas = new ArrayList<IntegrityRuleMetadata>();

						// A freshly parsed document is used for validation. The provider reads
						// posted values, so the items in integrityRuleMetadatas can change and be
						// marked modified.
						Document baseGdlDocument = StringUtilities.parseXmlFile("<GDL>"
								+ currentIntegrityRule.getGDL() + "</GDL>", false);
						if (integrityRuleMetadatas != null)
						{
							GDLUtilities.validateAndTranscribeMetadata(baseGdlDocument, new IntegrityRuleOverrideBean.MetadataValueProvider(
									this), integrityRuleMetadatas);

							// Only items that changed and that the GDL still references become
							// override rows.
							for (IntegrityRuleMetadata m : integrityRuleMetadatas)
								if (m.isModified() && GDLUtilities.inUseInGDL(baseGdlDocument, m.getName()))
									toSaveMetadatas.add(m);
						}

						// Delete first, then insert. This replaces rather than merges this level's
						// metadata overrides, keyed by host or by profile to match
						// overrideDetails.
						if (overrideDetails.isForHost())
							IntegrityRuleMetadataOverridePeer.doDelete(new Where(new Where(
									"HostID", hostID), Where.AND, new Where(
									"IntegrityRuleMetadataID", Where.IN, Types.INTEGER,
									metadataIDs.toArray())), transaction);
						else
							IntegrityRuleMetadataOverridePeer.doDelete(new Where(new Where(
									"SecurityProfileID", securityProfileID),
									Where.AND, new Where(
											"IntegrityRuleMetadataID", Where.IN,
											Types.INTEGER, metadataIDs.toArray())), transaction);

						for (IntegrityRuleMetadata m : toSaveMetadatas)
						{
							IntegrityRuleMetadataOverride mo = new IntegrityRuleMetadataOverride();
							if (overrideDetails.isForHost())
								mo.setHostID(hostID);
							else
								mo.setSecurityProfileID(securityProfileID);
							mo.setIntegrityRuleMetadataID(m.getIntegrityRuleMetadataID());
							mo.setValue(m.getValue());

							mo.validate();
							mo.save(transaction);
						}
					}
					else
					{
						// With the metadata override off, this level's metadata override rows are
						// all cleared.
						if (overrideDetails.isForHost())
							IntegrityRuleMetadataOverridePeer.doDelete(new Where(new Where(
									"HostID", hostID), Where.AND, new Where(
									"IntegrityRuleMetadataID", Where.IN, Types.INTEGER,
									metadataIDs.toArray())), transaction);
						else
							IntegrityRuleMetadataOverridePeer.doDelete(new Where(new Where(
									"SecurityProfileID", securityProfileID),
									Where.AND, new Where(
											"IntegrityRuleMetadataID", Where.IN,
											Types.INTEGER, metadataIDs.toArray())), transaction);
					}

					// Runs inside the transaction, so it is committed or rolled back along with
					// the data.
					OverrideUtilities.notifyAndAuditOverride(overrideDetails, transaction);

					// These page actions are queued before the commit. If the commit throws, the
					// error message is set as well.
					this.onloadPostOpenerOpener();
					this.onloadPostOpener();

					if ("CLOSE".equals(this.getArgumentsAsString()))
						onloadClose();
					else
						setChanged(false);
					// The scheduler poke and cleanup run only after a successful commit.
					context.commit(transaction);
					this.pokeScheduler(JobScheduler.Type.HOST);
					OverrideUtilities.cleanup(overrideDetails, context);
				}
				catch (ValidationException ex)
				{
					setMessage(Severity.ERROR, ex.getMessage(locale));
				}
				catch (GDLValidationException ex)
				{
					// Prefers the validator's own text and falls back to a generic localized
					// message when that text is empty.
					if (ex.getGDLValidatorMessage().length() > 0)
						setMessage(Severity.ERROR, ex.getGDLValidatorMessage());
					else
						setMessage(Severity.ERROR, PlatformResources.ERROR_GDL_VALIDATION_FAILED.getString(locale));
				}
				catch (Exception e)
				{
					log.error("Unable to save: ", e);
					setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
				}
				finally
				{
					// Runs on every path. On the error paths it discards the writes that were not
					// committed.
					context.rollback(transaction);
					// The normal path already closed this connection after the lookup, so it is
					// closed here only if still open.
					if (connection != null && !connection.isConnectionClear())
						context.close(connection);

				}
			}
		}
		else
		{
			TNConnection con2 = null;
			try
			{
				con2 = context.beginConnection();

				// Everything is reset first, so a missing override shows as fully inherited.
				alert = null;
				allowOnChange = null;
				overrideMetadata = false;
				recommendationsMode = null;
				IntegrityRuleOverride override = IntegrityOverrideUtilities.getIntegrityRuleOverride(integrityRuleID,
						securityProfileID, hostID, con2);
				if (override != null)
				{
					alert = override.getAlert();
					allowOnChange = override.getAllowOnChange();
					overrideMetadata = override.getOverrideMetadata();
					recommendationsMode = override.getRecommendationsMode();
				}
			}
			catch (java.lang.Exception ex)
			{
				throw new ModelException("Error loading data", ex);
			}
			finally
			{
				context.close(con2);
			}
		}
		return true;
	}

	public Integer getHostID()
	{
		return hostID;
	}

	public Integer getIntegrityRuleID()
	{
		return integrityRuleID;
	}

	public Integer getSecurityProfileID()
	{
		return securityProfileID;
	}

	/**
	 * This screen only edits an existing override context, never creates a record as new.
	 */
	public boolean isNew()
	{
		return false;
	}

	public IntegrityRule getCurrentIntegrityRule()
	{
		return currentIntegrityRule;
	}

	@Override
	public String getTitle()
	{
		return overrideDetails.getTitle();
	}

	/**
	 * Needs both the update right on the host or profile and the IM license. With neither ID set,
	 * editing is refused.
	 */
	public boolean canEdit()
	{
		if (hostID != null)
		{
			return canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID)
					&& ManagerGlobals.isLicensed(IntegrityPluginConstants.IM, context);
		}
		else if (securityProfileID != null)
		{
			return canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, securityProfileID)
					&& ManagerGlobals.isLicensed(IntegrityPluginConstants.IM, context);
		}
		return false;
	}

	public int getAlert()
	{
		if (alert == null)
			return IntegrityRuleOverrideBean.ALERT_INHERITED;
		else if (alert)
			return IntegrityRuleOverrideBean.ALERT_ON;
		else
			return IntegrityRuleOverrideBean.ALERT_OFF;
	}

	public int getAllowOnChange()
	{
		if (allowOnChange == null)
			return IntegrityRuleOverrideBean.ALLOW_ON_CHANGE_INHERITED;
		else if (allowOnChange)
			return IntegrityRuleOverrideBean.ALLOW_ON_CHANGE_ON;
		else
			return IntegrityRuleOverrideBean.ALLOW_ON_CHANGE_OFF;
	}

	public List<IntegrityRuleMetadata> getIntegrityRuleMetadatas()
	{
		return integrityRuleMetadatas;
	}

	/**
	 * On a postback with the metadata override on, the value comes from the form: name "path"
	 * reads parameter "metadata_path". Otherwise it returns the first stored item with that name,
	 * or "" if there is none.
	 */
	public String getMetadataValue(String name)
	{
		if (isPostback() && overrideMetadata)
			return getParameterAsString("metadata_" + name);

		if (integrityRuleMetadatas != null)
			for (IntegrityRuleMetadata meta : integrityRuleMetadatas)
				if (meta.getName().equals(name))
					return meta.getValue();
		return "";
	}

	/**
	 * Unknown names count as editable.
	 */
	public boolean isMetadataEditable(String name)
	{
		if (integrityRuleMetadatas != null)
			for (IntegrityRuleMetadata meta : integrityRuleMetadatas)
				if (meta.getName().equals(name))
					return meta.getUserEditable();
		return true;
	}

	/**
	 * Feeds GDL preparation from the editable metadata, through the bean's methods.
	 */
	public class MetadataValueProvider implements IMetadataValueProvider
	{
		IntegrityRuleOverrideBean	bean	= null;

		public MetadataValueProvider(IntegrityRuleOverrideBean bean)
		{
			this.bean = bean;
		}

		@Override
		public String getMetadataValue(String metadataName)
		{
			return bean.getMetadataValue(metadataName);
		}

		@Override
		public boolean isUserEditable(String metadataName)
		{
			return bean.isMetadataEditable(metadataName);
		}
	}

	public Document getGDLDocument()
	{
		return gDLDocument;
	}

	public List<String> getGDLNamedControls()
	{
		return gDLNamedControls;
	}

	public List<Integer> getGDLRadioGroupLengths()
	{
		return gDLRadioGroupLengths;
	}

	public List<String> getGDLRadioGroups()
	{
		return gDLRadioGroups;
	}

	/**
	 * Same lookup as getMetadataValue, but over the inherited list and never reading form values.
	 */
	public String getCurrentMetadataValue(String name)
	{
		if (currentIntegrityRuleMetadatas != null)
			for (IntegrityRuleMetadata meta : currentIntegrityRuleMetadatas)
				if (meta.getName().equals(name))
					return meta.getValue();
		return "";
	}

	public boolean isCurrentMetadataEditable(String name)
	{
		if (currentIntegrityRuleMetadatas != null)
			for (IntegrityRuleMetadata meta : currentIntegrityRuleMetadatas)
				if (meta.getName().equals(name))
					return meta.getUserEditable();
		return true;
	}

	/**
	 * Feeds the inherited GDL document from currentIntegrityRuleMetadatas.
	 */
	public class CurrentMetadataValueProvider implements IMetadataValueProvider
	{
		IntegrityRuleOverrideBean	bean	= null;

		public CurrentMetadataValueProvider(IntegrityRuleOverrideBean bean)
		{
			this.bean = bean;
		}

		@Override
		public String getMetadataValue(String metadataName)
		{
			return bean.getCurrentMetadataValue(metadataName);
		}

		@Override
		public boolean isUserEditable(String metadataName)
		{
			return bean.isCurrentMetadataEditable(metadataName);
		}
	}

	public Document getCurrentGDLDocument()
	{
		return currentGDLDocument;
	}

	public boolean isOverrideMetadata()
	{
		return overrideMetadata;
	}

	/**
	 * Null maps to 0, the same code that postback turns back into null.
	 */
	public int getRecommendationsMode()
	{
		if (recommendationsMode == null)
			return 0;
		return recommendationsMode;
	}

	public boolean isRecommendationsIgnorable()
	{
		// Reads the loaded rule, so it needs processRequest to have run first.
		return currentIntegrityRule.isRecommendationsIgnorable();
	}

	public Document getDetails()
	{
		return details;
	}

	public String getInheritedString()
	{
		// Localized text for DEFAULT or INHERITED, whichever processRequest chose.
		return inheritedString.getString(locale);
	}
}
