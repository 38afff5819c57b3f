/*
 * Drives a multi-page wizard that first pushes relay list updates to relays and then reports
 * component update status. When the Relay_Updating page opens, next() starts a background
 * UpdateRelayThread. That thread runs the relay list update command and polls the pending
 * relay-list-update rows once a second to feed a shared Progress. On failure it caches the
 * exception under EXCEPTION_KEY. On reaching Relay_Update_Result, next() reads that cached
 * exception or counts failed relay lists, then sets success, relayUpdateMsg and the host counts
 * the message getters use. The component selector list is cached under its own key so selections
 * survive page round trips, and canContinue() drops it after an error so loadData() rebuilds it.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.au.ComponentInfo;
import com.dranotix.manager.core.au.ComponentSelector;
import com.dranotix.manager.core.command.RelayListUpdateCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.RelayList;
import com.dranotix.manager.core.db.RelayListPeer;
import com.dranotix.manager.core.db.RelayListUpdatePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.iau.IAuUtilities;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.vs.SecurityUpdateUtilities;
import com.dranotix.manager.webclient.FlowWizardModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Component Update wizard for DSM
 *
 */

public class ComponentUpdateWizardBean extends FlowWizardModelBean
{
    // ================ Constants ================
    public static final int DIALOG_DEFAULT_HEIGHT = 485;
    public static final String SCREEN_SETTING_KEY = "componentUpdateWizard.";

    // ================ Page Constants ================
    public static final String PAGE_INTRODUNCTION = "Introduction";
    public static final String PAGE_RELAY_UPDATING = "Relay_Updating";
    public static final String PAGE_RELAYUPDATE_RESULT = "Relay_Update_Result";
    public static final String PAGE_CHECK_UPDATE = "Check_Update";
    public static final String PAGE_AVAILABLE_UPDATE = "Available_Update";
    public static final String PAGE_UPDATING = "Updating";
    public static final String PAGE_RESULTS = "Results";
    /**
     * Cache key shared between the background relay thread, which stores any failure under it, and
     * next() and canContinue(), which read it back to switch the wizard into its error path.
     */
    public static final String EXCEPTION_KEY = "Exception_Key";

    // ================ Dimentional Constants ================
    private static final WidthKey WIZARD_WIDTH_COMPONENT_UPDATE = new WidthKey(CoreNamespace.CNS, "dimensions.wizard.componentUpdate.width", 710);
    /**
     * Public so ComponentVerBean can size its columns with the same locale-dependent widths as
     * this wizard.
     */
    public static final WidthKey COMPONENT_UPDATE_WIZARD_PATTERN_NAME = new WidthKey(CoreNamespace.CNS, "dimensions.componentUpdateWizard.patternName.width", 250);
    public static final WidthKey COMPONENT_UPDATE_WIZARD_VERSION = new WidthKey(CoreNamespace.CNS, "dimensions.componentUpdateWizard.version.width", 120);
    public static final WidthKey COMPONENT_UPDATE_WIZARD_LAST_UPDATE = new WidthKey(CoreNamespace.CNS, "dimensions.componentUpdateWizard.lastUpdate.width", 150);
    public static final WidthKey COMPONENT_UPDATE_WIZARD_PLATFORM = new WidthKey(CoreNamespace.CNS, "dimensions.componentUpdateWizard.platform.width", 120);

    // ================ Member Variables ================
    private SecurityUpdateUtilities.LatestUpdateInformation updateInfo = null;
    private String hostIDs = null;
    /**
     * Starts true and is cleared only when a cached exception or a failed relay list is found;
     * getSuccess() and getResultMsg() read it.
     */
    private boolean success = true;
    private String relayUpdateMsg = "";
    private String errorMessage = "";

    /**
     * Cache key for the selector list; loadData() reuses a cached List stored under it instead of
     * querying again.
     */
    private final String componentSelectorKey = "selectedComponents";
    protected List<ComponentSelector> componentSelectorList = null;
    /**
     * JavaScript for the Next button; it stays empty unless next() found a new DSRU with update
     * information on the relay result page.
     */
    private String customNextOnclick = "";
    /**
     * These counts are filled by countUpdateStatus(); until the relay result page has been reached
     * they stay 0, so the three message getters return empty strings.
     */
    private int totalRelayCount = 0;

    private int totalAgentCount = 0;
    private int readyRelayCount = 0;

    /**
     * Fixed to true here, so loadData() always takes the getDsmSel() branch and applies
     * disableOrHideComponentUpdateItems(); a subclass may override it to select the other list.
     */
    public boolean isRelayUpdate()
    {
        return true;
    }

    // ================ Basic Overrides ================
    @Override
    public boolean canBegin() throws ModelException
    {
        return true;
    }

    /**
     * Reads the host id list from the request, then takes the selector list from the wizard cache
     * if one is stored; otherwise it builds the list from the database, patches the DSRU row and
     * caches it. Any failure while building is logged and rethrown as a ModelException, and the
     * connection is closed in every case.
     */
    @Override
    public void loadData() throws ModelException
    {
        hostIDs = this.getParameterAsString("ids");

        //ComponentSelector part
        Object loaded = load(componentSelectorKey);

        // Any List stored under the key is taken as the selector list; after an error
        // canContinue() stores null there, which is not a List, so the list is rebuilt.
        if (loaded instanceof List<?>) {
            componentSelectorList = (List<ComponentSelector>)loaded;
        } else {
            componentSelectorList = new ArrayList<>();

            TNConnection con = null;
            try {
                con = context.beginConnection();
                componentSelectorList = ComponentSelector.getList(isRelayUpdate() ? ComponentSelector.getDsmSel() : ComponentSelector.getDsvaSel(), con);
                if (isRelayUpdate()){
                    disableOrHideComponentUpdateItems(componentSelectorList);
                }

                for (ComponentSelector it: componentSelectorList)
                {
                    // type 2 / id 1208221751 identifies the DSRU pattern
                    if (it.getType() == 2 &&  it.getId() == 1208221751)
                    {
                        // Only the DSRU row takes its version from the latest update information
                        // rather than from the selector query.
                        SecurityUpdateUtilities.LatestUpdateInformation update = SecurityUpdateUtilities.getLatestUpdateInformation(con);
                        // With no update information, the version shows NA and the last update is
                        // set to the epoch date.
                        if (update == null)
                        {
                            it.setCurrentVer(PlatformResources.NA.getString(locale));
                            it.setLastUpdate(ComponentInfo.getEpochdate());
                            continue;
                        }

                        it.setCurrentVer(update.getLatestUpdateVersionTrendFormat());
                        // The epoch date is the default; the real applied time replaces it only
                        // when the latest locally available update has been applied.
                        it.setLastUpdate(ComponentInfo.getEpochdate());

                        if (update.isLatestLocallyAvailableUpdateApplied())
                            it.setLastUpdate(SecurityUpdateUtilities.getLastTimeApplied(con));
                    }
                }

                // Cached only after the list is fully patched, so a failure part way leaves no
                // list in the cache and the next load retries.
                cache(componentSelectorKey, componentSelectorList);
            }
            catch (Exception ex)
            {
                log.error("Unable to load information:", ex);
                throw new ModelException("Unable to load information", ex);
            }
            finally{
                context.close(con);
            }
        }
    }

    /**
     * Gates the Next button in three steps. A missing MANAGE_UPDATE_COMPONENTS right blocks it,
     * and so does a cached exception from the relay thread, whose message is shown. On
     * Available_Update at least one selected component needing an update is required; any other
     * page passes.
     */
    @Override
    public boolean canContinue()
    {
        if (!can(Rights.Right.MANAGE_UPDATE_COMPONENTS))
        {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return false;
        }

        Object e = load(EXCEPTION_KEY);
        if (e instanceof Exception)
        {
            success = false;

            Exception ex = (Exception) e;
            // The localized message is preferred; if both are null the page is blocked with no
            // message text.
            if (ex.getLocalizedMessage() != null)
                setMessage(ScreenBean.Severity.ERROR, ex.getLocalizedMessage());
            else if (ex.getMessage() != null)
                setMessage(ScreenBean.Severity.ERROR, ex.getMessage());

            //load updatable component information again.
            componentSelectorList = new ArrayList<>();

            // Clearing the cached list makes the next loadData() query the components again.
            cache(componentSelectorKey, null);

            return false;
        }

        // On Available_Update the wizard goes on only if some selected component needs an update.
        // An empty list blocks it.
        if (isPage(PAGE_AVAILABLE_UPDATE))
        {
            boolean isAllUpToDate = true;
            // For example, with one row selected but current and another needing an update but
            // unselected, no row matches, so isAllUpToDate stays true and Next is blocked.
            for (ComponentSelector sel: componentSelectorList )
            {
                if (sel.isSelected() && sel.isNeedUpdate())
                {
                    isAllUpToDate = false;
                    break;
                }
            }
            return !isAllUpToDate;
        }

        return true;
    }

    // ================ Custom Overrides ================
    @Override
    public FlowWizardModelBean.Flow getFlow()
    {
        // The order of the names fixes the page indexes that back() adjusts, with "Close" as the
        // last entry after Results.
        return new FlowWizardModelBean.Flow(
                new String[] {PAGE_INTRODUNCTION, PAGE_RELAY_UPDATING, PAGE_RELAYUPDATE_RESULT, PAGE_CHECK_UPDATE, PAGE_AVAILABLE_UPDATE, PAGE_UPDATING, PAGE_RESULTS, "Close"},
                new int[] {0},
                new int[] {1, 3, 5},
                new int[] {2}
        );
    }

    /**
     * Controls which page is resumed back from another page. Going back to the check update page or the
     * updating page skips one page further back.
     *
     * @param fromPage name of the page we are navigating away from.
     * @param toPage name of the page we are navigating to.
     * @param currentIndex the current page index.
     *
     * @return the index of the page we need to go to from the current page.
     * @throws ValidationException
     */
    @Override
    public int back(String fromPage, String toPage, int currentIndex) throws ValidationException
    {
        // For example, currentIndex 6 with toPage Updating returns 4, while any other target
        // returns 5.
        if (toPage.equals(PAGE_CHECK_UPDATE) || toPage.equals(PAGE_UPDATING))
            return currentIndex - 2;

        return currentIndex - 1;
    }

    /**
     * Controls whether or not the 'back' button is shown when the page has an associated progress screen.
     * @return TRUE - if the back button should be enabled, FALSE otherwise.
     */
    @Override
    public boolean canGoBackAfterProgress()
    {
        // Always false, so pages with a progress screen offer no Back button.
        return false;
    }

    /**
     * The three checks are separate ifs rather than else-ifs. Entering Relay_Updating starts the
     * worker, entering Relay_Update_Result collects its outcome, and leaving Relay_Update_Result
     * resets the new-DSRU marker and closes the dialog.
     */
    @Override
    public void next(String fromPage, String toPage) throws ModelException
    {
        if (toPage.equals(PAGE_RELAY_UPDATING))
        {
            // The Progress is looked up by this wizard's GUID, so the page's progress monitor and
            // the worker share one object.
            Progress progress = ProgressPool.getInstance(getGuid());
            UpdateRelayThread thread = new UpdateRelayThread(progress, this, context);
            // Marked as a daemon so a still-polling worker does not keep the JVM alive at
            // shutdown.
            thread.setDaemon(true);
            thread.start();
            // Asks the page to start the client-side monitor that follows that progress.
            onloadCustom("startUpdateRelayProgressMonitor();");
        }

        if (toPage.equals(PAGE_RELAYUPDATE_RESULT))
        {
            // The worker stores any failure here; when one is present the counting below is
            // skipped and the page shows the exception text.
            Object e = load(EXCEPTION_KEY);
            if (e instanceof Exception)
            {
                success = false;

                log.error("Fail to update relay", (Exception) e);

                // ValidationException text is resolved in the user's locale; other exceptions use
                // their plain message.
                if (e instanceof ValidationException)
                    relayUpdateMsg = ((ValidationException)e).getMessage(locale);
                else
                    relayUpdateMsg = ((Exception)e).getMessage();

                return;
            }

            TNConnection connection = null;
            try
            {
                connection = context.beginConnection();
                int nFailed = 0;
                // The default relay list counts as failed only in state 2; any state other than 3
                // or 2 is just logged and not counted.
                int defaultRelayListUpdateState = Settings.loadSystemSetting(SystemSettingHidden.defaultRelayListUpdateState, connection).getValueAsInt();
                // 3: updated, 2: error
                if (defaultRelayListUpdateState != 3)
                {
                    if (defaultRelayListUpdateState == 2)
                    {
                        log.debug("Defaul Relay List update failed");
                        ++nFailed;
                    }
                    else
                    {
                        log.debug("Defaul Relay List in " + defaultRelayListUpdateState + " update state");
                    }
                }

                // Each relay list follows the same rule: state 3 is skipped, state 2 is counted
                // and anything else is logged. For example, lists in states 3, 2 and 1 with the
                // default list in state 3 give nFailed 1 and the failure message.
                List<RelayList> rls = RelayListPeer.doSelect(new Criteria(), connection);
                for (RelayList rl : rls)
                {
                    if (rl.getComponentUpdateState() == 3)
                        continue;

                    if (rl.getComponentUpdateState() == 2)
                    {
                        log.debug("Relay " + rl.getRelayListName() + " update failed");
                        ++ nFailed;
                        continue;
                    }

                    log.debug("Relay " + rl.getRelayListName() + " in " + rl.getComponentUpdateState());

                }

                success = nFailed == 0;

                relayUpdateMsg = success ? rm.getString("updateWizard.relay.success") : rm.format("updateWizard.relay.failed", new Object[] {Integer.valueOf(nFailed)});
                // Runs only on the path without a cached exception, so the relay and agent
                // messages stay empty after a failure.
                countUpdateStatus(connection);
                if (IAuUtilities.isNewDSRUavailable(context))
                {
                    updateInfo = SecurityUpdateUtilities.getLatestUpdateInformation(connection);
                    if (updateInfo != null) {
                        // The generated script applies the DSRU with this update id when the
                        // page's applyRelayDSRU checkbox is checked.
                        customNextOnclick = "var o = document.getElementById('applyRelayDSRU');if (o.checked) {applyDSRU(event, " + updateInfo.getLatestUpdateID() + ");}";
                    }
                }
            }
            catch (SQLException ex)
            {
                // Only SQL errors are wrapped here; other exceptions propagate unchanged.
                throw new ModelException(ex);
            }
            finally
            {
                context.close(connection);
            }
        }

        if (fromPage.equals(PAGE_RELAYUPDATE_RESULT))
        {
            // Leaving the result page clears the new-DSRU marker before the dialog closes.
            IAuUtilities.resetNewDSRU(context);
            close();
        }
    }

    /**
     * Each where() call ANDs another condition onto the same criteria, so the three counts narrow
     * step by step: activated non-virtual hosts, then those of agent type 4, then those also in
     * state 0. For example, 10 hosts with 3 relays, 2 of them ready, give totalRelayCount 3,
     * readyRelayCount 2 and totalAgentCount 10 - 3 = 7.
     */
    public void countUpdateStatus(TNConnection connection) throws SQLException
    {
        Criteria crit = new Criteria();
        crit.setWhere(Host.generateNotVirtualAgentActivatedWhere());
        totalAgentCount = HostPeer.doCountNoHidden(crit, connection);

        // agent type 4: relay
        crit.where(Where.AND, new Where("AgentType", new Integer(4)));
        totalRelayCount = HostPeer.doCountNoHidden(crit, connection);
        // Subtracting leaves only the activated hosts that are not relays.
        totalAgentCount -= totalRelayCount;

        // component update state 0: ready to update
        crit.where (Where.AND, new Where("ComponentUpdateState", new Integer(0)));
        readyRelayCount = HostPeer.doCountNoHidden(crit, connection);
    }

    @Override
    public String getStartingPage()
    {
        return PAGE_INTRODUNCTION;
    }

    @Override
    public void close()
    {
        onloadClose();
        onloadPostOpener();
    }

    // ================ Getters ================
    public String getHostIDs()
    {
        return hostIDs;
    }

    public boolean getSuccess()
    {
        return success;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public List<ComponentSelector> getPatternSelectorList()
    {
        return componentSelectorList;
    }

    /**
     * Builds a new list on each call from the rows that are both selected and need an update;
     * isAllUpToDate() relies on this list being empty.
     */
    public List<ComponentSelector> getNeedUpdatePatternList()
    {
        List<ComponentSelector> list = new ArrayList<>();

        for (ComponentSelector pattern: componentSelectorList){
            if (pattern.isSelected() && pattern.isNeedUpdate())
                list.add(pattern);
        }

        return list;
    }

    /**
     * True only when the DSRU row, matched by the same type and id as in loadData(), is selected
     * and needs an update.
     */
    public boolean includeDSRU()
    {
        for (ComponentSelector comp : componentSelectorList) {
            if (comp.getType() == 2
                    && comp.getId() == 1208221751
                    && comp.isSelected()
                    && comp.isNeedUpdate())
            {
                return true;
            }
        }
        return false;
    }

    // ================ Utilities ================
    class UpdateRelayThread extends DSMLogThread
    {
        /**
         * Background worker for the Relay_Updating page. It reports only through the shared
         * Progress and the wizard cache, and it marks the progress complete on every exit path.
         */
        Progress progress = null;
        ComponentUpdateWizardBean bean;
        public UpdateRelayThread(Progress progress, ComponentUpdateWizardBean bean, ILimitedContext context)
        {
            super(context);
            this.progress = progress;
            // Reset at construction so the monitor starts from zero even before run() begins.
            progress.setPercent(0.0f);
            this.bean = bean;
        }

        public void run()
        {
            TNConnection connection = null;
            try
            {
                // Both settings are read before the command runs; they decide below whether an
                // empty pending list counts as an error.
                boolean importList = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.importT0RelayList, ComponentUpdateWizardBean.this.context);
                boolean exportT0List = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList);
                RelayListUpdateCommand cmd = new RelayListUpdateCommand(null, false, ComponentUpdateWizardBean.this.context);
                cmd.execute();

                connection = ComponentUpdateWizardBean.this.context.beginConnection();
                // Counts the pending relay-list-update rows; the loop below treats the work as
                // finished when this reaches zero.
                int nRelayListUpdate = RelayListUpdatePeer.doCount(new Criteria(), connection);
                // With nothing pending, the run fails with noRelayToUpdate on a T0 context, and
                // elsewhere unless both the T0 export setting and the local import setting are on.
                // When it does not fail, the loop is skipped and the run ends normally.
                if (nRelayListUpdate == 0)
                    if (ComponentUpdateWizardBean.this.context.isT0() || (!ComponentUpdateWizardBean.this.context.isT0() && (!exportT0List || !importList)))
                    {
                        bean.cache(EXCEPTION_KEY, new ValidationException(new Resource(CoreNamespace.CNS, "error.iau.noRelayToUpdate")));
                        return;
                    }

                int intervalComponentUpdateChecking = 60;
                int remainnRelayListUpdate = nRelayListUpdate;
                while (remainnRelayListUpdate > 0)
                {
                    // The percentage uses the count read on the previous pass, before this pass
                    // refreshes it. For example, 4 pending at start and 1 left gives (4 - 1) / 4 =
                    // 0.75.
                    float finished_percent = (float)(nRelayListUpdate - remainnRelayListUpdate)/(float)nRelayListUpdate;
                    remainnRelayListUpdate = RelayListUpdatePeer.doCount(new Criteria(), connection);
                    progress.setPercent(finished_percent);

                    progress.setMessage(rm.format("componentUpdateWizard.updatingRelayProgress", new Object[] {nRelayListUpdate - remainnRelayListUpdate, nRelayListUpdate}));
                    Thread.sleep(1000);

                    // Counts one-second passes; every 60th pass pokes the host component update
                    // scheduler and restarts the count.
                    if (--intervalComponentUpdateChecking == 0)
                    {
                        Scheduler.poke(JobScheduler.Type.HOSTCOMPONENTUPDATE, null, ComponentUpdateWizardBean.this.context.getTenantInfo());
                        intervalComponentUpdateChecking = 60;
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure, including an interrupted sleep, is cached for the wizard pages and
                // recorded as a manual component update failure event.
                bean.cache(EXCEPTION_KEY, ex);
                SystemEventPeer.saveEventLogOnException(SystemEvent.Type.MANUAL_COMPONENT_UPDATE_FAILED, new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.dsmManualComponentUpdateFailed", new Object[] {ex.getMessage()}), ComponentUpdateWizardBean.this.context);
                return;
            }
            finally
            {
                ComponentUpdateWizardBean.this.context.close(connection);
                // Marks completion even after an error, so the client-side monitor stops.
                progress.setComplete();
            }
        }
    }

    public String getRelayUpdateMsg()
    {
        return relayUpdateMsg;
    }

    public String getResultMsg()
    {
        return success ? rm.getString("updateWizard.p4.success") : rm.getString("updateWizard.p4.fail");
    }

    public boolean isAllUpToDate()
    {
        return getNeedUpdatePatternList().isEmpty() ? true : false;
    }

    public boolean relayUpdateIncludeDSRU()
    {
        return IAuUtilities.isNewDSRUavailable(context);
    }

    /**
     * Shown only when the DSRU row will be updated and next() found the latest update information.
     */
    public boolean displayApplyUpdate()
    {
        return includeDSRU() && (updateInfo != null);
    }

    public String getCustomNextOnclick()
    {
        return customNextOnclick;
    }

    public int getPatternNameWidth()
    {
        return COMPONENT_UPDATE_WIZARD_PATTERN_NAME.getWidth(locale);
    }

    public  int getVersionWidth()
    {
        return COMPONENT_UPDATE_WIZARD_VERSION.getWidth(locale);
    }

    public  int getLastUpdateWidth()
    {
        return COMPONENT_UPDATE_WIZARD_LAST_UPDATE.getWidth(locale);
    }

    public static int getWidth(ResourceManager rm)
    {
        return WIZARD_WIDTH_COMPONENT_UPDATE.getWidth(rm.getLocale());
    }
    /**
     * return the introducation message
     * @return
     */
    public String getIntroducationMessage()
    {
        return rm.getString("componentUpdateWizard.dsm.intro");
    }

    public String getRelayUpdateMessage()
    {
        // Non-empty only when some relays are not ready, for example 2 ready of 3 relays.
        return (totalRelayCount > readyRelayCount)
                ? rm.format("updateWizard.relay.success.relayCount", new Object[] {new Integer(readyRelayCount), new Integer (totalRelayCount)})
                : "";
    }

    public String getAgentUpdateMessage()
    {
        return (totalAgentCount > 0)
                 ? rm.format("updateWizard.relay.success.agentCount", new Object[] {new Integer(totalAgentCount)})
                 : "";
    }

    public String getUpdateStatusNote()
    {
        // Shown when either of the two messages above is non-empty.
        return ((totalRelayCount > readyRelayCount) || (totalAgentCount > 0))
                ? rm.getString("updateWizard.relay.success.note")
                : "";
    }
}
