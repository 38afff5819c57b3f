/*
 * Backs a screen that reports the state of security updates (patterns, rules and the SO list) and
 * lets the user push pending updates to hosts. Each request first checks the view right, then
 * loadData fills every field from one tenant connection, plus the T0 system context when shared
 * relays are in use. Only after that are postback commands run, each behind a guard method that
 * reads those fields. The page then reads the getters, which turn the cached dates, counts and
 * records into icons, localized text and navigation links. Per-action flags hide a button once its
 * action has run on this instance.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.FeatureGlobals;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.command.HostComponentUpdateCommand;
import com.dranotix.manager.core.command.SuspiciousObjectsUpdateCommand;
import com.dranotix.manager.core.db.Component;
import com.dranotix.manager.core.db.ComponentPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.RelayInfo;
import com.dranotix.manager.core.db.RelayInfoPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.VulnerabilityShieldUpdate;
import com.dranotix.manager.core.db.VulnerabilityShieldUpdatePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.ComponentUpdateTaskType;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreScheduledTaskType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.MenuFactory;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.ddan.DDAnAPIService;
import com.pelsavio.manager.core.ddan.util.SuspiciousObjectUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class SecurityUpdatesBean extends ScreenBean {
    /**
     * Prefix for every resource key this screen looks up; the text methods append a suffix, so
     * "relay.success" is fetched as "securityUpdates.relay.success".
     */
    public static final String SECURITYUPDATES_SETTING_KEY = "securityUpdates.";

    /**
     * Width of the description column, read per locale through WidthKey; 250 is the fallback value
     * passed to WidthKey.
     */
    public static final WidthKey SECURITY_UPDATE_DESC_COLUMN = new WidthKey(
            CoreNamespace.CNS, "dimensions.securityUpdateDescriptionColumn.width", 250);

    public static final WidthKey SECURITY_UPDATE_VALUE_COLUMN = new WidthKey(
            CoreNamespace.CNS, "dimensions.securityUpdateValueColumn.width", 550);

    /**
     * Host-search query prefix that ends with "searchQuery_0=", so a URL-encoded value must be
     * appended before it can be used.
     */
    private static final String PATTERNS_HOSTS_OUT_OF_DATE_LINK = "searchOpen=true&searchActive_0=true&searchColumn_0=summaryPatternStatus&searchType_0=EQUAL&searchQuery_0=";

    protected static final String SCHEDULED_TASKS_BASE_LINK =
            "searchOpen=true&searchActive_0=true&searchColumn_0=summaryType&searchType_0=EQUAL&searchQuery_0=";

    /**
     * Relay status codes produced by getRelayStatus: NA when no relay was counted, SUCCESS or
     * FAILURE otherwise.
     */
    public static final int STATUS_NA = 0;

    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILURE = 2;
    public static final int STATUS_SUCCESS_WITH_ONLY_T0_RELAY = 3;

    /**
     * Relay usage modes returned by getRelayUsageType; they decide whether relay status, last
     * check date and last download date come from this tenant, from the T0 system context, or from
     * both.
     */
    public static final int USE_ONLY_NON_SHARED_RELAY_DEFAULT = 0;
    public static final int USE_ONLY_SHARED_RELAY = 1;
    public static final int USE_MIXED_RELAY = 2;

    /**
     * Set by loadData before relayStatus and the relay dates, because those lookups branch on it.
     */
    private int relayUsageType = USE_ONLY_NON_SHARED_RELAY_DEFAULT;

    /**
     * Limits host queries to the hosts this user may see; built first in loadData because the
     * host-count queries and isMyHostsEditRight all AND it in.
     */
    private Where myHostsWhere = null;

    /**
     * Checked against only the first host in scope (see isMyHostsEditRight); every "send to
     * computers" guard requires it.
     */
    private boolean myHostsEditRight = false;

    private int hostCount = 0;
    private int relayCount = 0;
    /**
     * One of the STATUS_ codes; canUpdateDSR returns false while it is STATUS_NA.
     */
    private int relayStatus = STATUS_NA;
    /**
     * Latest rule update by Version and latest by Applied time; either is null when no matching
     * row exists, and most rule getters test for that.
     */
    private VulnerabilityShieldUpdate rulesLatestDownloaded = null;
    private VulnerabilityShieldUpdate rulesLatestApplied = null;
    private Date relayLastUpdateRequestDate = null;
    private Date patternsLastDownloadedDate = null;
    /**
     * SO list dates; a null value and a value whose getTime() is 0 are both treated as "none" by
     * the getters.
     */
    private Date soListLastQueryDate = null;
    private Date soListLastUpdatedDate = null;

    /**
     * Stay null when the user lacks TASK_VIEW, because loadData then skips both lookups, or when
     * no task matches.
     */
    private Date nextScheduledTaskTime = null;
    private Date nextSOUpdateScheduledTaskTime = null;

    /**
     * Counts filled by loadData; the "can send" guards need at least 1, and the text methods pick
     * a singular, plural or zero message from them.
     */
    private int patternsRelaysOutOfSyncCount = 0;
    private int patternsHostOutOfDateCount = 0;
    private int rulesHostOutOfDateCount = 0;
    private int soListHostOutOfDateCount = 0;

    /**
     * Set by processRequest once an action has run; loadData never resets them, so on this
     * instance the matching guard keeps returning false and the button stays hidden.
     */
    private boolean patternsSentFlag = false;
    private boolean rulesSentFlag = false;
    private boolean soListSentFlag = false;
    private boolean soListDownloadedFlag = false;
    private boolean clearSOListFlag = false;
    /**
     * When true, canApplyLatestDsru returns false.
     */
    private boolean dsruAutoApplyNewDSRUs = false;


    /**
     * Throws AuthenticationException unless the user has MANAGE_UPDATE_VIEW; otherwise always
     * returns true, and action failures are either thrown as ModelException or shown as a message.
     */
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        if (!can(Rights.Right.MANAGE_UPDATE_VIEW)) {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }

        // Data must be loaded before commands run, because each guard below reads counts and
        // rights that loadData sets; the data is not reloaded afterwards, so the page shows the
        // state from before the action.
        loadData();

        // Each command runs only if its guard still allows it, so a postback for an action whose
        // count has dropped to 0 does nothing; the flag is set after a successful call, and also
        // after the two SO actions, which catch their own errors.
        if (isPostback()) {
            if (isCommand("PATTERNS_TO_COMPUTERS") && patternsCanSendToComputers()) {
                patternsSendToComputers();
                patternsSentFlag = true;
            }
            if (isCommand("RULES_TO_COMPUTERS") && rulesCanSendToComputers()) {
                rulesSendToComputers();
                rulesSentFlag = true;
            }
            if (isCommand("SOLIST_TO_COMPUTERS") && soListCanSendToComputers()) {
                soListSendToComputers();
                soListSentFlag = true;
            }
            if (isCommand("SOLIST_DOWNLOAD_TO_DSM") && canUpdateSOList()) {
                soListDownloadToDSM();
                soListDownloadedFlag = true;
            }
            if (isCommand("CLEAR_SOLIST") && canClearSOList()) {
                clearSOList();
                clearSOListFlag = true;
            }
        }

        return true;
    }

    public int getSecurityUpdateDescriptionColumnWidth() {
        return SECURITY_UPDATE_DESC_COLUMN.getWidth(locale);
    }

    public int getSecurityUpdateValueColumnWidth() {
        return SECURITY_UPDATE_VALUE_COLUMN.getWidth(locale);
    }

    public Date getNextScheduledTaskTime() {
        return nextScheduledTaskTime;
    }

    /**
     * Formats the next component-update task time with the context's date settings, or the NA text
     * when none was found.
     */
    public String getNextScheduledTaskString() {
        if (nextScheduledTaskTime == null) {
            return PlatformResources.NA.getString(locale);
        } else {
            return DateUtilities.getDatetime(context, nextScheduledTaskTime);
        }
    }

    /**
     * Builds a javascript: link to the ScheduledTasks screen, filtered on summaryType equal to the
     * localized name under "all.scheduledTasks.type.19", URL-encoded as UTF-8.
     */
    public String getNextScheduledTaskQueryLink() {
        String query;
        try {
            query = "all=true&searchOpen=true&searchActive_0=true&searchColumn_0=summaryType&searchType_0=EQUAL&searchQuery_0="
                    + URLEncoder.encode(rm.getString("all.scheduledTasks.type.19"), "UTF-8")
                    + "&";
            ScreenPath screenPath = new ScreenPath(CoreNamespace.CNS, "ScheduledTasks", query);
            return "javascript:" + MenuFactory.getNavigateTo(screenPath, context);
        } catch (UnsupportedEncodingException ex) {
            log.error("Error", ex);
        }
        return "";
    }

    public Date getNextSOUpdateScheduledTaskTime() {
        return nextSOUpdateScheduledTaskTime;
    }

    public String getNextSOUpdateScheduledTaskString() {
        if (nextSOUpdateScheduledTaskTime == null) {
            return PlatformResources.NA.getString(locale);
        } else {
            return DateUtilities.getDatetime(context, nextSOUpdateScheduledTaskTime);
        }
    }

    /**
     * Same link as getNextScheduledTaskQueryLink, but filtered on the label under
     * "all.scheduledTasks.type.23".
     */
    public String getNextSOUpdateScheduledTaskQueryLink() {
        String query;
        try {
            query = "all=true&searchOpen=true&searchActive_0=true&searchColumn_0=summaryType&searchType_0=EQUAL&searchQuery_0="
                    + URLEncoder.encode(rm.getString("all.scheduledTasks.type.23"), "UTF-8")
                    + "&";
            ScreenPath screenPath = new ScreenPath(CoreNamespace.CNS, "ScheduledTasks", query);
            return "javascript:" + MenuFactory.getNavigateTo(screenPath, context);
        } catch (UnsupportedEncodingException ex) {
            log.error("Error", ex);
        }
        return "";
    }

    public int getHostCount() {
        return hostCount;
    }

    public int getRelayCount() {
        return relayCount;
    }

    public int getRelayStatus() {
        return relayStatus;
    }

    /**
     * True only in USE_ONLY_SHARED_RELAY mode; mixed mode returns false.
     */
    public boolean isOnlyUsingSharedRelay() {
        return (relayUsageType == USE_ONLY_SHARED_RELAY);
    }

    /**
     * Only STATUS_SUCCESS shows the check icon; NA and FAILURE both show the warning icon.
     */
    public String getRelayStatusIcon() {
        if (relayStatus == STATUS_SUCCESS) {
            return PlatformAssetPaths.ICON_CHECK.getEffectivePath();
        } else {
            return PlatformAssetPaths.ICON_WARNING.getEffectivePath();
        }
    }

    /**
     * The message is chosen by status and by whether only shared relays are used; for example
     * FAILURE in USE_ONLY_SHARED_RELAY mode gives "relay.failureWithT0Relay", and NA always gives
     * "relay.noRelays".
     */
    public String getRelayStatusText() {
        if (relayStatus == STATUS_SUCCESS) {
            if (relayUsageType == USE_ONLY_SHARED_RELAY) {
                return rm.getString(SECURITYUPDATES_SETTING_KEY + "relay.successWithT0Relay");
            } else {
                return rm.getString(SECURITYUPDATES_SETTING_KEY + "relay.success");
            }
        } else if (relayStatus == STATUS_FAILURE) {
            if (relayUsageType == USE_ONLY_SHARED_RELAY) {
                return rm.getString(SECURITYUPDATES_SETTING_KEY + "relay.failureWithT0Relay");
            } else {
                return rm.getString(SECURITYUPDATES_SETTING_KEY + "relay.failure");
            }
        } else {
            return rm.getString(SECURITYUPDATES_SETTING_KEY + "relay.noRelays");
        }
    }

    public Date getRelayLastUpdateRequestDate() {
        return relayLastUpdateRequestDate;
    }

    /**
     * The pattern and rule sections both read relayLastUpdateRequestDate, so their "last check"
     * rows always agree.
     */
    public String patternsLastCheckForUpdatesIcon() {
        if (relayLastUpdateRequestDate == null) {
            return PlatformAssetPaths.ICON_WARNING.getEffectivePath();
        } else {
            return PlatformAssetPaths.ICON_CHECK.getEffectivePath();
        }
    }

    public String patternsLastCheckForUpdatesString() {
        String date;
        if (relayLastUpdateRequestDate == null) {
            date = PlatformResources.NONE.getString(locale);
        } else {
            date = DateUtilities.getDatetime(context, relayLastUpdateRequestDate);
        }
        // The date, or the NONE text, is passed as argument 0 of the "lastCheckForUpdates"
        // message.
        return rm.format(SECURITYUPDATES_SETTING_KEY + "lastCheckForUpdates", new Object[]{date});
    }

    public Date getPatternsLastDownloadedDate() {
        return patternsLastDownloadedDate;
    }

    public String patternsLastDownloadedIcon() {
        if (patternsLastDownloadedDate == null) {
            return PlatformAssetPaths.ICON_WARNING.getEffectivePath();
        } else {
            return PlatformAssetPaths.ICON_CHECK.getEffectivePath();
        }
    }

    public String patternsLastDownloadedString() {
        String date;
        if (patternsLastDownloadedDate == null) {
            date = PlatformResources.NONE.getString(locale);
        } else {
            date = DateUtilities.getDatetime(context, patternsLastDownloadedDate);
        }
        return rm.format(SECURITYUPDATES_SETTING_KEY + "patterns.lastDownloaded", new Object[]{date});
    }

    public boolean patternsIsRelaysOutOfSync() {
        return patternsRelaysOutOfSyncCount > 0;
    }

    /**
     * With relays present, the out-of-sync count picks the message: 0 gives ".0", 1 gives ".1",
     * and 3 gives ".n" formatted with 3; no relays at all gives ".na".
     */
    public String patternsRelaysOutOfSyncString() {
        if (relayCount == 0) {
            return rm.getString(SECURITYUPDATES_SETTING_KEY + "patterns.relaysOutOfSync.na");
        } else {
            if (patternsRelaysOutOfSyncCount == 0) {
                return rm.getString(SECURITYUPDATES_SETTING_KEY + "patterns.relaysOutOfSync.0");
            } else if (patternsRelaysOutOfSyncCount == 1) {
                return rm.getString(SECURITYUPDATES_SETTING_KEY + "patterns.relaysOutOfSync.1");
            } else {
                return rm.format(SECURITYUPDATES_SETTING_KEY + "patterns.relaysOutOfSync.n", new Object[]{patternsRelaysOutOfSyncCount});
            }
        }
    }

    public int patternsHostOutOfDateCount() {
        return patternsHostOutOfDateCount;
    }

    /**
     * Same pattern as the relay text: hostCount 0 gives ".na" whatever the out-of-date count is,
     * otherwise the count picks ".0", ".1" or ".n".
     */
    public String patternsHostOutOfDateString() {
        if (hostCount == 0) {
            return rm.getString(SECURITYUPDATES_SETTING_KEY + "computersOutOfDate.na");
        } else {
            if (patternsHostOutOfDateCount == 0) {
                return rm.getString(SECURITYUPDATES_SETTING_KEY + "computersOutOfDate.0");
            } else if (patternsHostOutOfDateCount == 1) {
                return rm.getString(SECURITYUPDATES_SETTING_KEY + "computersOutOfDate.1");
            } else {
                return rm.format(SECURITYUPDATES_SETTING_KEY + "computersOutOfDate.n", new Object[]{patternsHostOutOfDateCount});
            }
        }
    }

    /**
     * Link to the Hosts screen filtered on summaryPatternStatus equal to the localized "outdated"
     * label; unlike the scheduled-task links it has no trailing "&".
     */
    public String patternsHostOutOfDateQueryLink() {
        String query;
        try {
            query = "all=true&searchOpen=true&searchActive_0=true&searchColumn_0=summaryPatternStatus&searchType_0=EQUAL&searchQuery_0="
                    + URLEncoder.encode(rm.getString("all.hosts.patternstatus.outdated"), "UTF-8");
            ScreenPath screenPath = new ScreenPath(CoreNamespace.CNS, "Hosts", query);
            return "javascript:" + MenuFactory.getNavigateTo(screenPath, context);
        } catch (UnsupportedEncodingException ex) {
            log.error("Error", ex);
        }
        return "";
    }

    public String rulesLastCheckForUpdatesIcon() {
        if (relayLastUpdateRequestDate == null) {
            return PlatformAssetPaths.ICON_WARNING.getEffectivePath();
        } else {
            return PlatformAssetPaths.ICON_CHECK.getEffectivePath();
        }
    }

    public String rulesLastCheckForUpdatesString() {
        String date;
        if (relayLastUpdateRequestDate == null) {
            date = PlatformResources.NONE.getString(locale);
        } else {
            date = DateUtilities.getDatetime(context, relayLastUpdateRequestDate);
        }
        return rm.format(SECURITYUPDATES_SETTING_KEY + "lastCheckForUpdates", new Object[]{date});
    }

    public String rulesLastDownloadedVersion() {
        if (rulesLatestDownloaded == null) {
            return PlatformResources.NONE.getString(locale);
        } else {
            return rulesLatestDownloaded.getVersion();
        }
    }

    public String rulesLastDownloadedIcon() {
        if (rulesLatestDownloaded == null) {
            return PlatformAssetPaths.ICON_WARNING.getEffectivePath();
        } else {
            return PlatformAssetPaths.ICON_CHECK.getEffectivePath();
        }
    }

    /**
     * Uses the Downloaded timestamp of the highest-version rule update, formatted for the user's
     * context.
     */
    public String rulesLastDownloadedDate() {
        if (rulesLatestDownloaded == null) {
            return PlatformResources.NONE.getString(locale);
        } else {
            return DateUtilities.getDatetime(context, rulesLatestDownloaded.getDownloaded());
        }
    }

    /**
     * Returns 0 as the "no record" ID when nothing was found.
     */
    public int rulesLatestDownloadedID() {
        if (rulesLatestDownloaded == null) {
            return 0;
        } else {
            return rulesLatestDownloaded.getVulnerabilityShieldUpdateID();
        }
    }

    public int rulesLatestAppliedID() {
        if (rulesLatestApplied == null) {
            return 0;
        } else {
            return rulesLatestApplied.getVulnerabilityShieldUpdateID();
        }
    }

    public String rulesLatestAppliedVersion() {
        if (rulesLatestApplied == null) {
            return PlatformResources.NONE.getString(locale);
        } else {
            return rulesLatestApplied.getVersion();
        }
    }

    /**
     * BLANK when nothing was ever applied, check when the applied version matches the latest
     * downloaded one, warning otherwise.
     */
    public String rulesLatestAppliedIcon() {
        if (rulesLatestApplied == null) {
            return PlatformAssetPaths.BLANK.getEffectivePath();
        } else {
            if (rulesIsLatestApplied()) {
                return PlatformAssetPaths.ICON_CHECK.getEffectivePath();
            } else {
                return PlatformAssetPaths.ICON_WARNING.getEffectivePath();
            }
        }
    }

    public String rulesLatestAppliedString() {
        if (rulesIsLatestApplied()) {
            return rm.getString(SECURITYUPDATES_SETTING_KEY + "rules" + ".latestApplied");
        } else {
            return rm.getString(SECURITYUPDATES_SETTING_KEY + "rules" + ".latestNotApplied");
        }
    }

    /**
     * False when either record is missing. For example, applied "1.2" against downloaded "1.3"
     * gives false, while equal versions give true even if their IDs differ.
     */
    public boolean rulesIsLatestApplied() {
        if (rulesLatestApplied == null) {
            return false;
        } else {
            if (rulesLatestDownloaded == null) {
                return false;
            }
            // ObjectUtils.equals treats two null versions as equal and one null version as
            // different.
            return ObjectUtils.equals(rulesLatestApplied.getVersion(), rulesLatestDownloaded.getVersion());
        }
    }

    public int rulesHostOutOfDateCount() {
        return rulesHostOutOfDateCount;
    }

    public String rulesHostOutOfDateString() {
        if (hostCount == 0) {
            return rm.getString(SECURITYUPDATES_SETTING_KEY + "computersOutOfDate.na");
        } else {
            if (rulesHostOutOfDateCount == 0) {
                return rm.getString(SECURITYUPDATES_SETTING_KEY + "computersOutOfDate.0");
            } else if (rulesHostOutOfDateCount == 1) {
                return rm.getString(SECURITYUPDATES_SETTING_KEY + "computersOutOfDate.1");
            } else {
                return rm.format(SECURITYUPDATES_SETTING_KEY + "computersOutOfDate.n", new Object[]{rulesHostOutOfDateCount});
            }
        }
    }

    /**
     * A stored time of 0 counts as "never", just like null, so both show the warning icon.
     */
    public String soListLastCheckForUpdatesIcon() {
        if (soListLastQueryDate == null || soListLastQueryDate.getTime() == 0) {
            return PlatformAssetPaths.ICON_WARNING.getEffectivePath();
        } else {
            return PlatformAssetPaths.ICON_CHECK.getEffectivePath();
        }
    }

    public String soListLastCheckForUpdatesString() {
        String date;
        if (soListLastQueryDate == null || soListLastQueryDate.getTime() == 0 ) {
            date = PlatformResources.NONE.getString(locale);
        } else {
            date = DateUtilities.getDatetime(context, soListLastQueryDate);
        }
        // When primary tenant settings are used, the wording reports the check made by T0 instead
        // of by this tenant.
        if (DDAnAPIService.getInstance().usePrimaryTenantSettings(context)) {
            return rm.format(SECURITYUPDATES_SETTING_KEY + "lastSOCheckForUpdatesByT0", new Object[]{date});
        } else {
            return rm.format(SECURITYUPDATES_SETTING_KEY + "lastCheckForUpdates", new Object[]{date});
        }
    }

    public String soListLastDownloadedIcon() {
        if (soListLastUpdatedDate == null || soListLastUpdatedDate.getTime() == 0) {
            return PlatformAssetPaths.ICON_WARNING.getEffectivePath();
        } else {
            return PlatformAssetPaths.ICON_CHECK.getEffectivePath();
        }
    }

    /**
     * Same zero-or-null rule as the check date; the message key switches to the T0 wording under
     * primary tenant settings.
     */
    public String soListLastDownloadedString() {
        String date;
        if (soListLastUpdatedDate == null || soListLastUpdatedDate.getTime() == 0) {
            date = PlatformResources.NONE.getString(locale);
        } else {
            date = DateUtilities.getDatetime(context, soListLastUpdatedDate);
        }
        if (DDAnAPIService.getInstance().usePrimaryTenantSettings(context)) {
            return rm.format(SECURITYUPDATES_SETTING_KEY + "soList.lastT0Downloaded", new Object[]{date});
        } else {
            return rm.format(SECURITYUPDATES_SETTING_KEY + "soList.lastDownloaded", new Object[]{date});
        }
    }

    public int soListHostOutOfDateCount() {
        return soListHostOutOfDateCount;
    }

    /**
     * Same message selection as the pattern and rule host counts, driven by
     * soListHostOutOfDateCount.
     */
    public String soListHostOutOfDateString() {
        if (hostCount == 0) {
            return rm.getString(SECURITYUPDATES_SETTING_KEY + "computersOutOfDate.na");
        } else {
            if (soListHostOutOfDateCount == 0) {
                return rm.getString(SECURITYUPDATES_SETTING_KEY + "computersOutOfDate.0");
            } else if (soListHostOutOfDateCount == 1) {
                return rm.getString(SECURITYUPDATES_SETTING_KEY + "computersOutOfDate.1");
            } else {
                return rm.format(SECURITYUPDATES_SETTING_KEY + "computersOutOfDate.n", new Object[]{soListHostOutOfDateCount});
            }
        }
    }


    /**
     * Static registry shared by all instances, keyed by namespace; modules registered here give
     * canUpdateDSR(UserContext) extra ways to return true.
     */
    private final static ThingsByNamespace<ModuleCode> modulesAllowingUpdate = new ThingsByNamespace<ModuleCode>();

    public static void registerUpdateableModule(Namespace namespace, final ModuleCode moduleCode) {
        modulesAllowingUpdate.addTo(namespace, moduleCode);
    }

    /**
     * Removes every module registered under the namespace in one call.
     */
    public static void deregisterAllUpdateableModules(Namespace namespace) {
        modulesAllowingUpdate.removeAllFrom(namespace);
    }

    /**
     * True when the DSRU feature can be updated in this context, or when any registered module
     * passes ManagerGlobals.canUpdate; false when the registry is empty and the feature check
     * fails.
     */
    public static boolean canUpdateDSR(UserContext context) {
        if (ManagerGlobals.canUpdateDsruFeature(context)) {
            return true;
        }
        for (ModuleCode moduleCode : modulesAllowingUpdate.getAll()) {
            if (ManagerGlobals.canUpdate(moduleCode, context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a relay status other than NA, the MANAGE_UPDATE_COMPONENTS right, and the static
     * update check, in that order.
     */
    public boolean canUpdateDSR() {
        if (relayStatus == STATUS_NA) {
            return false;
        }
        if (!can(Rights.Right.MANAGE_UPDATE_COMPONENTS)) {
            return false;
        }
        if (!canUpdateDSR(context)) {
            return false;
        }
        return true;
    }

    /**
     * False unless the global feature and the per-tenant detection setting are both on, no
     * download has run on this instance yet, and the tenant does not use primary tenant settings.
     */
    public boolean canUpdateSOList() {
        if (!ManagerGlobals.isEnableConnectedThreatDefense()) {
            return false;
        }
        if (!Settings.loadSystemSettingAsBoolean(SystemSettingEditable.enableSuspiciousObjectListDetection, context)) {
            return false;
        }
        if (soListDownloadedFlag) {
            return false;
        }
        if (DDAnAPIService.getInstance().usePrimaryTenantSettings(context)) {
            return false;
        }
        return true;
    }

    /**
     * Like canUpdateSOList, but it also needs a real last-update date (not null and not time 0),
     * so a list that was never downloaded cannot be cleared.
     */
    public boolean canClearSOList() {
        if (!ManagerGlobals.isEnableConnectedThreatDefense()) {
            return false;
        }
        if (!Settings.loadSystemSettingAsBoolean(SystemSettingEditable.enableSuspiciousObjectListDetection, context)) {
            return false;
        }
        if (clearSOListFlag) {
            return false;
        }
        if (soListLastUpdatedDate == null || soListLastUpdatedDate.getTime() == 0) {
            return false;
        }
        if (DDAnAPIService.getInstance().usePrimaryTenantSettings(context)) {
            return false;
        }
        return true;
    }

    /**
     * Needs a downloaded rule, auto-apply switched off, the components right, a latest download
     * that is not yet applied, and the feature check.
     */
    public boolean canApplyLatestDsru() {
        if (rulesLatestDownloaded == null) {
            return false;
        }
        if (dsruAutoApplyNewDSRUs) {
            return false;
        }
        if (!can(Rights.Right.MANAGE_UPDATE_COMPONENTS)) {
            return false;
        }
        if (rulesIsLatestApplied()) {
            return false;
        }
        if (!FeatureGlobals.componentUpdateCanApplyLatestRule(context)) {
            return false;
        }
        return true;
    }

    /**
     * The result depends on whether the user chose to hide unlicensed modules.
     */
    public boolean isShowApplyLatestRuleButton() {
        return FeatureGlobals.componentUpdateIsShowApplyLatestRuleButton(isUserChooseToHideUnlicensedModules(), context);
    }

    public boolean isShowConnectedThreatDefense() {
        return ManagerGlobals.isEnableConnectedThreatDefense();
    }

    public boolean isEnableSuspiciousObjectListDetection() {
        return Settings.loadSystemSettingAsBoolean(SystemSettingEditable.enableSuspiciousObjectListDetection, context);
    }

    /**
     * The three send guards share one shape: edit right on hosts, at least one out-of-date host,
     * and no earlier send on this instance.
     */
    public boolean rulesCanSendToComputers() {
        if (!myHostsEditRight) {
            return false;
        }
        if (rulesHostOutOfDateCount < 1) {
            return false;
        }
        if (rulesSentFlag) {
            return false;
        }
        return true;
    }

    public boolean patternsCanSendToComputers() {
        if (!myHostsEditRight) {
            return false;
        }
        if (patternsHostOutOfDateCount < 1) {
            return false;
        }
        if (patternsSentFlag) {
            return false;
        }
        return true;
    }

    public boolean soListCanSendToComputers() {
        if (!myHostsEditRight) {
            return false;
        }
        if (soListHostOutOfDateCount < 1) {
            return false;
        }
        if (soListSentFlag) {
            return false;
        }
        return true;
    }

    /**
     * All tenant queries share one connection that is closed in finally; any failure is logged and
     * rethrown as ModelException, leaving later fields at their earlier values.
     */
    public void loadData() throws ModelException {
        TNConnection connection = null;
        try {
            // Built before the connection opens; every scoped count below depends on it.
            myHostsWhere = Security.getWhereForMyHosts("hosts", "HostID", context);

            connection = context.beginConnection();
            // Must come before getRelayStatus and the two date lookups, which branch on the mode.
            relayUsageType = getRelayUsageType(connection, context);
            myHostsEditRight = isMyHostsEditRight(connection);
            hostCount = getHostCount(connection);
            relayCount = getRelayCount(connection);
            relayStatus = getRelayStatus(relayUsageType, connection);

            relayLastUpdateRequestDate = getRelayLastUpdateRequestDate(relayUsageType, connection);
            patternsLastDownloadedDate = patternsLastDownloadedDate(relayUsageType, connection);

            // The SO dates come through the context, not through this connection, and must be set
            // before soListHostOutOfDateCount reads them.
            soListLastQueryDate = getSoListLastQueryDate();
            soListLastUpdatedDate = getSoListLastUpdateDate();

            // rulesLatestApplied must be set before rulesHostOutOfDateCount, which compares
            // against its Applied time.
            rulesLatestDownloaded = rulesLatestDownloaded(connection);
            rulesLatestApplied = rulesLatestApplied(connection);
            // Task times are looked up only for users with TASK_VIEW; otherwise they stay null and
            // the strings show NA.
            if (can(Rights.Right.TASK_VIEW)) {
                nextScheduledTaskTime = getNextScheduledTaskTime(connection);
                nextSOUpdateScheduledTaskTime = getNextSOUpdateScheduledTaskTime(connection);
            }
            patternsHostOutOfDateCount = patternsHostOutOfDateCount(connection);
            rulesHostOutOfDateCount = rulesHostOutOfDateCount(connection);
            soListHostOutOfDateCount = soListHostOutOfDateCount(connection);

            patternsRelaysOutOfSyncCount = patternsRelaysOutOfSyncCount(connection);
            // Read through the same open connection rather than the context.
            dsruAutoApplyNewDSRUs = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.dsruAutoApplyNewDSRUs, connection);
        } catch (Exception ex) {
            log.error("Unable to load information:", ex);
            throw new ModelException("Unable to load information", ex);
        } finally {
            context.close(connection);
        }
    }

    /**
     * Always the default mode for the T0 context itself. For another tenant, mixed or shared-only
     * mode applies only when T0 exports its relay list and this tenant imports it; it is then
     * shared-only if no valid RelayInfo has a CurrentRelayListID, and mixed otherwise.
     */
    private int getRelayUsageType(TNSession session, ILimitedContext _context) throws SQLException {
        int retRelayUsageType = USE_ONLY_NON_SHARED_RELAY_DEFAULT;
        if (!_context.isT0()) {
            boolean exportList = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList);
            boolean importList = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.importT0RelayList, _context);
            if (exportList && importList) {
                retRelayUsageType = (RelayInfoPeer.doCountValid(new Criteria(new Where("CurrentRelayListID", Where.IS_NOT_NULL)), session) == 0)
                        ? USE_ONLY_SHARED_RELAY : USE_MIXED_RELAY;
            }
        }
        return retRelayUsageType;
    }

    /**
     * Loads at most one host from the user's scope and checks HOST_UPDATE on it alone; an empty
     * scope gives false.
     */
    private boolean isMyHostsEditRight(TNSession session) throws Exception {
        Criteria criteria = new Criteria(myHostsWhere);
        criteria.addPropertyToPopulate("HostID");
        criteria.setMaxRows(1);
        List<Host> hostList = HostPeer.doSelect(criteria, false, false, session);
        if (!hostList.isEmpty()) {
            return Security.canWithHost(session.getContext(), Rights.QualifiedRight.HOST_UPDATE, hostList.get(0).getHostID());
        } else {
            return false;
        }
    }

    /**
     * Walks component-update tasks in ascending NextRunTime and returns the first whose host
     * selection, narrowed to AgentType 4, counts at least one host; null when no task qualifies.
     */
    protected Date getNextScheduledTaskTime(TNSession session) throws Exception {
        Criteria criteria = new Criteria();
        criteria.where("Type", CoreScheduledTaskType.Type.COMPONENT_UPDATE.getValue());
        criteria.orderBy(ScheduledTask.getSchemaTableStatic().get("NextRunTime"), true);
        List<ScheduledTask> scheduledTaskList = ScheduledTaskPeer.doSelect(criteria, session);
        for (ScheduledTask task : scheduledTaskList) {
            // The task's own host filter is rebuilt for each task, so the count reflects that
            // task's current targets.
            criteria = new Criteria(ComponentUpdateTaskType.getHostWhereClause(task, session));
            criteria.where(Where.AND, new Where("AgentType", Where.EQUAL, Types.INTEGER, Integer.valueOf(4)));
            if (HostPeer.doCountNoHidden(criteria, session) > 0) {
                return task.getNextRunTime();
            }
        }
        return null;
    }

    /**
     * SO-update tasks sorted by NextRunTime; the loop skips tasks with no next run time and
     * returns the earliest real one, or null.
     */
    protected Date getNextSOUpdateScheduledTaskTime(TNSession session) throws Exception {
        Criteria criteria = new Criteria();
        criteria.where("Type", CoreScheduledTaskType.Type.SUSPICIOUS_OBJECTS_UPDATE.getValue());
        criteria.orderBy(ScheduledTask.getSchemaTableStatic().get("NextRunTime"), true);
        List<ScheduledTask> scheduledTaskList = ScheduledTaskPeer.doSelect(criteria, session);
        for (ScheduledTask task : scheduledTaskList) {
            if (task.getNextRunTime() != null) {
                return task.getNextRunTime();
            }
        }
        return null;
    }

    /**
     * IDs of activated hosts with AgentType 4; the list may be empty.
     */
    private List<Integer> getRelayIDList(TNSession session) throws Exception {
        Criteria criteria = new Criteria(Host.generateAnyAgentActivatedWhere());
        criteria.where(Where.AND, new Where("AgentType", Where.EQUAL, Types.INTEGER, Integer.valueOf(4)));
        criteria.addPropertyToPopulate("HostID");
        List<Host> hostList = HostPeer.doSelect(criteria, false, false, session);
        List<Integer> idList = new ArrayList<Integer>();
        for (Host host : hostList) {
            idList.add(host.getHostID());
        }
        return idList;
    }

    /**
     * Counts activated hosts with doCountNoHidden; a result of 0 makes every "computers out of
     * date" text show ".na".
     */
    private int getHostCount(TNSession session) throws Exception {
        Criteria criteria = new Criteria(Host.generateAnyAgentActivatedWhere());
        return HostPeer.doCountNoHidden(criteria, session);
    }

    private int getRelayCount(TNSession session) throws Exception {
        Criteria criteria = new Criteria(Host.generateAnyAgentActivatedWhere());
        criteria.where(Where.AND, new Where("AgentType", Where.EQUAL, Types.INTEGER, Integer.valueOf(4)));
        return HostPeer.doCountNoHidden(criteria, session);
    }

    /**
     * Counts eligible relays and "events". A relay with a non-null RelayListID is eligible only if
     * that ID is in relayListIDList, so a null list skips every such relay. The method returns
     * SUCCESS at the first relay whose latest success is after its latest failure; otherwise the
     * result is NA with no eligible relay, SUCCESS with no events, and FAILURE otherwise.
     */
    private int getRelayUsageStatus(List<Host> relays, List<Integer> relayListIDList, TNSession session) throws Exception {
        int _relayCount = 0;
        int _eventCount = 0;
        if (relays != null) {
            for (Host relay : relays) {
                if (relay.getRelayListID() != null) {
                    if (relayListIDList == null) {
                        continue;
                    }
                    if (!relayListIDList.contains(relay.getRelayListID())) {
                        continue;
                    }
                }
                _relayCount++;
                int stateCode = relay.getAgentStateCode();
                // Only state code 0 inspects update dates; any other state code counts as an event
                // straight away.
                if (stateCode == 0) {
                    Date cuSuccessDate = null;
                    Date cuFailureDate = null;
                    Date amSuccessDate = null;
                    Date amFailureDate = null;
                    RelayInfo relyInfo = getRelayInfo(relay.getHostID(), session);
                    if (relyInfo != null) {
                        cuSuccessDate = relyInfo.getLatestCuSuccessDate();
                        cuFailureDate = relyInfo.getLatestCuFailureDate();
                        amSuccessDate = relyInfo.getLatestAmCuSuccessDate();
                        amFailureDate = relyInfo.getLatestAmCuFailureDate();
                    }
                    log.debug("cuSuccessDate=" + cuSuccessDate
                            + ", cuFailureDate=" + cuFailureDate
                            + ", amSuccessDate=" + amSuccessDate
                            + ", amFailureDate=" + amFailureDate);

                    // Takes the later of the two success dates and the later of the two failure
                    // dates. For example, a CU success on day 5 and an AM success on day 7 give
                    // day 7; against a failure on day 6 the relay returns SUCCESS.
                    Date successDate = cuSuccessDate;
                    if (amSuccessDate != null && (successDate == null || amSuccessDate.after(successDate))) {
                        successDate = amSuccessDate;
                    }
                    Date failureDate = cuFailureDate;
                    if (amFailureDate != null && (failureDate == null || amFailureDate.after(failureDate))) {
                        failureDate = amFailureDate;
                    }
                    // A relay with no success or failure date on record adds no event, so relays
                    // that all lack history give SUCCESS, not FAILURE.
                    if (successDate == null && failureDate == null) {
                        continue;
                    }
                    _eventCount++;
                    // A failure after the success, or at the same instant, does not return; it
                    // leaves the event counted, which can lead to FAILURE.
                    if (successDate != null) {
                        if (failureDate == null) {
                            return STATUS_SUCCESS;
                        } else if (failureDate.before(successDate)) {
                            return STATUS_SUCCESS;
                        }
                    }
                } else {
                    _eventCount++;
                }
            }
        }
        if (_relayCount == 0) {
            return STATUS_NA;
        } else if (_eventCount == 0) {
            return STATUS_SUCCESS;
        } else {
            return STATUS_FAILURE;
        }
    }

    /**
     * Shared relays are read from the T0 system context on a separate connection that is closed in
     * finally; non-shared relays come from this tenant's session.
     */
    protected int getRelayStatus(int _relayUsageType, TNSession session) throws Exception {
        int t0SharedRelayUsageStatus = STATUS_NA;
        int nonSharedRelayUsageStatus = STATUS_NA;
        List<Integer> relayListIDList = new ArrayList<Integer>();

        List<Host> t0SharedRelays = new ArrayList<Host>();
        List<Host> nonSharedRelays = new ArrayList<Host>();
        if (_relayUsageType == USE_ONLY_SHARED_RELAY || _relayUsageType == USE_MIXED_RELAY) {
            Context t0SystemContext = Tenants.getT0SystemContext();
            TNConnection t0Connection = null;
            try {
                t0Connection = t0SystemContext.beginConnection();
                // T0 relays with no RelayListID and AgentType 4; passing null as the ID list is
                // harmless, because every selected relay already has a null RelayListID.
                Criteria t0MemberCrit = new Criteria(new Where("RelayListID", Where.Operator.IS_NULL));
                t0MemberCrit.where(Where.Connector.AND, new Where("AgentType", Integer.valueOf(4)));
                t0SharedRelays = HostPeer.doSelectNoHidden(t0MemberCrit, t0Connection);

                t0SharedRelayUsageStatus = getRelayUsageStatus(t0SharedRelays, null, t0Connection);
            } finally {
                t0SystemContext.close(t0Connection);
            }
        }
        if (_relayUsageType == USE_ONLY_NON_SHARED_RELAY_DEFAULT || _relayUsageType == USE_MIXED_RELAY) {
            // Only top-level relay lists (no parent) count, so tenant relays assigned to a child
            // list are skipped by getRelayUsageStatus.
            Criteria criteria = new Criteria().where("ParentRelayListID", Where.IS_NULL);
            List<RelayList> relayListList = RelayListPeer.doSelect(criteria, session);
            for (RelayList _relayList : relayListList) {
                relayListIDList.add(_relayList.getRelayListID());
            }

            criteria = new Criteria(Host.generateAnyAgentActivatedWhere());
            criteria.where(Where.AND, new Where("AgentType", Where.EQUAL, Types.INTEGER, Integer.valueOf(4)));
            nonSharedRelays = HostPeer.doSelectNoHidden(criteria, session);

            nonSharedRelayUsageStatus = getRelayUsageStatus(nonSharedRelays, relayListIDList, session);
        }
        if (_relayUsageType == USE_ONLY_SHARED_RELAY) {
            return t0SharedRelayUsageStatus;
        } else if (_relayUsageType == USE_ONLY_NON_SHARED_RELAY_DEFAULT) {
            return nonSharedRelayUsageStatus;
        } else { // mixed
            // Mixed mode succeeds if either side succeeds; two NA results give STATUS_FAILURE
            // here, not NA.
            if (t0SharedRelayUsageStatus == STATUS_SUCCESS || nonSharedRelayUsageStatus == STATUS_SUCCESS) {
                return STATUS_SUCCESS;
            } else {
                return STATUS_FAILURE;
            }
        }
    }

    /**
     * Returns the first valid RelayInfo row for the host, or null with a warning when none exists;
     * extra rows only produce a warning.
     */
    private RelayInfo getRelayInfo(Integer relayID, TNSession session) throws SQLException {
        Criteria criteria = new Criteria();
        criteria.where("HostID", relayID);
        List<RelayInfo> relayInfos = RelayInfoPeer.doSelectValid(criteria, session);
        if (relayInfos.isEmpty()) {
            log.warn("Can't find RelayInfo for relay(" + relayID + ")");
            return null;
        } else {
            if (relayInfos.size() > 1) {
                log.warn("There are " + relayInfos.size() + " records for relay(" + relayID + "). Usually, it should have only 1");
            }
            log.debug("relayInfo = " + relayInfos.get(0));
            return relayInfos.get(0);
        }
    }

    /**
     * Finds the newest event of either type whose TargetID is an AgentType-4 host, by sorting Time
     * descending and keeping one row; null when there is none.
     */
    protected Date getRelayLastUpdateRequestDate(TNSession session) throws Exception {
        Integer[] eventNumbers = {
                SystemEvent.Type.HOST_COMPONENT_UPDATE_REQUESTED.getNumber(),
                SystemEvent.Type.AGENT_COMPONENT_UPDATE_SUCCESS.getNumber()
                };
        List<Integer> relayList = getRelayIDList(session);
        Criteria criteria = new Criteria();
        criteria.where("TargetID",
                Where.IN, Types.INTEGER, relayList.toArray(new Integer[relayList.size()]));
        criteria.where(Where.AND, new Where("Number", Where.IN, Types.INTEGER, eventNumbers));
        criteria.orderBy(SystemEvent.getSchemaTableStatic().get("Time"), false);
        criteria.setMaxRows(1);

        List<SystemEvent> eventList = SystemEventPeer.doSelect(criteria, session);
        if (!eventList.isEmpty()) {
            return eventList.get(0).getDate();
        } else {
            return null;
        }
    }

    /**
     * In shared-only mode the date is read from T0's own relays; mixed and default modes read this
     * tenant's relays.
     */
    protected Date getRelayLastUpdateRequestDate(int _relayUsageType, TNSession session) throws Exception {
        Date retDate = null;
        if (_relayUsageType == USE_ONLY_SHARED_RELAY) {
            Context t0SystemContext = Tenants.getT0SystemContext();
            TNConnection t0Connection = null;
            try {
                t0Connection = t0SystemContext.beginConnection();
                retDate = getRelayLastUpdateRequestDate(t0Connection);
            } finally {
                t0SystemContext.close(t0Connection);
            }
        } else {
            retDate = getRelayLastUpdateRequestDate(session);
        }
        return retDate;
    }

    /**
     * Newest non-null LastUpdated across all components, or null when no component was ever
     * updated.
     */
    private Date patternsLastDownloadedDate(TNSession session) throws Exception {
        Criteria criteria = new Criteria().where("LastUpdated", Where.IS_NOT_NULL);
        criteria.orderBy(Component.getSchemaTableStatic().get("LastUpdated"), false);
        criteria.setMaxRows(1);
        List<Component> componentList = ComponentPeer.doSelect(criteria, session);

        if (!componentList.isEmpty()) {
            return componentList.get(0).getLastUpdated();
        } else {
            return null;
        }
    }

    /**
     * Same T0-or-tenant split as getRelayLastUpdateRequestDate.
     */
    private Date patternsLastDownloadedDate(int _relayUsageType, TNSession session) throws Exception {
        Date retDate = null;
        if (_relayUsageType == USE_ONLY_SHARED_RELAY) {
            Context t0SystemContext = Tenants.getT0SystemContext();
            TNConnection t0Connection = null;
            try {
                t0Connection = t0SystemContext.beginConnection();
                retDate = patternsLastDownloadedDate(t0Connection);
            } finally {
                t0SystemContext.close(t0Connection);
            }
        } else {
            retDate = patternsLastDownloadedDate(session);
        }
        return retDate;
    }

    /**
     * Counts activated AgentType-4 hosts whose ComponentVersionStatus is 1; populating HostID does
     * not change a count.
     */
    private int patternsRelaysOutOfSyncCount(TNSession session) throws Exception {
        Criteria criteria = new Criteria(Host.generateAnyAgentActivatedWhere());
        criteria.where(Where.AND, new Where("AgentType", Where.EQUAL, Types.INTEGER, Integer.valueOf(4)));
        criteria.where(Where.AND, new Where("ComponentVersionStatus", Integer.valueOf(1)));
        criteria.addPropertyToPopulate("HostID");
        return HostPeer.doCountNoHidden(criteria, session);
    }

    /**
     * Counts hosts activated as an agent or as either kind of appliance, with
     * ComponentVersionStatus 1 and inside the user's scope, using doCountWithHidden, unlike
     * getHostCount's doCountNoHidden.
     */
    private int patternsHostOutOfDateCount(TNSession session) throws Exception {
        Criteria criteria = new Criteria(new Where(
                new Where(Host.generateAgentActivatedWhere(), Where.OR, Host.generateApplianceActivatedWhere()),
                Where.OR, Host.generateActivatedApplianceWhere()));
        criteria.where(Where.AND, new Where("ComponentVersionStatus", Integer.valueOf(1)));
        criteria.where(Where.AND, myHostsWhere);
        return HostPeer.doCountWithHidden(criteria, session);
    }

    /**
     * Picks scoped, agent-activated hosts with ComponentVersionStatus 1, leaving out AgentType 4,
     * and hands their IDs to HostComponentUpdateCommand.
     */
    private void patternsSendToComputers() throws ModelException {
        TNConnection connection = null;

        try {
            connection = context.beginConnection();

            Criteria criteria = new Criteria(Host.generateAnyAgentActivatedWhere());
            criteria.where(Where.AND, new Where("ComponentVersionStatus", Integer.valueOf(1)));
            criteria.where(Where.AND, new Where("AgentType", Where.NOT_EQUAL, Types.INTEGER, Integer.valueOf(4)));
            criteria.where(Where.AND, myHostsWhere);
            criteria.addPropertyToPopulate("HostID");
            List<Host> hostList = HostPeer.doSelect(criteria, false, false, connection);

            List<Integer> idList = new ArrayList<Integer>(hostList.size());
            for (Host host : hostList) {
                idList.add(host.getHostID());
            }

            // Closed and nulled before the command runs, so it is not held during execute and the
            // finally block is passed null.
            context.close(connection);
            connection = null;

            HostComponentUpdateCommand cmd = new HostComponentUpdateCommand(idList, context);
            cmd.execute();
        } catch (Exception ex) {
            log.error("Unable to send patterns to computers:", ex);
            throw new ModelException("Unable to send patterns computers", ex);
        } finally {
            context.close(connection);
        }
    }

    /**
     * Sorts by Version descending and keeps one row, loading it without its update file.
     */
    private VulnerabilityShieldUpdate rulesLatestDownloaded(TNSession session) throws Exception {
        Criteria criteria = new Criteria();
        criteria.orderBy(VulnerabilityShieldUpdate.getSchemaTableStatic().get("Version"), false);
        criteria.setMaxRows(1);
        List<VulnerabilityShieldUpdate> vulnerabilityShieldUpdateList = VulnerabilityShieldUpdatePeer.doSelectWithoutUpdateFile(criteria, session);

        if (!vulnerabilityShieldUpdateList.isEmpty()) {
            return vulnerabilityShieldUpdateList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Among updates that have an Applied time, keeps the one applied most recently.
     */
    private VulnerabilityShieldUpdate rulesLatestApplied(TNSession session) throws Exception {
        Criteria criteria = new Criteria();
        criteria.where("Applied", Where.IS_NOT_NULL);
        criteria.orderBy(VulnerabilityShieldUpdate.getSchemaTableStatic().get("Applied"), false);
        criteria.setMaxRows(1);
        List<VulnerabilityShieldUpdate> vulnerabilityShieldUpdateList = VulnerabilityShieldUpdatePeer.doSelectWithoutUpdateFile(criteria, session);

        if (!vulnerabilityShieldUpdateList.isEmpty()) {
            return vulnerabilityShieldUpdateList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns 0 when nothing was applied, so rulesCanSendToComputers stays false until a rule
     * update is applied.
     */
    private int rulesHostOutOfDateCount(TNSession session) throws Exception {
        if (rulesLatestApplied == null) {
            return 0;
        }

        // Counts scoped hosts whose last successful update is before the latest Applied time;
        // activation is not part of this filter.
        Criteria criteria = new Criteria(new Where("LastSuccessfulUpdate", Where.LESS_THAN, Types.TIMESTAMP, rulesLatestApplied.getApplied()));
        criteria.where(Where.AND, myHostsWhere);
        return HostPeer.doCountWithHidden(criteria, session);
    }

    /**
     * Forces an update on matching hosts, then pokes the HOST scheduler so the forced updates are
     * picked up.
     */
    private void rulesSendToComputers() throws ModelException {
        TNConnection connection = null;

        try {
            connection = context.beginConnection();

            Where where = Host.generateAnyAgentActivatedWhere();
            where = new Where(where, Where.AND, myHostsWhere);
            // Without an applied rule, the stale-host filter is dropped; through processRequest
            // this never happens, because the guard needs a non-zero count, which is 0 in that
            // case.
            if (rulesLatestApplied != null) {
                where = new Where(where, Where.AND, new Where("LastSuccessfulUpdate", Where.LESS_THAN, Types.TIMESTAMP, rulesLatestApplied.getApplied()));
            }
            HostPeer.forceUpdate(where, connection);

            pokeScheduler(JobScheduler.Type.HOST);
        } catch (Exception ex) {
            log.error("Unable to send policy to computers:", ex);
            throw new ModelException("Unable to send policy to computers", ex);
        } finally {
            context.close(connection);
        }
    }

    /**
     * Null date gives 0. A time of 0 means the list was cleared, so the last clear date becomes
     * the threshold instead. Example: if the clear happened after a host's last successful update,
     * that host is counted.
     */
    private int soListHostOutOfDateCount(TNSession session) throws Exception {
        if (soListLastUpdatedDate == null) {
            return 0;
        }

        Date lastUpdateDate;
        if (soListLastUpdatedDate.getTime() == 0) {
            lastUpdateDate = getSoListLastClearDate();
        } else {
            lastUpdateDate = soListLastUpdatedDate;
        }
        Criteria criteria = new Criteria(new Where("LastSuccessfulUpdate", Where.LESS_THAN, Types.TIMESTAMP, lastUpdateDate));
        criteria.where(Where.AND, myHostsWhere);
        return HostPeer.doCountWithHidden(criteria, session);
    }

    /**
     * Errors are not thrown; they are logged and shown as an ERROR message, and processRequest
     * still sets soListDownloadedFlag.
     */
    private void soListDownloadToDSM() {
        try {
            SuspiciousObjectsUpdateCommand cmd = new SuspiciousObjectsUpdateCommand(context);
            cmd.execute();
        } catch (Exception e) {
            log.error("Unable to update SO list from TMCM:", e);
            setMessage(ScreenBean.Severity.ERROR, rm.getString("securityUpdates.soList.updateFailed"));
        }
    }

    /**
     * Clears the list inside a transaction while holding the PROCESS_SUSPICIOUS_OJBECTS lock;
     * failures become a WARNING message instead of an exception.
     */
    private void clearSOList() {
        try {
            Locks.withLock(Locks.LockInstance.PROCESS_SUSPICIOUS_OJBECTS, null, context, "update suspicious objects", () -> {
                TNTransaction transaction = null;
                try {
                    // Opens the transaction on a secondary connection name suggested by Context.
                    transaction = context.beginTransaction(Context.suggestSecondaryConnectionName());
                    SuspiciousObjectUtilities.getInstance().clearSOList(transaction);
                    context.commit(transaction);
                } finally {
                    // Runs on every path; if clearSOList or commit throws, this rolls the
                    // transaction back before the exception leaves the lock.
                    context.rollback(transaction);
                }
            });
        } catch (Exception e) {
            log.error("Unable to clear SO list:", e);
            setMessage(ScreenBean.Severity.WARNING, rm.getString("securityUpdates.soList.clearFailed"));
        }
    }

    /**
     * Same force-update flow as rulesSendToComputers, using the SO list date as the threshold.
     */
    private void soListSendToComputers() throws ModelException {
        TNConnection connection = null;

        try {
            connection = context.beginConnection();

            Where where = Host.generateAnyAgentActivatedWhere();
            where = new Where(where, Where.AND, myHostsWhere);
            Date lastUpdateDate;
            // Unlike soListHostOutOfDateCount, a null date here also falls back to the last clear
            // date, since the guard already required a non-zero count.
            if (soListLastUpdatedDate == null || soListLastUpdatedDate.getTime() == 0) {
                lastUpdateDate = getSoListLastClearDate();
            } else {
                lastUpdateDate = soListLastUpdatedDate;
            }
            where = new Where(where, Where.AND, new Where("LastSuccessfulUpdate", Where.LESS_THAN, Types.TIMESTAMP, lastUpdateDate));
            HostPeer.forceUpdate(where, connection);

            pokeScheduler(JobScheduler.Type.HOST);
        } catch (Exception ex) {
            log.error("Unable to send so list to computers:", ex);
            throw new ModelException("Unable to send so list to computers", ex);
        } finally {
            context.close(connection);
        }
    }

    /**
     * Both SO dates are read through the context by SuspiciousObjectUtilities, outside loadData's
     * connection.
     */
    private Date getSoListLastQueryDate() throws SQLException {
        return SuspiciousObjectUtilities.getSoListLastQueryDate(context);
    }

    private Date getSoListLastUpdateDate() throws SQLException {
        return SuspiciousObjectUtilities.getSoListLastUpdateDate(context);
    }

    private Date getSoListLastClearDate() throws SQLException {
        return SuspiciousObjectUtilities.getSoListLastClearDate(context);
    }
}
