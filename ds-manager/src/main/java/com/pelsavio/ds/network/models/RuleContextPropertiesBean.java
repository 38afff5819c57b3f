/*
 * Backs the properties dialog for a single rule context. processRequest first obtains the rule
 * context and, on first display of a new one, gives it default values; on a postback it copies the
 * form values onto it and saves them when the command is SAVE. For a context that is not new, it
 * then fills four lists for the dialog's grids: linked packet filters, payload filters, hosts and
 * security profiles. The getters read theRuleContext and those lists, so they only give results
 * after processRequest has run in the same request.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.core.db.view.LightSecurityProfilePeer;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.RuleContextSaveCommand;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.network.db.view.LightPacketFilter;
import com.pelsavio.ds.network.db.view.LightPacketFilterPeer;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;
import java.util.Locale;

/**
 * Properties screen of a RuleContext
 *
 */
public class RuleContextPropertiesBean extends ScreenBean
{
	/**
	 * Passed to screenWidth as the default by both getWidth overloads.
	 */
	public static final int DIALOG_DEFAULT_WIDTH = 700;
	public static final int DIALOG_DEFAULT_HEIGHT = 710;

	/**
	 * Assigned at the start of every processRequest; each getter that dereferences it throws
	 * NullPointerException if called before then.
	 */
	private RuleContext theRuleContext = null;
	/**
	 * These four lists are filled only for a context that is not new on a screen that is not
	 * closing; otherwise they stay null.
	 */
	private List<LightPacketFilter> packetFilters = null;
	private List<LightPayloadFilter2> payloadFilters = null;
	private List<LightSecurityProfile> securityProfiles = null;
	private List<LightHost> hosts = null;
	/**
	 * Read from a hidden system setting on every request and returned by showRuleXMLTab.
	 */
	private boolean showRuleXMLTabForContexts = false;

	/**
	 * Works in two separate connections, one to load the context and one for the grid queries,
	 * with save handling between them; every path that does not throw returns true.
	 */
	public boolean processRequest() throws ModelException
	{
				try (TNConnection connection = context.beginConnection())
				{
						theRuleContext = RuleContextPeer.createOrRetrieveRuleContext(this, connection);
						
						// Defaults are applied only on the first display of a new context, so a
						// postback never replaces a name the user typed with a generated one.
						if (!isPostback() && isNew())
				{
							theRuleContext.setName(RuleContextPeer.getUniqueName(rm.getString("ruleContextProperties.new.name"), connection));
							theRuleContext.setRuleXML("", connection);
				}
						showRuleXMLTabForContexts = Settings.loadSystemSettingAsBoolean(SystemSettingHidden.showRuleXMLTabForContexts, connection);
				}
		catch (Exception e)
				{
					// Any failure here, including the settings read, ends the request, so the
					// postback and grid steps never see a half-loaded context.
					throw new ModelException("Error loading data", e);
				}
				
				if (isPostback())
				{
			// Form values are copied onto the context before any command runs, so after a failed
			// save the dialog redisplays the user's edits.
			theRuleContext.readParameters(this, context);

			if (isCommand("SAVE"))
			{
				try
				{
					RuleContextSaveCommand saveCommand = new RuleContextSaveCommand(theRuleContext, false, context);
					saveCommand.execute();
					
					// Reached only when execute returns without throwing, so a failed save never
					// notifies the opener.
					onloadPostOpener();
					
					// The CLOSE argument closes the dialog after saving; any other argument keeps
					// it open and marks it as unchanged.
					if ("CLOSE".equals(this.getArgumentsAsString()))
						onloadClose();
					else
					{
						this.setChanged(false);
					}
				}
				catch(AuthorizationException ae)
				{
					this.setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
				}
				catch (ValidationException e)
				{
					this.setMessage(ScreenBean.Severity.ERROR, e.getMessage(locale));
				}
				catch (Exception e)
					{	
						// An integrity constraint violation is shown as a name-in-use warning and
						// is not logged; any other failure is logged and reported as either a
						// create or a save error.
						if (ExceptionUtilities.isIntegrityConstraintViolation(e))
						{
							this.setMessage(ScreenBean.Severity.WARNING, rm.getString("error.ruleContextNameInUse"));
						}
						else
						{
							log.error("Unable to save: ", e);
							if (this.isNew())
								this.setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
							else
								this.setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
	
						}
					}
				}
			}
			
		// Skips the grid queries when isClosing is true, because their data would not be shown.
		if (!isClosing())
		{
			// populate grid data
			if (!isNew())
			{	
				// A new context is never queried, so its four lists stay null.
				try (TNConnection connection = context.beginConnection())
				{
			// One Criteria is reused for all four queries; clear() before each query drops the
			// previous conditions, joins and ordering.
			Criteria crit = new Criteria();
			crit.setWhere(new Where("RuleContextID", theRuleContext.getRuleContextID()));
			crit.orderBy("packetfilters", PacketFilter.getSchemaTableStatic().get("Name"), true);
			crit.setDistinct();
					packetFilters = LightPacketFilterPeer.doSelect(crit, connection);

			crit.clear();
			crit.setWhere(new Where("RuleContextID", theRuleContext.getRuleContextID()));
			crit.orderBy("payloadfilter2s", PayloadFilter2.getSchemaTableStatic().get("Name"), true);
			crit.setDistinct();
			payloadFilters = LightPayloadFilter2Peer.doSelect(crit, connection);
				
			crit.clear();
			crit.setDistinct();
			// Both override tables are left-joined on HostID, and a host is kept if either
			// override references this context. With setDistinct, a host that has two packet
			// filter overrides and one payload filter override here appears once.
			crit.join(Joins.LEFT, PacketFilterOverride.class, "HostID", "hosts", "HostID");
			crit.join(Joins.LEFT, PayloadFilter2Override.class, "HostID", "hosts", "HostID");
			crit.where(PacketFilterOverride.TABLE_NAME, "RuleContextID", Where.EQUAL, Types.INTEGER, theRuleContext.getRuleContextID());
			crit.where(Where.OR, new Where(PayloadFilter2Override.TABLE_NAME, "RuleContextID", Where.EQUAL, Types.INTEGER, theRuleContext.getRuleContextID()));
			crit.orderBy("hosts", Host.getSchemaTableStatic().get("Hostname"), true);
					hosts = LightHostPeer.doSelectNoHidden(crit, connection);
			
			crit.clear();
			crit.setDistinct();
			// Same pattern as the host query, joined on SecurityProfileID and ordered by profile
			// name.
			crit.join(Joins.LEFT, PacketFilterOverride.class, "SecurityProfileID", "securityprofiles", "SecurityProfileID");
			crit.join(Joins.LEFT, PayloadFilter2Override.class, "SecurityProfileID", "securityprofiles", "SecurityProfileID");
			crit.where(PacketFilterOverride.TABLE_NAME, "RuleContextID", Where.EQUAL, Types.INTEGER, theRuleContext.getRuleContextID());
			crit.where(Where.OR, new Where(PayloadFilter2Override.TABLE_NAME, "RuleContextID", Where.EQUAL, Types.INTEGER, theRuleContext.getRuleContextID()));
			crit.orderBy("securityprofiles", SecurityProfile.getSchemaTableStatic().get("Name"), true);
					securityProfiles = LightSecurityProfilePeer.doSelect(crit, connection);
				}
					catch (Exception e)
				{
					throw new ModelException("Error loading data", e);
			}
		}
		}
		return true;
	}

	public boolean showRuleXMLTab() {
		return showRuleXMLTabForContexts;
		}

	public Integer getRuleContextID()
	{
		return theRuleContext.getRuleContextID();
	}
	
	public String getName()
	{
		return theRuleContext.getName();
	}

	public String getDescription()
	{
		return theRuleContext.getDescription();
	}

	public boolean getEnableOnDomainStatus()
	{
		return theRuleContext.getEnableOnDomainStatus();
	}

	public boolean getApplyToLockedInterfaces()
	{
		return theRuleContext.getApplyToLockedInterfaces();
	}

	@Override
	public String getTitle()
	{
		// The title is formatted with the context's current name, which on a postback is the name
		// just read from the form.
		return rm.format("ruleContextProperties.title", new Object[] {theRuleContext.getName()});		
	}

	public boolean isNew()
	{
		return theRuleContext.isNew();
	}

	/**
	 * A new context needs the create right; an existing one needs the update right.
	 */
	public boolean canEdit()
	{
		if(isNew()) return this.can(NetworkPluginConstants.RULE_CONTEXT_CREATE);
		return this.can(NetworkPluginConstants.RULE_CONTEXT_UPDATE);
	}
	
	public List<LightPacketFilter> getPacketFilters()
	{
		return packetFilters;
	}
	
	public List<LightPayloadFilter2> getPayloadFilters()
	{
		return payloadFilters;
	}
	
	public List<LightSecurityProfile> getSecurityProfiles()
	{
		return securityProfiles;
	}
	
	public List<LightHost> getHosts()
	{
		return hosts;
	}
	
	public String getSummaryMinimumAgentVersion()
	{
		return theRuleContext.getSummaryMinimumAgentVersion();
	}

	public boolean getAppliesForLocal()
	{
		return theRuleContext.getAppliesForLocal();
	}

	public boolean getAppliesForRemote()
	{
		return theRuleContext.getAppliesForRemote();
	}

	/**
	 * Exposed as "Applied" but reads the "Applies" value of the rule context.
	 */
	public boolean getAppliedForNotConnected()
	{
		return theRuleContext.getAppliesForNotConnected();
	}

	public boolean getAppliedForNotConnectedNoInternet()
	{
		return theRuleContext.getAppliesForNotConnectedNoInternet();
	}
	
	public String getRuleXML()
	{
		return theRuleContext.getRuleXML(this.context);
	}
	
	/**
	 * Gives the same result as the Locale overload, using the resource manager's locale.
	 */
	public static int getWidth(ResourceManager rm)
	{
		return (new CommonBean.Width(rm.getLocale()).screenWidth(NetworkPluginConstants.NAMESPACE, "ruleContextProperties", DIALOG_DEFAULT_WIDTH));
	}

	public static int getWidth(Locale locale)
	{
		return (new CommonBean.Width(locale).screenWidth(NetworkPluginConstants.NAMESPACE, "ruleContextProperties", DIALOG_DEFAULT_WIDTH));
	}
	
	public int getLabelWidth()
	{
		return NetworkPluginConstants.PROPERTIES_SCREEN_LABEL.getWidth(locale);
	}
}
