/*
 * Runs a four-step web wizard that adds a host to a host group. Step 0 validates the typed
 * hostname and starts a background DetectThread. The thread checks whether the name is already
 * used, asks the host's agent for its state, and writes a summary under the wizard's GUID. Step 1
 * loads that cached result, step 2 shows it and creates the host in a transaction, and step 3
 * saves the "open properties" preference and closes. Each request also reloads the security
 * profile tree and relay lists that the page shows.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.general.AgentCapability;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.general.HostFactory;
import com.dranotix.manager.core.hostobjects.AgentState;
import com.dranotix.manager.core.hostobjects.AgentStates;
import com.dranotix.manager.core.protocol.exceptions.ProtocolNetworkException;
import com.dranotix.manager.core.protocol.objects.Message;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewHostWizardBean extends WizardModelBean
{
	//
	// Constants and enums
	//
	public static final String NOFINISH = "NoFinish";
	/**
	 * Cache keys that DetectThread writes with cache() and that step 1 reads back with load(),
	 * under the same wizard GUID.
	 */
	public static final String SUMMARY = "Summary";
	public static final String SHORTSUMMARY = "ShortSummary";
	public static final String ICON = "Icon";
	public static final String AGENTSTATE = "AgentState";
	public static final int DIALOG_DEFAULT_HEIGHT = 485;

	//
	// Private members
	//
	private String hostname = "";
	/**
	 * Null means no profile was chosen; the detection summary then shows the localized NONE text
	 * instead of a profile name.
	 */
	private Integer securityProfileID = null;
	private Integer relayListID = null;
	private Integer hostGroupID = null;
	private String summary = "";
	private String shortSummary = "";
	/**
	 * Stays -1 until detection stores an agent state code; step 2 passes this value to
	 * HostFactory.setPropertiesBasedOnAgentState.
	 */
	private int agentState = -1;
	private TreeviewItem securityProfileTreeRoot = null;
	private Map<Integer, TreeviewItem> securityProfileMap = new HashMap<Integer, TreeviewItem>();
	private List<RelayList> relayLists = null;
	private String icon = SEVERITY_CHECK.getImage();
	/**
	 * Stays empty until a host is created in step 2; it then holds script that opens that host's
	 * properties.
	 */
	private String customNextOnclick = "";

	//
	// Public methods
	//
	@Override
	@SuppressWarnings("unchecked")
	public boolean processRequest() throws ModelException
	{
		//
		// Access Control
		//
		hostGroupID = getParameterAsInteger("hostGroupID");
		// The HOST_CREATE right is checked against the group passed in the request before anything
		// else. On failure, the method returns with only an error message: no step change, no
		// button state and no data loading.
		if (!canWithHostGroup(Rights.QualifiedRight.HOST_CREATE, hostGroupID))
		{
			setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
			return true;
		}

		//
		// Event handling
		//
		boolean noFinish = false;
		// On a postback the form fields are read back from the request parameters, so each step
		// sees the values the page posted.
		if (isPostback())
		{
			parseParameters();
			agentState = getParameterAsInt("agentState");
			hostname = getParameterAsString("hostname");
			securityProfileID = getParameterAsInteger("securityProfileID");
			relayListID = getParameterAsInteger("relayListID");
			if (isCommand("BACK"))
			{
				// BACK from step 1 uses back(), but BACK from step 2 jumps straight to step 0.
				// Going forward again then revalidates the name and starts a fresh detection
				// instead of showing the old progress.
				if (getStep() == 1)
				{
					back();
				}
				else if (getStep() == 2)
				{
					setStep(0);
				}
			}
			if (isCommand("NEXTORFINISH"))
			{
				if (getStep() == 0)
				{
					try
					{
						// The Host object only exists so validateHostname can run. If validation
						// throws, the step stays at 0 and no detection thread is started.
						Host h = new Host();
						h.setHostname(hostname);
						h.validateHostname();
						startDetectThread();
						next();
						onloadCustom("doNextStep();");
					}
					catch (ValidationException ex)
					{
						setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
					}
				}
				else if (getStep() == 1)
				{
					// These casts expect DetectThread to have cached all five keys under this
					// GUID. noFinish is a local that starts false on every request, so it only
					// affects the buttons of the request that moves into step 2.
					noFinish = (Boolean)load(NOFINISH);
					summary = (String)load(SUMMARY);
					shortSummary = (String)load(SHORTSUMMARY);
					icon = (String)load(ICON);
					agentState = (Integer)load(AGENTSTATE);
					next();
				}
				else if (getStep() == 2)
				{
					// The transaction covers only host creation. Notifications and the last-IP
					// update run after the commit, against the plain context.
					TNTransaction transaction = null;
					try
					{
						transaction = context.beginTransaction();

						HostFactory hostFactory = new HostFactory();
						hostFactory.setHostname(hostname);
						hostFactory.setHostGroupID(hostGroupID);
						hostFactory.setSecurityProfileID(securityProfileID);
						hostFactory.setRelayListID(relayListID);
						hostFactory.setPropertiesBasedOnAgentState(agentState);

						Host host = hostFactory.createHost(transaction);
						
						context.commit(transaction);

						host.updateLastIPUsed(context);
						Alerts.poke(context);
						pokeScheduler(JobScheduler.Type.HOST);
						ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
						// The script runs on the final page and opens the new host's properties
						// only if the showProperties checkbox is ticked. The host ID is built
						// directly into the script text.
						customNextOnclick = "var o = document.getElementById('showProperties');" +
									"if (o.checked) {doOpenProperties(" + host.getHostID() + ");}";
						next();
						onloadPostOpener();
					}
					catch (ValidationException ex)
					{
						setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
					}
					catch (Exception e)
					{
						log.error("Error unable to save: ", e);
						setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
					}
					finally
					{
						// The rollback in finally undoes the creation whenever commit was not
						// reached, for example when createHost throws. The step then stays at 2
						// with the error shown.
						context.rollback(transaction);
					}
				}
				else if (getStep() == 3)
				{
					// Saves the checkbox as an administrator setting. showProperties() reads the
					// same key back to set the checkbox's initial state next time.
					setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, "all.openPropertiesOnClose"), getParameterAsBoolean("showProperties"));
					onloadClose();
				}
			}
		}
		else
		{
			// A first (non-postback) request starts at step 0 with a new GUID. That GUID links
			// this wizard instance to its progress entry and to the thread's cached results.
			setStep(0);
			try
			{
				setGuid(new GUIDGenerator().toString());
			}
			catch (Exception ex)
			{
				throw new ModelException("Unable to generate GUID", ex);
			}
		}

		//
		// Button handling
		//
		if (getStep() == 0)
		{
			setButtonState(0, 1, 1);
		}
		else if (getStep() == 1)
		{
			setButtonState(1, 0, 1);
		}
		//  if summary has indicated do not finish
		else if ((getStep() == 2) && noFinish)
		{
			// This branch is reached only on the request that loaded noFinish = true from the
			// cache; later requests at step 2 fall through to the regular buttons.
			setButtonState(1, 2, 1);
		}
		//  regular operation
		else if (getStep() == 2)
		{
			setButtonState(1, 3, 1);
		}
		else if (getStep() == 3 )
		{
			setButtonStateClose();
		}

		//
		//data loading
		//
		TNConnection connection = null;
		try
		{
			// Runs on every request, whatever the step. Security profiles are limited to those the
			// user may view, sorted by name, and built into a tree. securityProfileMap is filled
			// through the same call.
			connection = context.beginConnection();
			Criteria crit = new Criteria();
			crit.orderBy(SecurityProfile.getSchemaTableStatic().get("Name"), true);
			Security.appendToCriteriaSecurityProfileViewRestrictions(context, crit, "securityprofiles", "SecurityProfileID");
			List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(crit, connection);
			securityProfileTreeRoot = SecurityProfileChainUtils.getTreeview(securityProfileMap, securityProfiles, true, locale);
			// Clearing the criteria stops the relay list query from inheriting the profile
			// ordering and view restrictions added above.
			crit.clear();
			crit.orderBy(RelayList.getSchemaTableStatic().get("Name"), true);
			relayLists = RelayListPeer.doSelect(crit, connection);
		}
		catch (Exception ex)
		{
			throw new ModelException("Error loading data", ex);
		}
		finally
		{
			context.close(connection);
		}

		return true;
	}

	public String getHostname()
	{
		return hostname;
	}

	public Integer getSecurityProfileID()
	{
		return securityProfileID;
	}

	public Integer getRelayListID()
	{
		return relayListID;
	}

	public TreeviewItem getSecurityProfileTreeRoot()
	{
		return securityProfileTreeRoot;
	}

	public List<RelayList> getRelayLists()
	{
		return relayLists;
	}

	public Integer getHostGroupID()
	{
		return hostGroupID;
	}

	public String getSummary()
	{
		return summary;
	}

	public String getShortSummary()
	{
		return shortSummary;
	}

	public int getAgentState()
	{
		return agentState;
	}

	public String getSummaryIcon()
	{
		return icon;
	}
	
	public String getCustomNextOnclick()
	{
		return customNextOnclick;
	}

	public boolean showProperties()
	{
		return getAdministratorSettingAsBoolean(new AdminSettingKey(namespace, "all.openPropertiesOnClose"));
	}
	
	/**
	 * The width is looked up per locale under the core namespace for this wizard.
	 */
	public static int getWidth(ResourceManager rm)
	{
		return (new CommonBean.Width(rm.getLocale())).wizardWidth(CoreNamespace.CNS, "newHostWizard");
	}

	/**
	 * The thread gets this request's hostname, profile and GUID, so its results land where step 1
	 * will load them. Making it a daemon keeps it from holding the JVM open, and the client-side
	 * progress monitor is started with it.
	 */
	public void startDetectThread()
	{
		 DetectThread thread = new DetectThread(hostname, securityProfileID, getGuid(),  rm, context);
		 thread.setDaemon(true);
		 thread.start();
		 onloadCustom("startDetectProgressMonitor();");
	}

	/**
	 * Works out, away from the request thread, what adding the hostname would mean. Every outcome
	 * becomes a summary, a short summary, an icon, a noFinish flag and an agent state code.
	 */
	public static class DetectThread extends WizardModelBean.WizardThread
	{
		//
		// Private members
		//
		private String hostname = "";
		private Integer securityProfileID = null;

		//
		// Constructors
		//
		public DetectThread(String hostname, Integer securityProfileID, String guid, ResourceManager rm, UserContext context)
		{
			super(guid, rm, context);
			this.hostname = hostname;
			this.securityProfileID = securityProfileID;
		}

		//
		// Public methods
		//
		public void run()
		{

			TNConnection connection = null;
			Progress progress = null;
			boolean _noFinish = false;
			String _summary = "";
			String _shortSummary = "";
			String _icon = SEVERITY_CHECK.getImage();
			int _agentState = -1;
			// Becomes true only after the duplicate-name count succeeds. The catch block uses it
			// to decide whether a failure should block finishing.
			boolean _hostnameChecked = false;

			try
			{
				progress = ProgressPool.getInstance(guid);
				connection = context.beginConnection();
				// The match ignores case and skips hidden hosts. For example, typing "Web01"
				// counts an existing visible host named "web01", and any count above zero blocks
				// finishing with an error.
				int numHosts = HostPeer.doCountNoHidden(new Criteria().where("Hostname", Where.EQUAL_CASE_INSENSITIVE, Types.VARCHAR, hostname), connection);
				_hostnameChecked = true;
				// is hostname is in use?
				if (numHosts > 0)
				{
					_summary = rm.getString("newHostWizard.hostHostnameInUse");
					_shortSummary = rm.getString("newHostWizard.hostHostnameInUseShort");
					_icon = SEVERITY_ERROR.getImage();
					_noFinish = true;
				}
				// instead query the agent
				else
				{
					AgentState agentStateQuery = CommandProtocolSession.getAgentStateOnHost(hostname, context);
					if (AgentStates.NO_AGENT_STATE.equals(agentStateQuery))
					{
						_summary = rm.getString("newHostWizard.noAgent");
						_shortSummary = rm.getString("newHostWizard.noAgentShort");
						_icon = SEVERITY_WARNING.getImage();
					}
					else if (AgentStates.INSTALLED_STATE.equals(agentStateQuery))
					{
						SecurityProfile sp = null;
						// sp stays null when no profile was chosen, so the gateway summary below
						// also falls back to NONE.
						if (securityProfileID != null)
						{
							sp = SecurityProfilePeer.retrieveByPK(securityProfileID, connection);
							 _summary = rm.format("newHostWizard.agentReady", new Object[] {sp.getName()});
						}
						else
						{
							_summary = rm.format("newHostWizard.agentReady", new Object[] {PlatformResources.NONE.getString(locale)});
						}
						_shortSummary = rm.getString("newHostWizard.agentReadyShort");
						CommandProtocolSession protocolSession = null;
						try
						{
							protocolSession = new CommandProtocolSession(hostname, false, context);
							protocolSession.connect();

							// An empty multi-request is sent over the connected session before the
							// agent's capabilities are read.
							List<String> commandList = new ArrayList<String>();

							Message multiMessageRequest = protocolSession.createMultiRequestMessage(commandList);
							protocolSession.sendRequestMessage(multiMessageRequest);
							int capabilities = protocolSession.getAgentCapabilities();

							if (AgentCapability.isGateway(capabilities))
							{
								if (sp != null)
								{
									 _summary = rm.format("newHostWizard.gatewayAgentReady", new Object[] {sp.getName()});
								}
								else
								{
									_summary = rm.format("newHostWizard.gatewayAgentReady", new Object[] {PlatformResources.NONE.getString(locale)});
								}
								_shortSummary = rm.getString("newHostWizard.gatewayAgentReadyShort");
							}
						}
						catch (Exception ex)
						{
							// If reading capabilities fails, the error is logged and the plain
							// agent-ready summary set above is kept.
							CommonBean.log.error("Error unable to get agent capabilities: ", ex);
						}
						finally
						{
							if (protocolSession != null)
							{
								protocolSession.disconnect();
							}
						}

						
					}
					else if (AgentStates.ACTIVATED_STATE.equals(agentStateQuery) || AgentStates.HAS_DSM_CERT_STATE.equals(agentStateQuery))
					{
						if (securityProfileID != null)
						{
							 _summary = rm.format("newHostWizard.agentPreActivated", new Object[] {SecurityProfilePeer.retrieveByPK(securityProfileID, connection).getName()});
						}
						else
						{
							_summary = rm.format("newHostWizard.agentPreActivated", new Object[] {PlatformResources.NONE.getString(locale)});
						}
						_shortSummary = rm.getString("newHostWizard.agentPreActivatedShort");
						CommandProtocolSession protocolSession = null;
						try
						{
							protocolSession = new CommandProtocolSession(hostname, true, context);
							protocolSession.connect();
							// If the agent's GUID already belongs to a managed host, finishing is
							// blocked and the first matching host is named. If the session fails,
							// only a warning is logged and the pre-activated summary stays.
							List<Host> matchingHosts = HostPeer.getMatchingHosts(protocolSession.getAgentGUID(), connection);
							if (matchingHosts.size() > 0)
							{
								_summary = rm.format("newHostWizard.agentPreActivatedAndCurrentlyManaged", new Object[] {matchingHosts.get(0).getName()});
								_shortSummary = rm.getString("newHostWizard.agentPreActivatedAndCurrentlyManagedShort");
								_icon = SEVERITY_ERROR.getImage();
								_noFinish = true;
							}
						}
						catch (Exception ex)
						{
							CommonBean.log.warn("Error establishing a CommandProtocolSessions with " + hostname + ", ignoring.", ex);
						}
						finally
						{
							if (protocolSession != null)
							{
								protocolSession.disconnect();
							}
						}
					}
					else if (AgentStates.AGENT_VERSION_NOT_SUPPORTED_STATE.equals(agentStateQuery))
					{
						_summary = rm.format("newHostWizard.agentVersionNotSupported",
								new Object[] {agentStateQuery.getActualAgentVersion(), agentStateQuery.getMinimumAgentVersion()});
						_shortSummary = rm.getString("newHostWizard.agentVersionNotSupportedShort");
						_icon = SEVERITY_ERROR.getImage();
						_noFinish = true;
					}
					else if (AgentStates.OTHER_DSM_AGENT_STATE.equals(agentStateQuery))
					{
						_summary = rm.getString("newHostWizard.agentPreActivatedOtherDSM");
						_shortSummary = rm.getString("newHostWizard.agentPreActivatedOtherDSMShort");
						_icon = SEVERITY_WARNING.getImage();
					}
					else if (AgentStates.UNKNOWN_STATE.equals(agentStateQuery))
					{
						_summary = rm.getString("newHostWizard.agentStateUnknown");
						_shortSummary = rm.getString("newHostWizard.agentStateUnknownShort");
						_icon = SEVERITY_WARNING.getImage();
					}
					// The code is stored for every returned state, including any state not handled
					// above; for those the summary stays empty.
					_agentState = agentStateQuery.getCode();
				}
			}
			catch (Exception ex)
			{
				// Any failure defaults to the unknown-host warning. A ProtocolNetworkException
				// only refines the text by its cause. Other exceptions are logged, and they block
				// finishing with an error icon only if they happened before the duplicate-name
				// check finished.
				_summary = rm.getString("newHostWizard.unknownHost");
				_shortSummary = rm.getString("newHostWizard.unknownHostShort");
				_icon = SEVERITY_WARNING.getImage();
				if (ex instanceof ProtocolNetworkException)
				{
					_icon = SEVERITY_WARNING.getImage();
					if (((ProtocolNetworkException)ex).isUnknownHostException())
					{
						_summary = rm.getString("newHostWizard.unknownHost");
						_shortSummary = rm.getString("newHostWizard.unknownHostShort");
					}
					else if (((ProtocolNetworkException)ex).isNoRouteToHostException())
					{
						_summary = rm.getString("newHostWizard.noRouteToHostError");
						_shortSummary = rm.getString("newHostWizard.noRouteToHostErrorShort");
					}
					else if (((ProtocolNetworkException)ex).isUnresolvedAddressException())
					{
						_summary = rm.getString("newHostWizard.unresolvedHost");
						_shortSummary = rm.getString("newHostWizard.unresolvedHostShort");
					}
				}
				else
				{
					CommonBean.log.error("Error detecting host " + hostname + ": ", ex);
					if (!_hostnameChecked)
					{
						_icon = SEVERITY_ERROR.getImage();
						_noFinish = true;
					}
				}
			}
			finally
			{
				// All five values are cached even after a failure, so step 1 always finds them.
				// Progress is marked complete only after caching, so the monitor never reports
				// completion before the results exist.
				context.close(connection);
				cache(NOFINISH, _noFinish);
				cache(SUMMARY, _summary);
				cache(SHORTSUMMARY, _shortSummary);
				cache(ICON, _icon);
				cache(AGENTSTATE, _agentState);

				if (progress != null)
				{
					progress.setComplete();
				}
			}
		}
	}

	public boolean isRelayVisible()
	{
		// Whether relay lists are shown comes from a hidden system setting, read each time this is
		// called.
		return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.enableRelayVisibility);
	}
}
