/*
 * Fills a caller-supplied Sorting2 with the column keys that each list screen's entity type can be
 * sorted by, and with how each key is ordered. Each setSortingFor method maps a key to one of
 * three things: a schema table plus a column name, a column constant on the entity, or a
 * Comparator over two entities. Every method except the host one also registers at least one key
 * through the default variant. Most comparators compare summary strings without regard to case,
 * while a few compare dates or counts, and the nested comparator orders tenants by creation time
 * with nulls last. The class holds no state, so the methods can run in any order; host sorting is
 * handed to a HostQueryConverter.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.manager.core.alerts.AlertItem;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AgentEvent;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.Contact;
import com.dranotix.manager.core.db.DetectionExpression;
import com.dranotix.manager.core.db.DetectionRule;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostAssetImportance;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.SAMLIdentityProvider;
import com.dranotix.manager.core.db.SSLCertificate;
import com.dranotix.manager.core.db.ScanCachePolicyObject;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantDatabaseServer;
import com.dranotix.manager.core.db.VulnerabilityShieldUpdate;
import com.dranotix.manager.core.util.HostQueryConverter;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.collections.comparators.NullComparator;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Stateless holder of static sorting setups, one per entity list, plus a comparator that the
 * tenant setup reuses.
 */
public class SortingDefinitions {

	/**
	 * Orders tenants by their raw creation time rather than by any formatted text, so the tenant
	 * list's created-time column sorts chronologically.
	 */
	public static class TenantCreatedTimeComparator implements Comparator<Tenant> {
		/**
		 * A NullComparator built with no arguments places null after every non-null value and
		 * compares non-null values by their natural ordering, so the time values must be mutually
		 * Comparable. One static instance serves all comparisons.
		 */
		private static final NullComparator NULL_COMPARATOR = new NullComparator();
    	@Override
        public int compare(Tenant o1, Tenant o2) {
            // Worked case: tenant A has no created time and tenant B has one, so compare(null, B)
            // is positive and A sorts after B in ascending order. Two nulls compare as equal.
            return NULL_COMPARATOR.compare(o1.getSummaryCreatedTime(), o2.getSummaryCreatedTime());
        }
    }
	
	/**
	 * Role list: name is the default key and is bound to the Name column of the role table, while
	 * description is ordered in memory.
	 */
	static public void setSortingForAdministratorRoles( Sorting2<AdministratorRole> sorting ) {
		sorting.addDefaultSortColumnMap( "name", AdministratorRole.getSchemaTableStatic(), "Name" );
		// compareToIgnoreCase throws NullPointerException if either description is null, so each
		// comparator of this form needs non-null getter values from both entities. The same holds
		// for every compareToIgnoreCase key in this class.
		sorting.addSortColumnMap( "summaryDescription", (o1, o2) -> o1.getSummaryDescription().compareToIgnoreCase( o2.getSummaryDescription() ) );
	}

	/**
	 * Administrator list: username is the default key. Most other keys name a column of the
	 * administrator table, and the rest compare display strings.
	 */
	static public void setSortingForAdministrators( Sorting2<Administrator> sorting ) {
		sorting.addDefaultSortColumnMap( "username", Administrator.getSchemaTableStatic(), "Username" );
		sorting.addSortColumnMap( "summaryDescription",   (o1, o2) -> o1.getSummaryDescription().compareToIgnoreCase( o2.getSummaryDescription() ) );
		sorting.addSortColumnMap( "name", Administrator.getSchemaTableStatic(), "Name" );
		// The role column is bound to the Name column of the role table, not the administrator
		// table, so the list orders by role name.
		sorting.addSortColumnMap( "autoJoinedAdministratorRole", AdministratorRole.getSchemaTableStatic(), "Name" );
		// The lockout icon sorts by the Active column that lies behind it rather than by the icon.
		sorting.addSortColumnMap( "lockoutIcon",  Administrator.getSchemaTableStatic(), "Active"  );
		// The signed-in and MFA icons have no column binding here, so they order by the icon
		// strings their getters return, compared as case-insensitive text.
		sorting.addSortColumnMap( "signedInIcon",   (o1, o2) -> o1.getSignedInIcon().compareToIgnoreCase( o2.getSignedInIcon() ) );
		sorting.addSortColumnMap( "mfaEnabledIcon",   (o1, o2) -> o1.getMfaEnabledIcon().compareToIgnoreCase( o2.getMfaEnabledIcon() ) );
		// Last sign-in sorts on the stored LastSignIn column, not on the formatted summary text
		// shown in the list.
		sorting.addSortColumnMap( "summaryLastSignIn",  Administrator.getSchemaTableStatic(), "LastSignIn" );
		sorting.addSortColumnMap( "phoneNumber",  Administrator.getSchemaTableStatic(), "PhoneNumber" );
		sorting.addSortColumnMap( "mobileNumber",  Administrator.getSchemaTableStatic(), "MobileNumber" );
		sorting.addSortColumnMap( "pagerNumber",  Administrator.getSchemaTableStatic(), "PagerNumber" );
		sorting.addSortColumnMap( "emailAddress",  Administrator.getSchemaTableStatic(), "EmailAddress" );
		// The external and primary-contact icons, like the lockout icon, sort by the flag columns
		// behind them.
		sorting.addSortColumnMap( "externalIcon",  Administrator.getSchemaTableStatic(), "Externally" );
		sorting.addSortColumnMap( "primaryContactIcon",  Administrator.getSchemaTableStatic(), "PrimaryContact" );
	}

	/**
	 * Contact list: the same key names as the administrator list, bound to the contact table, with
	 * name as the default.
	 */
	static public void setSortingForContacts( Sorting2<Contact> sorting ) {
		sorting.addDefaultSortColumnMap( "name", Contact.getSchemaTableStatic(), "Name" );
		sorting.addSortColumnMap( "summaryDescription",  (o1, o2) -> o1.getSummaryDescription().compareToIgnoreCase( o2.getSummaryDescription() ) );
		// As for administrators, the role column is bound to the Name column of the role table.
		sorting.addSortColumnMap( "autoJoinedAdministratorRole", AdministratorRole.getSchemaTableStatic(), "Name" );
		sorting.addSortColumnMap( "phoneNumber",  Contact.getSchemaTableStatic(), "PhoneNumber" );
		sorting.addSortColumnMap( "mobileNumber",  Contact.getSchemaTableStatic(), "MobileNumber" );
		sorting.addSortColumnMap( "pagerNumber",  Contact.getSchemaTableStatic(), "PagerNumber" );
		sorting.addSortColumnMap( "emailAddress",  Contact.getSchemaTableStatic(), "EmailAddress" );
	}
	
	/**
	 * Identity provider list: column keys use the entity's NAME constant instead of a table and
	 * column-name pair.
	 */
	static public void setSortingForSAMLIdentityProviders(Sorting2<SAMLIdentityProvider> sorting) {
		sorting.addDefaultSortColumnMap("name", SAMLIdentityProvider.NAME);
		sorting.addSortColumnMap("description", (o1, o2) -> o1.getDescription().compareToIgnoreCase(o2.getDescription()));
		// compareTo is called on the created value directly, so both providers must have a
		// non-null created value; the same applies to the valid-until key.
		sorting.addSortColumnMap("summaryCreated", (o1, o2) -> o1.getCreated().compareTo(o2.getCreated()));
		// ObjectUtils.compare tolerates null and ranks it below any non-null value. Comparing a
		// never-updated provider with an updated one therefore gives a negative result, and
		// never-updated providers come first in ascending order.
		sorting.addSortColumnMap("summaryUpdated", (o1, o2) -> ObjectUtils.compare(o1.getUpdated(), o2.getUpdated()));
		sorting.addSortColumnMap("summaryValidUntil", (o1, o2) -> o1.getValidUntil().compareTo(o2.getValidUntil()));
		// The URN column compares the summary URN strings case-insensitively.
		sorting.addSortColumnMap("summaryURN", (o1, o2) -> o1.getSummaryURN().compareToIgnoreCase(o2.getSummaryURN()));
	}

	/**
	 * System event list: the default key is the time column. Severity, title, actor and origin
	 * compare display strings, while number and target name are column-bound.
	 */
	static public void setSortingForSystemEvents( Sorting2<SystemEvent> sorting ) {
		sorting.addDefaultSortColumnMap( "summaryTime", SystemEvent.getSchemaTableStatic(), "Time" );
		// Severity orders alphabetically by its label text, because no numeric value is involved
		// in this comparison.
		sorting.addSortColumnMap( "summarySeverity",  (o1, o2) -> o1.getSummarySeverity().compareToIgnoreCase( o2.getSummarySeverity() ) );
		sorting.addSortColumnMap( "number",  SystemEvent.getSchemaTableStatic(), "Number" );
		sorting.addSortColumnMap( "summaryTitle",  (o1, o2) -> o1.getSummaryTitle().compareToIgnoreCase( o2.getSummaryTitle() ) );
		sorting.addSortColumnMap( "targetName",  SystemEvent.getSchemaTableStatic(), "TargetName" );
		sorting.addSortColumnMap( "summaryActionBy",  (o1, o2) -> o1.getSummaryActionBy().compareToIgnoreCase( o2.getSummaryActionBy() ) );
		// Tags compare the HTML string from getTagsHTML, so any markup in that string takes part
		// in the ordering.
		sorting.addSortColumnMap( "summaryTagsHTML",  (o1, o2) -> o1.getTagsHTML().compareToIgnoreCase( o2.getTagsHTML() ) );
		sorting.addSortColumnMap( "summaryOrigin",  (o1, o2) -> o1.getSummaryOrigin().compareToIgnoreCase( o2.getSummaryOrigin() ) );
	}

	/**
	 * Certificate list: the default key is named summaryOrigin but orders by the subject DN text.
	 */
	static public void setSortingForSSLCertificates( Sorting2<SSLCertificate> sorting ) {
		sorting.addDefaultSortColumnMap( "summaryOrigin", (o1, o2) -> o1.getSummarySubjectDN().compareToIgnoreCase( o2.getSummarySubjectDN() ) );
		// Expiry is column-bound, so it follows the stored CertificateExpiry value.
		sorting.addSortColumnMap( "certificateExpiry", SSLCertificate.getSchemaTableStatic(), "CertificateExpiry" );
	}

	/**
	 * Agent event list: a subset of the system event keys, bound to the agent event table.
	 */
	static public void setSortingForAgentEvents( Sorting2<AgentEvent> sorting ) {
		sorting.addDefaultSortColumnMap( "summaryTime", AgentEvent.getSchemaTableStatic(), "Time" );
		sorting.addSortColumnMap( "summarySeverity",  (o1, o2) -> o1.getSummarySeverity().compareToIgnoreCase( o2.getSummarySeverity() ) );
		sorting.addSortColumnMap( "number",  AgentEvent.getSchemaTableStatic(), "Number" );
		sorting.addSortColumnMap( "summaryTitle",  (o1, o2) -> o1.getSummaryTitle().compareToIgnoreCase( o2.getSummaryTitle() ) );
	}
	
	/**
	 * Host sorting registers nothing in this class and passes the locale and the Sorting2 to the
	 * converter. Any SQLException from the converter reaches the caller.
	 */
	static public void setSortingForHosts(HostQueryConverter hostSearchConverter, Locale locale, Sorting2<Host> sorting) throws SQLException {
		hostSearchConverter.setSorting( locale, sorting );
	}

	/**
	 * IP list screen: name is the default key, with description and details compared as text.
	 */
	static public void setSortingForIPLists( Sorting2<IPList> sorting ) {
		sorting.addDefaultSortColumnMap( "name", IPList.getSchemaTableStatic(), "Name" );
		sorting.addSortColumnMap( "summaryDescription", (o1, o2) -> o1.getSummaryDescription().compareToIgnoreCase( o2.getSummaryDescription() ) );
		// Details are compared as the whole details string, case-insensitively.
		sorting.addSortColumnMap( "details", (o1, o2) -> o1.getDetails().compareToIgnoreCase( o2.getDetails() ) );
	}

	/**
	 * Port list screen: name is the default key and version is column-bound. Description, details
	 * and the version-control icon compare text.
	 */
	static public void setSortingForPortLists( Sorting2<PortList> sorting ) {
		sorting.addDefaultSortColumnMap( "name", PortList.getSchemaTableStatic(), "Name" );
		sorting.addSortColumnMap( "summaryDescription", (o1, o2) -> o1.getSummaryDescription().compareToIgnoreCase( o2.getSummaryDescription() ) );
		// The version-control icon orders by its tooltip text, because the icon has no column
		// binding here.
		sorting.addSortColumnMap( "summaryVersionControlIcon", (o1, o2) -> o1.getSummaryVersionControlIconTooltip().compareToIgnoreCase( o2.getSummaryVersionControlIconTooltip() ) );
		sorting.addSortColumnMap( "details", (o1, o2) -> o1.getDetails().compareToIgnoreCase( o2.getDetails() ) );
		sorting.addSortColumnMap( "version", PortList.getSchemaTableStatic(), "Version");
	}

	/**
	 * Proxy list: name, address and port are bound through entity column constants, while
	 * description and protocol compare strings.
	 */
	static public void setSortingForProxys( Sorting2<Proxy> sorting ) {
		sorting.addDefaultSortColumnMap( "name", Proxy.NAME );
		sorting.addSortColumnMap( "summaryDescription", (o1, o2) -> o1.getSummaryDescription().compareToIgnoreCase( o2.getSummaryDescription() ) );
		sorting.addSortColumnMap( "summaryProtocol", (o1, o2) -> o1.getSummaryProtocol().compareToIgnoreCase( o2.getSummaryProtocol() ) );
		sorting.addSortColumnMap( "address", Proxy.ADDRESS );
		// Port uses the PORT constant, so ordering follows the stored column rather than the shown
		// string.
		sorting.addSortColumnMap( "port", Proxy.PORT );
	}

	/**
	 * Schedule list: name is the default key, and description and the schedule summary compare
	 * text.
	 */
	static public void setSortingForSchedules( Sorting2<Schedule> sorting ) {
		sorting.addDefaultSortColumnMap( "name", Schedule.getSchemaTableStatic(), "Name" );
		sorting.addSortColumnMap( "summaryDescription", (o1, o2) -> o1.getSummaryDescription().compareToIgnoreCase( o2.getSummaryDescription() ) );
		// The schedule summary is compared as its display string.
		sorting.addSortColumnMap( "summarySchedule", (o1, o2) -> o1.getSummarySchedule().compareToIgnoreCase( o2.getSummarySchedule() ) );
	}

	/**
	 * Syslog configuration list: several stored fields are bound through constants, and the
	 * derived summaries compare strings.
	 */
	static public void setSortingForSyslogConfigurations( Sorting2<SyslogConfiguration> sorting ) {
		// The default key pairs the schema table with the column name taken from NAME.getName().
		// The later keys pass the column constants directly.
		sorting.addDefaultSortColumnMap( "name", SyslogConfiguration.getSchemaTableStatic(), SyslogConfiguration.NAME.getName() );
		sorting.addSortColumnMap( "description", SyslogConfiguration.DESCRIPTION );
		sorting.addSortColumnMap( "source", SyslogConfiguration.SOURCE );
		sorting.addSortColumnMap( "serverName", SyslogConfiguration.SERVERNAME );
		sorting.addSortColumnMap( "serverPort", SyslogConfiguration.SERVERPORT );
		sorting.addSortColumnMap( "summaryTransport", (o1, o2) -> o1.getSummaryTransport().compareToIgnoreCase( o2.getSummaryTransport() ) );
		sorting.addSortColumnMap( "summaryEventFormat", (o1, o2) -> o1.getSummaryEventFormat().compareToIgnoreCase( o2.getSummaryEventFormat() ) );
		sorting.addSortColumnMap( "summaryIncludeTimezone", (o1, o2) -> o1.getSummaryIncludeTimezone().compareToIgnoreCase( o2.getSummaryIncludeTimezone() ) );
		sorting.addSortColumnMap( "summaryFacility", (o1, o2) -> o1.getSummaryFacility().compareToIgnoreCase( o2.getSummaryFacility() ) );
		// Certificate expiry here is bound to the CERTIFICATEEXPIRY column, not to its formatted
		// summary.
		sorting.addSortColumnMap( "summaryCertificateExpiry", SyslogConfiguration.CERTIFICATEEXPIRY );
		sorting.addSortColumnMap( "summaryDirect", (o1, o2) -> o1.getSummaryDirect().compareToIgnoreCase( o2.getSummaryDirect() ) );
		// The key is named summaryStatus but compares the last-status summary.
		sorting.addSortColumnMap( "summaryStatus", (o1, o2) -> o1.getSummaryLastStatus().compareToIgnoreCase( o2.getSummaryLastStatus() ) );
		sorting.addSortColumnMap( "summaryReferenced", (o1, o2) -> o1.getSummaryReferenced().compareToIgnoreCase( o2.getSummaryReferenced() ) );
	}

	/**
	 * Security profile list: name is the default key. The multiple-interface icon is column-bound,
	 * and the assigned host count is compared as a number.
	 */
	static public void setSortingForSecurityProfiles( Sorting2<SecurityProfile> sorting ) {
		sorting.addDefaultSortColumnMap( "name", SecurityProfile.getSchemaTableStatic(), "Name" );
		sorting.addSortColumnMap( "summaryDescription", (o1, o2) -> o1.getSummaryDescription().compareToIgnoreCase( o2.getSummaryDescription() ) );
		// The icon sorts by the MultipleInterfaceTypes column that drives it.
		sorting.addSortColumnMap( "multipleInterfaceTypesIcon", SecurityProfile.getSchemaTableStatic(), "MultipleInterfaceTypes" );
		// Both counts pass through Integer.valueOf and are compared as Integers, so 9 sorts before
		// 10 rather than after it as text would.
		sorting.addSortColumnMap( "summaryAssignedHostCount", (o1, o2) -> Integer.valueOf( o1.getSummaryAssignedHostCount() ).compareTo( Integer.valueOf( o2.getSummaryAssignedHostCount() ) ) );
	}

	/**
	 * Alert type list: the icon key is registered before the default key. The icon is bound to the
	 * Severity column, while summarySeverity compares the label text.
	 */
	static public void setSortingForAlertTypeConfigurations( Sorting2<AlertTypeConfiguration> sorting ) {
		sorting.addSortColumnMap( "icon", AlertTypeConfiguration.getSchemaTableStatic(), "Severity" );
		sorting.addDefaultSortColumnMap( "summaryName", (o1, o2) -> o1.getSummaryName().compareToIgnoreCase( o2.getSummaryName() ) );
		sorting.addSortColumnMap( "summarySeverity", (o1, o2) -> o1.getSummarySeverity().compareToIgnoreCase( o2.getSummarySeverity() ) );
		// The alert-on icon sorts by the AlertOn column behind it.
		sorting.addSortColumnMap( "alertOnIcon", AlertTypeConfiguration.getSchemaTableStatic(), "AlertOn" );
	}
	
	/**
	 * Alert item list: all keys order items through comparators, and alert time is the default.
	 */
	static public void setSortingForAlertItem( Sorting2<AlertItem> sorting ) {		
		// Dates are compared through the DateUtilities helper rather than Date.compareTo.
		sorting.addDefaultSortColumnMap( "alertTime", (o1,o2) -> DateUtilities.nullSafeDateCompare( o1.getAlertDate(), o2.getAlertDate() ) );
		sorting.addSortColumnMap( "alertSeverity", (o1, o2) -> o1.getAlertSeverity().compareToIgnoreCase( o2.getAlertSeverity() ) );
		// The icon key uses the same comparison as alertSeverity, so both columns produce the same
		// order.
		sorting.addSortColumnMap( "icon", (o1, o2) -> o1.getAlertSeverity().compareToIgnoreCase( o2.getAlertSeverity() ) );		
		sorting.addSortColumnMap( "alertType", (o1, o2) -> o1.getAlertType().compareToIgnoreCase( o2.getAlertType() ) );
		sorting.addSortColumnMap( "alertTarget", (o1, o2) -> o1.getAlertTarget().compareToIgnoreCase( o2.getAlertTarget() ) );
		sorting.addSortColumnMap( "alertDetail", (o1, o2) -> o1.getAlertDetail().compareToIgnoreCase( o2.getAlertDetail() ) );
	}
	
	/**
	 * Agent installer list: name is the default key, platform compares text, and the other keys
	 * are table columns.
	 */
	static public void setSortingForAgentInstallers( Sorting2<AgentInstaller> sorting ) {
		sorting.addDefaultSortColumnMap( "name", AgentInstaller.getSchemaTableStatic(), "Name" );
		sorting.addSortColumnMap( "summaryPlatform", (o1, o2) -> o1.getSummaryPlatform().compareToIgnoreCase( o2.getSummaryPlatform() ) );
		sorting.addSortColumnMap( "version", AgentInstaller.getSchemaTableStatic(), "Version" );
		sorting.addSortColumnMap( "fingerprint", AgentInstaller.getSchemaTableStatic(), "Fingerprint" );
		// Available and downloaded sort on their stored columns, not on the summary strings.
		sorting.addSortColumnMap( "summaryAvailable", AgentInstaller.getSchemaTableStatic(), "Available" );
		sorting.addSortColumnMap( "summaryDownloaded", AgentInstaller.getSchemaTableStatic(), "Downloaded" );
	}

	/**
	 * Shield update list: name is the default key. Version, available and downloaded are
	 * column-bound.
	 */
	static public void setSortingForVulnerabilityShieldUpdates( Sorting2<VulnerabilityShieldUpdate> sorting ) {
		sorting.addDefaultSortColumnMap( "name", VulnerabilityShieldUpdate.getSchemaTableStatic(), "Name" );
		sorting.addSortColumnMap( "version", VulnerabilityShieldUpdate.getSchemaTableStatic(), "Version" );
		sorting.addSortColumnMap( "summaryAvailable", VulnerabilityShieldUpdate.getSchemaTableStatic(), "Available" );
		sorting.addSortColumnMap( "summaryDownloaded", VulnerabilityShieldUpdate.getSchemaTableStatic(), "Downloaded" );
		// Applied state compares the HTML summary string, so markup is part of the ordering.
		sorting.addSortColumnMap( "summaryAppliedHTML", (o1, o2) -> o1.getSummaryAppliedHTML().compareToIgnoreCase( o2.getSummaryAppliedHTML() ) );
	}

	/**
	 * Scheduled task list: name is the default key. Only last run is column-bound; the other keys
	 * compare display strings.
	 */
	static public void setSortingForScheduledTasks( Sorting2<ScheduledTask> sorting ) {
		sorting.addDefaultSortColumnMap( "name", ScheduledTask.getSchemaTableStatic(), "Name" );
		sorting.addSortColumnMap( "summaryType", (o1, o2) -> o1.getSummaryType().compareToIgnoreCase( o2.getSummaryType() ) );
		sorting.addSortColumnMap( "summarySchedule", (o1, o2) -> o1.getSummarySchedule().compareToIgnoreCase( o2.getSummarySchedule() ) );
		// Last run sorts on the LastRunTime column, while next run compares its summary text.
		sorting.addSortColumnMap( "summaryLastRun", ScheduledTask.getSchemaTableStatic(), "LastRunTime" );
		sorting.addSortColumnMap( "summaryNextRun", (o1, o2) -> o1.getSummaryNextRun().compareToIgnoreCase( o2.getSummaryNextRun() ) );
		sorting.addSortColumnMap( "summaryDetails", (o1, o2) -> o1.getSummaryDetails().compareToIgnoreCase( o2.getSummaryDetails() ) );
		// The enabled icon orders by its tooltip text.
		sorting.addSortColumnMap( "enabledIcon", (o1, o2) -> o1.getEnabledTooltip().compareToIgnoreCase( o2.getEnabledTooltip() ) );
	}

	/**
	 * Detection expression list: name is the default key. Version and minimum manager version are
	 * column-bound, and the version-control icon sorts by tooltip.
	 */
	static public void setSortingForDetectionExpressions( Sorting2<DetectionExpression> sorting ) {
		sorting.addDefaultSortColumnMap( "name", DetectionExpression.getSchemaTableStatic(), "Name" );
		sorting.addSortColumnMap( "summaryVersionControlIcon", (o1, o2) -> o1.getSummaryVersionControlIconTooltip().compareToIgnoreCase( o2.getSummaryVersionControlIconTooltip() ) );
		sorting.addSortColumnMap( "version", DetectionExpression.getSchemaTableStatic(), "Version" );
		// Minimum manager version sorts by the stored column value.
		sorting.addSortColumnMap( "minimumManagerVersion", DetectionExpression.getSchemaTableStatic(), "MinimumManagerVersion" );
	}

	/**
	 * Detection rule list: the version-control icon orders by tooltip text, and the expression
	 * name and enabled state compare strings.
	 */
	static public void setSortingForDetectionRules( Sorting2<DetectionRule> sorting ) {
		sorting.addDefaultSortColumnMap( "name", DetectionRule.getSchemaTableStatic(), "Name" );
		sorting.addSortColumnMap( "summaryVersionControlIcon", (o1, o2) -> o1.getSummaryVersionControlIconTooltip().compareToIgnoreCase( o2.getSummaryVersionControlIconTooltip() ) );
		sorting.addSortColumnMap( "summaryExpressionName", (o1, o2) -> o1.getSummaryExpressionName().compareToIgnoreCase( o2.getSummaryExpressionName() ) );
		sorting.addSortColumnMap( "version", DetectionRule.getSchemaTableStatic(), "Version" );
		// The enabled state compares the summary string, not a boolean.
		sorting.addSortColumnMap( "summaryIsEnabled", (o1, o2) -> o1.getSummaryIsEnabled().compareToIgnoreCase( o2.getSummaryIsEnabled() ) );
	}

	/**
	 * Asset importance list: both keys are table columns, and name is the default.
	 */
	static public void setSortingForHostAssetImportances( Sorting2<HostAssetImportance> sorting ) {
		sorting.addDefaultSortColumnMap( "name", HostAssetImportance.getSchemaTableStatic(), "Name" );
		// Rank is column-bound, so it follows the stored Rank value.
		sorting.addSortColumnMap( "rank", HostAssetImportance.getSchemaTableStatic(), "Rank" );
	}

	/**
	 * Relay list screen: every key is comparator-based and none names a column, so each compared
	 * string must be non-null.
	 */
	static public void setSortingForRelayLists( Sorting2<RelayList> sorting ) {
		sorting.addDefaultSortColumnMap( "relayListName", (o1, o2) -> o1.getRelayListName().compareToIgnoreCase( o2.getRelayListName() ) );
		sorting.addSortColumnMap( "summaryIAUProxyName", (o1, o2) -> o1.getSummaryIAUProxyName().compareToIgnoreCase( o2.getSummaryIAUProxyName() ) );
		sorting.addSortColumnMap( "summaryUpdateSource", (o1, o2) -> o1.getSummaryUpdateSource().compareToIgnoreCase( o2.getSummaryUpdateSource() ) );
		sorting.addSortColumnMap( "description", (o1, o2) -> o1.getDescription().compareToIgnoreCase( o2.getDescription() ) );
	}

	/**
	 * Auto-tag rule list: the first five keys go through the default variant, and the last four
	 * compare display strings.
	 */
	static public void setSortingForAutoTagRules( Sorting2<AutoTagRule> sorting ) {
		sorting.addDefaultSortColumnMap( "name", AutoTagRule.getSchemaTableStatic(), "Name" );
		// The add-tags and remove-tags columns sort by the stored tag-set ID columns, not by the
		// tag HTML shown.
		sorting.addDefaultSortColumnMap( "summaryAddTagsHTML", AutoTagRule.getSchemaTableStatic(), "AddTagSetID" );
		sorting.addDefaultSortColumnMap( "summaryRemoveTagsHTML", AutoTagRule.getSchemaTableStatic(), "RemoveTagSetID" );
		sorting.addDefaultSortColumnMap( "summaryPriority", AutoTagRule.getSchemaTableStatic(), "Priority" );
		sorting.addDefaultSortColumnMap( "summaryRunOnFutureHTML", AutoTagRule.getSchemaTableStatic(), "RunOnFuture" );
		// The run-as administrator key compares its summary string case-insensitively.
		sorting.addSortColumnMap( "summaryRunAsAdministrator", (o1, o2) -> o1.getSummaryRunAsAdministrator().compareToIgnoreCase( o2.getSummaryRunAsAdministrator() ) );
		sorting.addSortColumnMap( "summaryHostFilter", (o1, o2) -> o1.getSummaryHostFilter().compareToIgnoreCase( o2.getSummaryHostFilter() ) );
		sorting.addSortColumnMap( "summaryTESCollectionState", (o1, o2) -> o1.getSummaryTESCollectionState().compareToIgnoreCase( o2.getSummaryTESCollectionState() ) );
		sorting.addSortColumnMap( "summaryCriteriaType", (o1, o2) -> o1.getSummaryCriteriaType().compareToIgnoreCase( o2.getSummaryCriteriaType() ) );
	}

	/**
	 * Tenant list: name, database name and demo mode go through the default variant with entity
	 * constants. Most other keys compare summary strings.
	 */
	static public void setSortingForTenants( Sorting2<Tenant> sorting ) {
		sorting.addDefaultSortColumnMap( "name", Tenant.NAME );
		sorting.addDefaultSortColumnMap( "databaseName", Tenant.DATABASE_NAME );
		// Database size compares its summary text.
		sorting.addSortColumnMap( "summaryDatabaseSize", (o1, o2) -> o1.getSummaryDatabaseSize().compareToIgnoreCase( o2.getSummaryDatabaseSize() ) );
		sorting.addSortColumnMap( "summaryLocale", (o1, o2) -> o1.getSummaryLocale().compareToIgnoreCase( o2.getSummaryLocale() ) );
		sorting.addSortColumnMap( "summaryStateIcon", (o1, o2) -> o1.getSummaryStateIcon().compareToIgnoreCase( o2.getSummaryStateIcon() ) );
		sorting.addSortColumnMap( "summaryState", (o1, o2) -> o1.getSummaryState().compareToIgnoreCase( o2.getSummaryState() ) );
		sorting.addSortColumnMap( "summaryLicenseMode", (o1, o2) -> o1.getSummaryLicenseMode().compareToIgnoreCase( o2.getSummaryLicenseMode() ) );
		sorting.addSortColumnMap( "summaryTimeZone", (o1, o2) -> o1.getSummaryTimeZone().compareToIgnoreCase( o2.getSummaryTimeZone() ) );
		// Job, login and event totals are compared as their summary strings.
		sorting.addSortColumnMap( "summaryTotalJobs", (o1, o2) -> o1.getSummaryTotalJobs().compareToIgnoreCase( o2.getSummaryTotalJobs() ) );
		sorting.addSortColumnMap( "summaryTotalLogins", (o1, o2) -> o1.getSummaryTotalLogins().compareToIgnoreCase( o2.getSummaryTotalLogins() ) );
		sorting.addSortColumnMap( "summaryTotalSecurityEvents", (o1, o2) -> o1.getSummaryTotalSecurityEvents().compareToIgnoreCase( o2.getSummaryTotalSecurityEvents() ) );
		sorting.addSortColumnMap( "summaryTotalSystemEvents", (o1, o2) -> o1.getSummaryTotalSystemEvents().compareToIgnoreCase( o2.getSummaryTotalSystemEvents() ) );
		sorting.addSortColumnMap( "summaryDatabaseServer", (o1, o2) -> o1.getSummaryDatabaseServer().compareToIgnoreCase( o2.getSummaryDatabaseServer() ) );
		sorting.addSortColumnMap( "summaryDatabaseInstanceType", (o1, o2) -> o1.getSummaryDatabaseInstanceType().compareToIgnoreCase( o2.getSummaryDatabaseInstanceType() ) );
		sorting.addSortColumnMap( "summaryManagerNode", (o1, o2) -> o1.getSummaryManagerNode().compareToIgnoreCase( o2.getSummaryManagerNode() ) );
		// Demo mode is bound through the DEMOMODE constant.
		sorting.addDefaultSortColumnMap( "demoMode", Tenant.DEMOMODE );
		sorting.addSortColumnMap( "summaryModulesVisible", (o1, o2) -> o1.getSummaryModulesVisible().compareToIgnoreCase( o2.getSummaryModulesVisible() ) );
		// The created-time string column is ordered by the underlying time through the nested
		// comparator, so tenants without a time come last.
		sorting.addSortColumnMap( "summaryCreatedTimeString", new TenantCreatedTimeComparator() );
	}

	/**
	 * Tenant database server list: both keys are table columns, and name is the default.
	 */
	static public void setSortingForTenantDatabaseServers( Sorting2<TenantDatabaseServer> sorting ) {
		sorting.addDefaultSortColumnMap( "name", TenantDatabaseServer.getSchemaTableStatic(), "Name" );
		// The IP address sorts on the stored IpAddress column.
		sorting.addSortColumnMap( "ipAddress", TenantDatabaseServer.getSchemaTableStatic(), "IpAddress");
	}

	/**
	 * Scan cache policy list: both keys are table columns, and name is the default.
	 */
	static public void setSortingForScanCachePolicyObject( Sorting2<ScanCachePolicyObject> sorting ) {
		sorting.addDefaultSortColumnMap( "name", ScanCachePolicyObject.getSchemaTableStatic(), "Name" );
		// Unlike the other lists, description here is column-bound rather than compared in memory.
		sorting.addSortColumnMap( "description", ScanCachePolicyObject.getSchemaTableStatic(), "Description" );
	}
}
