/*
 * Backs a list screen of connection types: it sets up the search, sorting, paging and grouping
 * helpers, runs row commands posted from the screen, and fills derived summary fields and host or
 * security-profile overrides on the loaded list. DUPLICATE, CHECKOUT and CANCELCHECKOUT each open
 * a transaction, select the rows whose IDs came as arguments, act on them and commit, with a
 * rollback in finally. DELETE hands the IDs to a delete command and turns its failures into screen
 * messages. The host and security-profile assignment hooks return empty sets or do nothing.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.IAssignable;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.AssignableCollectionModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.ConnectionTypeDeleteCommand;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ConnectionTypesBean extends AssignableCollectionModelBean<ConnectionType> implements IMultiColumnSearch<ConnectionType> {
	/**
	 * Prefix under which this list's screen settings are stored; getSettingKey returns it.
	 */
	public final static String SCREEN_SETTING_KEY = "connectionTypes.";
	public static final int DIALOG_DEFAULT_WIDTH = 1020;
	public static final int DIALOG_DEFAULT_HEIGHT = 710;
	/**
	 * The search helper gets this bean as its IMultiColumnSearch owner.
	 */
	private AdvancedSearch2<ConnectionType> search = new AdvancedSearch2<ConnectionType>(this);
	private Sorting2<ConnectionType> sorting  =  new Sorting2<ConnectionType>();
	private Paging2 paging = new Paging2();
	private Grouping2 grouping = new Grouping2();

	/**
	 * Only "name" maps to a real table column (the VARCHAR Name column of connectiontypes); the
	 * other search columns map to summary fields that are filled after loading.
	 */
	protected void setupHelpers() {
		search.addSearchColumnMap( "name", "connectiontypes", "Name", Types.VARCHAR );
		search.addSearchColumnMap("summaryDescription", "summaryDescription");
		search.addSearchColumnMap("connectionDirection", "summaryDirection");
		search.addSearchColumnMap("protocol", "summaryProtocol");
		search.addSearchColumnMap("protocolDetails", "summaryProtocolDetails");
		search.addSearchColumnMap("summaryRecommendable");
		// The tags column can only be searched in editor mode.
		if(isEditorMode()) {
			search.addSearchColumnMap( "tags" );
		}
		search.setNumberOfAdvancedSearchBars(1);
		NetworkSortingDefinitions.setSortingForConnectionTypes( sorting );
		// Grouping takes the bean's locale at this point.
		grouping.setLocale(locale);
	}

	protected void processCommands() {
		if(isCommand("DUPLICATE")) {
			// Duplicating needs the connection-type create right; without it only a rights error
			// is shown.
			if (can(NetworkPluginConstants.CONNECTION_TYPE_CREATE)) {
				TNTransaction trans = null;
				try {
					trans = context.beginTransaction();
					Integer[] ids = getArgumentsAsIntegers();

					List<ConnectionType> selection = ConnectionTypePeer.doSelect( new Criteria().where("ConnectionTypeID", Where.IN, Types.INTEGER, ids ), trans);
					// Collects the ID read after each save as a comma-separated list. For example,
					// saved IDs 12 and 13 give "12,13", which becomes
					// mainTableSelectItems([12,13]) so the table selects those rows.
					String selected = "";
					for (ConnectionType ct : selection) {
						ct.createDuplicate(trans);
						ct.save(trans);
						ct.auditCreated(trans);
						// The comma goes only between entries, never before the first.
						if( ! selected.isEmpty() ) {
							selected += ",";
						}
						selected += ct.getConnectionTypeID();
					}
					// The select script is queued before the commit. If the commit throws, the
					// catch below still shows the create warning.
					onloadCustom( "mainTableSelectItems([" + selected + "])" );
					context.commit( trans );
				} catch (Exception e) {
					log.error("Error unable to create new item: ", e);
					setMessage(ScreenBean.Severity.WARNING, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
				} finally {
					// Runs on every path, including after a successful commit, so the commit has
					// to come first inside the try. trans is still null here if beginTransaction
					// threw.
					context.rollback( trans );
				}
			} else {
				setMessage( ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString( locale ) );
			}
		} else if(isCommand("DELETE")) {
			// There is no rights check before the command. An AuthorizationException raised by the
			// command is shown as a rights error.
			try {
				Integer[] ids = getArgumentsAsIntegers();
				Command cmd = new ConnectionTypeDeleteCommand( Arrays.asList( ids ), context );
				cmd.execute();
			} catch (AuthorizationException ae) {
				setMessage( ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString( locale ) );
			} catch (Exception e) {
				// A constraint violation means another object still refers to the connection type.
				// That case gets an "in use" warning and is not logged.
				if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
					setMessage(ScreenBean.Severity.WARNING, rm.getString("error.connectionTypeInUse"));
				} else {
					log.error("Error unable to delete: ", e);
					setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
				}
			}
		}  else if(isCommand("CHECKOUT")) {
			// Outside editor mode the command is ignored without a message.
			if(isEditorMode()) {
				TNTransaction trans = null;
				try {
					trans = context.beginTransaction();

					Integer[] ids = getArgumentsAsIntegers();
					List<ConnectionType> selection = ConnectionTypePeer.doSelect( new Criteria().where("ConnectionTypeID", Where.IN, Types.INTEGER, ids ), trans);
					//The selection needs its own summary fields for the version control state check below
					ConnectionTypePeer.populateSummaryFields(selection, locale, PortListPeer.doSelect(new Criteria(), trans), CheckedOutObjectPeer.doSelect(new Criteria(), trans), null, trans);

					// Keeps only checked-in rows, so rows that are already checked out are skipped
					// rather than failing the whole batch.
					List<ConnectionType> newSelection = new ArrayList<ConnectionType>();
					for(ConnectionType ct : selection) {
						if(ct.isSummaryVersionControlCheckedIn()) {
							newSelection.add(ct);
						}
					}

					SourceControlUtilities.checkOutOne(newSelection, trans);
					context.commit( trans );
				} catch (Exception e) {
					log.error("Error unable to check out: ", e );
					// The exception's own message is shown to the user.
					setMessage( ScreenBean.Severity.ERROR, e.getMessage() );
				} finally {
					context.rollback( trans );
				}
			}
		} else if(isCommand("CANCELCHECKOUT")) {
			if(isEditorMode()) {
				TNTransaction trans = null;
				try {
					trans = context.beginTransaction();
					Integer[] ids = getArgumentsAsIntegers();
					List<ConnectionType> selection = ConnectionTypePeer.doSelect( new Criteria().where("ConnectionTypeID", Where.IN, Types.INTEGER, ids ), trans);
					//The selection needs its own summary fields for the version control state check below
					ConnectionTypePeer.populateSummaryFields(selection, locale, PortListPeer.doSelect(new Criteria(), trans), CheckedOutObjectPeer.doSelect(new Criteria(), trans), null, trans);

					List<ConnectionType> newSelection = new ArrayList<ConnectionType>();
					// Keeps only rows that are currently checked out; the others are left
					// untouched.
					for(ConnectionType ct : selection) {
						if(ct.isSummaryVersionControlCheckedOut() ) {
							newSelection.add(ct);
						}
					}
					SourceControlUtilities.cancelCheckOutOne(newSelection, trans);
					context.commit( trans );
				} catch (Exception e) {
					log.error("Error unable to cancel out: ", e );
					setMessage( ScreenBean.Severity.ERROR, e.getMessage() );
				} finally {
					context.rollback( trans );
				}
			}
		}
	}


	protected List<ConnectionType> doSelect(Criteria crit, TNSession connection) throws SQLException {
		return ConnectionTypePeer.doSelect( crit, connection );
	}


	/**
	 * Loads every port list for the summary computation. Checked-out objects are read only in
	 * editor mode and passed as null otherwise.
	 */
	protected void populateSummaryFields(TNSession connection) throws SQLException {
		List<PortList> allPorts = PortListPeer.doSelect(new Criteria(), connection);
		ConnectionTypePeer.populateSummaryFields(list, locale, allPorts, isEditorMode()? CheckedOutObjectPeer.doSelect(new Criteria(), connection) : null, null, connection);
	}

	protected void applyOverrides(TNSession connection) throws SQLException {
		// Overrides apply only while the screen is assigning to a host or a security profile.
		if(isAssigning()){
			Integer hostIDParam = null;
			Integer securityProfileParam = null;

			// On a host page both the host ID and the host's security profile are used; on a
			// profile page the host stays null.
			if (isForHost() ) {
				//host page
				hostIDParam = getHostID();
				securityProfileParam = getHostSecurityProfileID();
			} else {
				securityProfileParam = getSecurityProfileID();
			}

			// Overrides are looked up for the whole inheritance chain of the profile, not just the
			// profile itself.
			final LinkedList<Integer> profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileParam, connection);

			final List<ConnectionTypeOverride> connectionTypeOverrides = ConnectionTypeOverridePeer.getConnectionTypeOverridesFor(hostIDParam,
					profileChain, connection);
			// Overrides are applied in place to the loaded list, with a flag telling whether the
			// screen belongs to a security profile.
			ConnectionTypeOverridePeer.apply(list, connectionTypeOverrides, isForSecurityProfile(), profileChain);
		}

	}

	public Sorting2<ConnectionType> getSorting() {
		return sorting;
	}

	@Override
	public AdvancedSearch2<ConnectionType> getSearch() {
		return search;
	}

	public Paging2 getPaging() {
		return paging;
	}

	public Grouping2 getGrouping() {
		return grouping;
	}

	/**
	 * By default the list is sorted by name in ascending order.
	 */
	public String getDefaultSortColumn() {
		return "name";
	}

	public boolean getDefaultSortAscending() {
		return true;
	}

	public String getDefaultGroupByColumn() {
		// By default rows are grouped by their protocol summary field.
		return "summaryProtocol";
	}

	@Override
	public String getSettingKey() {
		return SCREEN_SETTING_KEY;
	}

	protected Class<ConnectionType> getObjectClass() {
		return ConnectionType.class;
	}

	/**
	 * No assignment changes are digested for connection types.
	 */
	protected void digestAssignments(Set<Assignment> newAssignments,
			Set<Integer> previousObjectsDisplayed,
			Set<Assignment> previousAssignments) throws ModelException {
	}

	/**
	 * There are no stored host assignments, so the result is always an empty set.
	 */
	protected Set<Assignment> getHostAssignments(Integer forHostID,
			TNSession connection) throws SQLException {
		return new HashSet<Assignment>();
	}

	protected Set<Assignment> getSecurityProfileAssignments(
			Integer forSecurityProfileID, TNSession connection)
			throws SQLException {
		// Likewise empty for security profiles.
		return new HashSet<Assignment>();
	}

	/**
	 * Saving assignments is a no-op for both hosts and profiles.
	 */
	protected void saveHostAssignments(Host host,
			Set<Assignment> selected, TNSession connection)
			throws ValidationException, Exception {
	}

	protected void saveSecurityProfileAssignments(
			SecurityProfile profile, Set<Assignment> selected,
			TNSession connection) throws ValidationException, Exception {
	}

	protected void setupControlsFor(IAssignable assignable, Integer forObjectID, TNSession connection) {
	}

	protected SystemEventType getExportSystemEventType() {
		// Event type audited when this list is exported.
		return NetworkPluginConstants.CONNECTION_TYPE_EXPORTED;
	}

	@Override
	protected Integer getID(ConnectionType obj) {
		return obj.getConnectionTypeID();
	}

	@Override
	protected String getName(ConnectionType obj) {
		return obj.getName();
	}

	public boolean implementsASearchConverter() {
		// The search has no converter.
		return false;
	}

	/**
	 * The screen counts as licensed when the DPI module is licensed for this context.
	 */
	public boolean isFeatureLicensed() {
		return ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, context);
	}

	/**
	 * Tooltip resources shown on rows overridden at profile or host level.
	 */
	protected Resource getOverrideToolTipForProfile() {
		return new Resource(NetworkPluginConstants.NAMESPACE, "all.override.securityProfile.ConnectionType");
	}

	protected Resource getOverrideToolTipForHost() {
		return new Resource(NetworkPluginConstants.NAMESPACE, "all.override.host.ConnectionType");
	}

}
