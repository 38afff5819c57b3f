/*
 * Backs the properties dialog of a single stateful filter. processRequest first loads or creates
 * the filter and gives a new one a unique default name on first display. It then decides whether
 * the user may edit it. On postback it copies the form values onto the filter and, for the SAVE
 * command, runs StatefulFilterSaveCommand. Last, for a stored filter whose dialog stays open, it
 * loads the security profiles, hosts and settings that refer to the filter. The getters pass the
 * filter's fields and those lists to the view, so processRequest must run before any getter is
 * used.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.core.db.view.LightSecurityProfilePeer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.StatefulFilterSaveCommand;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.StatefulFilterPeer;
import com.pelsavio.ds.network.db.settings.NetworkSettingEditable;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.List;

public class StatefulFilterPropertiesBean extends ScreenBean {
	/**
	 * The filter being edited. It stays null until processRequest assigns it, so isNew, getTitle
	 * and every passthrough getter fail if called earlier.
	 */
	private StatefulFilter theStatefulFilter = null;
	/**
	 * securityProfiles, hosts and settingsList are filled only by the loading block near the end
	 * of processRequest, so they stay null for a new filter or when the dialog is closing.
	 */
	private List<LightSecurityProfile> securityProfiles = null;
	private List<LightHost> hosts = null;
	/**
	 * processRequest appends STATEFUL_FILTER_UPDATE to this list on every call, so the list grows
	 * by one entry per call on the same instance.
	 */
	private List<Rights> rightlist = new ArrayList<Rights>();
	private List<String> settingsList = null;
	/**
	 * Read from the optional autoAssign request parameter; it keeps false when the parameter is
	 * absent.
	 */
	private boolean autoAssign = false;
	private boolean editable = false;
	
	public static final int DIALOG_DEFAULT_WIDTH = 460;
	public static final int DIALOG_DEFAULT_HEIGHT = 640;

	@Override
	public boolean processRequest() throws ModelException {
		/*
		 * set up data
		 */
		try (TNConnection connection = context.beginConnection()){
			// The peer receives the bean itself along with the connection, and whether it returns
			// a new or a stored filter decides what isNew reports for the rest of the request.
			theStatefulFilter = StatefulFilterPeer.createOrRetrieveStatefulFilter(this, connection);
			// The default name is set only on first display of a new filter, so on a postback the
			// name the user typed is not replaced.
			if(!isPostback()){
				if(isNew()){
					// getUniqueName starts from the localized base name and checks it against
					// stored names through the same connection.
					theStatefulFilter.setName(StatefulFilterPeer.getUniqueName(rm.getString("statefulFilterProperties.new.name"), connection));
				}
			}
		} catch (Exception ex) {
			// Any failure while loading, including opening the connection, becomes a
			// ModelException and ends the request.
			throw new ModelException("Error loading data", ex);
		} 

		/*
		 * Create editable flag
		 * only allow editing once licensed
		 */
		Rights right = isNew() ? NetworkPluginConstants.STATEFUL_FILTER_CREATE : NetworkPluginConstants.STATEFUL_FILTER_UPDATE;
		// Editing needs both the right and the FW license, and the right depends on isNew. For
		// example, a user holding only STATEFUL_FILTER_UPDATE gets editable false on a new filter,
		// because CREATE is checked there.
		editable = can(right) && ManagerGlobals.isLicensed(NetworkPluginConstants.FW, context);
		rightlist.add(NetworkPluginConstants.STATEFUL_FILTER_UPDATE);

		if (!isParameterNull("autoAssign")) {
			autoAssign = this.getParameterAsBoolean("autoAssign");
		}

		if (this.isPostback()) {
			boolean validInputs = true;
			try {
				// Form values are copied onto the filter on every postback, not only for SAVE. A
				// ValidationException shows its localized message and blocks the save, but the
				// page still renders.
				theStatefulFilter.readParameters(this);
			} catch (ValidationException ve) {
				validInputs = false;
				setMessage(Severity.ERROR, ve.getMessage(locale));
			}
			
			if (isCommand("SAVE") && validInputs) {
				// Without edit permission a SAVE produces only the rights error, and the save
				// command is never built.
				if (editable) {
					try {
						StatefulFilterSaveCommand saveCommand = new StatefulFilterSaveCommand(theStatefulFilter, this.context);
						saveCommand.execute(); // execute the command;
						if (autoAssign) {
							// The opener receives the ID taken from saveCommand.getSaved(), not
							// from theStatefulFilter, so a newly created filter can be
							// auto-assigned by its new ID.
							onloadPostOpener("AUTOASSIGNSTATEFULFILTER", String.valueOf(saveCommand.getSaved().getStatefulFilterID()));
						}
						else {
							onloadPostOpener();
						}

						// The argument CLOSE closes the dialog after a successful save. Otherwise
						// the changed flag is reset and the dialog stays open.
						if ("CLOSE".equals(this.getArgumentsAsString())) {
							onloadClose();
						}
						else {
							setChanged(false);
						}
					}					
					catch (AuthorizationException ae) {
						// A rights failure raised inside the save command gets the same message as
						// the editable check below.
						setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
					}
					catch (ValidationException ex) {
						this.setMessage(Severity.ERROR, ex.getMessage(locale));
					}
					catch (Exception e) {
						// A database integrity-constraint violation is reported as a name-in-use
						// warning. Any other failure is logged and shown as a create or save
						// error, depending on isNew.
						if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
							setMessage(Severity.WARNING, rm.getString("error.statefulFilterNameInUse"));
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

		// Related usage is looked up only for a stored filter while the dialog stays open, since
		// every query below filters on the filter's ID.
		if (!isClosing() && !isNew()) {
			try (TNConnection connection = context.beginConnection()){
				/*
				 * SELECT DISTINCT T1.securityprofileid, T1.hidden, T1.name
				 * FROM securityprofiles T1 
				 * WHERE T1.securityprofileid IN 
				 * 			       (SELECT securityprofilestatefulfilters.securityprofileid 
				 * 				FROM securityprofilestatefulfilters 
				 * 				WHERE securityprofilestatefulfilters.statefulfilterid = 10002) 
				 * OR T1.securityprofileid IN 
				 * 			       (SELECT networksecurityprofiles.securityprofileid 
				 * 				FROM networksecurityprofiles 
				 * 				WHERE networksecurityprofiles.statefulfilterid = 10002)
				 * Select in the where clause is the subselect / sub query
				 * AND operator has precedence over the OR operator
				 */
				Select subselect = Select.SelectHelper.create("securityprofilestatefulfilters", "SecurityProfileID",
								new Where("StatefulFilterID", theStatefulFilter.getStatefulFilterID()));
				// Second subquery: profiles that reference the filter through
				// networksecurityprofiles, next to the securityprofilestatefulfilters link above.
				Select p2 = Select.SelectHelper.create("networksecurityprofiles", "SecurityProfileID",
								new Where("StatefulFilterID", theStatefulFilter.getStatefulFilterID()));
				
				Criteria crit = new Criteria();
				crit.where("SecurityProfileID", Where.IN, subselect);
				// The two IN conditions are joined with OR, so a profile linked either way is
				// returned. setDistinct keeps a profile that matches both only once.
				crit.where(Where.OR, new Where("SecurityProfileID", Where.IN, p2));
				crit.setDistinct();
				securityProfiles = LightSecurityProfilePeer.doSelect(crit, connection);
				
				/*
				 * SELECT DISTINCT hosts.hostid, hosts.hidden, hosts.name
				 * FROM hosts 
				 * WHERE (hosts.hidden = 0) 
				 * AND 
				 * 	((hosts.hostid IN (
				 *      SELECT hostinterfaces.hostid 
				 * 	FROM hostinterfaces 
				 * 	WHERE hostinterfaces.hostinterfaceid IN (
				 * 		SELECT hostinterfacestatefulfilters.hostinterfaceid 
				 * 		FROM hostinterfacestatefulfilters 
				 * 		WHERE hostinterfacestatefulfilters.statefulfilterid = 10002)
				 *  )) 
				 *  OR 
				 *  	(hosts.hostid IN (
				 *  		SELECT networkhosts.hostid 
				 *  		FROM networkhosts 
				 *  		WHERE networkhosts.statefulfilterid = 10002)
				 *  	)
				 * ) 
				 */
				subselect = Select.SelectHelper.create("hostinterfaces", "HostID",
						new Where("HostInterfaceID", Where.IN,
								Select.SelectHelper.create("hostinterfacestatefulfilters", "HostInterfaceID",
										new Where("StatefulFilterID", theStatefulFilter.getStatefulFilterID()))));

				p2 = Select.SelectHelper.create("networkhosts", "HostID",
						new Where("StatefulFilterID", theStatefulFilter.getStatefulFilterID()));

				// The same Criteria is cleared and reused for the host query, and subselect and p2
				// are reassigned to host subqueries.
				crit.clear();
				// Matches hosts that own an interface linked to the filter (the nested subquery
				// built above) or that are linked directly through networkhosts.
				crit.where("hosts", "HostID", Where.IN, subselect);
				crit.where(Where.OR, new Where("hosts", "HostID", Where.IN, p2));
				crit.setDistinct();
				// doSelectNoHidden adds the hidden = 0 condition shown in the SQL comment above.
				hosts = LightHostPeer.doSelectNoHidden(crit, connection);
				
				// The search value is the filter ID turned into the prefixed form used for the
				// global stateful configuration assignment setting, so the query finds settings
				// whose value refers to this filter.
				String prefixedSystemSettingString = NetworkSettingEditable.TNSettingInfoGlobalStatefulConfigAssignment.getPrefixedSystemSettingString(theStatefulFilter.getStatefulFilterID().toString());
				settingsList = Settings.settingUsingValue(prefixedSystemSettingString, true, true, true, connection);
			} catch (Exception ex) {
				throw new ModelException("Error loading data", ex);
			} 
		}
		
		// Errors are either thrown as ModelException or shown through setMessage, so every request
		// that gets this far returns true.
		return true;
	}

	public String getLimitedFTPOptionsNote() {
		return rm.getString("statefulFilterProperties.ftpOptionsLimitedSupport");
	}
	
	/*
	 * Simple Creator Values
	 */
	public Integer getStatefulFilterID () { return theStatefulFilter.getStatefulFilterID(); }
	public String getName () { return theStatefulFilter.getName(); }
	public String getDescription () { return theStatefulFilter.getDescription(); }

	@Override
	public String getTitle() {
		// The localized title inserts the filter's current name, which for a new filter is the
		// generated unique name.
		return rm.format("statefulFilterProperties.title", new Object[] {theStatefulFilter.getName()});
	}
	
	public boolean isNew() { return theStatefulFilter.isNew(); }
	
	/*
	 * Passthrough to object being edited 
	 * So 'view uses object'
	 */
	public boolean isAllowIncomingActiveFTP() { return theStatefulFilter.getAllowIncomingActiveFTP(); }
	public boolean isAllowIncomingPassiveFTP() { return theStatefulFilter.getAllowIncomingPassiveFTP(); }
	public boolean isAllowOutgoingActiveFTP() { return theStatefulFilter.getAllowOutgoingActiveFTP(); }
	public boolean isAllowOutgoingPassiveFTP() { return theStatefulFilter.getAllowOutgoingPassiveFTP(); }
	public boolean isDenyFragmentedPackets() { return theStatefulFilter.getDenyFragmentedPackets(); }
	public boolean isDenyTcpECNFlags() { return theStatefulFilter.getDenyTcpECNFlags(); }	
	public boolean isEnableTCPStatefulInspection() { return theStatefulFilter.getEnableTCPStatefulInspection(); }
	public boolean isEnableTCPStatefulLogging() { return theStatefulFilter.getEnableTCPStatefulLogging(); }
	public boolean isEnableUDPStatefulInspection() { return theStatefulFilter.getEnableUDPStatefulInspection(); }
	public boolean isEnableUDPStatefulLogging() { return theStatefulFilter.getEnableUDPStatefulLogging(); }
	public boolean isLimitHalfOpenConnections() { return theStatefulFilter.getLimitHalfOpenConnections(); }
	/**
	 * The int limits and thresholds are read straight from the filter, so after a postback they
	 * show the submitted values even if the save failed.
	 */
	public int getLimitHalfOpenConnectionsTo() { return theStatefulFilter.getLimitHalfOpenConnectionsTo(); }
	public boolean isSynFloodProtection() { return theStatefulFilter.getSynFloodProtection(); }
	public int getSynFloodProtectionThreshold() { return theStatefulFilter.getSynFloodProtectionThreshold(); }
	public boolean isAckStormProtection() { return theStatefulFilter.getAckStormProtection(); }
	public int getAckStormProtectionThreshold() { return theStatefulFilter.getAckStormProtectionThreshold(); }
	public boolean isAckStormDropConnection() { return theStatefulFilter.getAckStormDropConnection(); }
	public boolean isLimitIncomingConnections() { return theStatefulFilter.getLimitIncomingConnections(); }
	public int getLimitIncomingConnectionsTo() { return theStatefulFilter.getLimitIncomingConnectionsTo(); }
	public boolean isLimitOutgoingConnections() { return theStatefulFilter.getLimitOutgoingConnections(); }
	public int getLimitOutgoingConnectionsTo() { return theStatefulFilter.getLimitOutgoingConnectionsTo(); }
	
	/*
	 * and then other members
	 */
	public List<LightHost> getHosts() { return hosts; }
	/**
	 * Null for a new filter, so the view must handle a missing list.
	 */
	public List<LightSecurityProfile> getSecurityProfiles() { return securityProfiles; }
	public boolean isAutoAssign() { return autoAssign; }
	/**
	 * Reports the value computed in processRequest: the create or update right together with the
	 * FW license.
	 */
	public boolean canEdit() { return editable; }
	public List<Rights> getRightlist() {
		return rightlist;
	}
	/**
	 * Names of the settings found by the value lookup in processRequest; null when that lookup did
	 * not run.
	 */
	public List<String> getSettingsList() {
		return settingsList;
	}
}
