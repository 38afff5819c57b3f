/*
 * Runs a three-page wizard: introduction, progress and summary. It starts a relay list update on a
 * background daemon thread, waits until the pending-update table is empty, and then reports how
 * many relay lists failed. The worker and the page handler share two things: a Progress object
 * looked up by this bean's GUID, and a failure cached under EXCEPTION_KEY. The worker caches any
 * failure, and next() reads it back on reaching the summary before it counts failed lists.
 * Subclasses only supply message resources. Leaving the summary resets the new-DSRU flags and
 * closes the dialog.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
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
import com.dranotix.manager.webclient.FlowWizardModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

public abstract class DownloadCommonBase extends FlowWizardModelBean
{
    public static final int DIALOG_DEFAULT_WIDTH = 750;
    public static final int DIALOG_DEFAULT_HEIGHT = 485;

    public static final String PAGE_INTRODUCTION = "Introduction";
    public static final String PAGE_PROGRESS = "Progress";
    public static final String PAGE_SUMMARY = "Summary";

    /**
     * Starts true. It is cleared when canContinue or next finds a cached exception. Otherwise it
     * is recomputed on the summary from the number of failed relay lists.
     */
    protected boolean success = true;
    protected String errorMessage = "";
    /**
     * Summary text built in next(): either the cached exception's message or the success/failure
     * resource.
     */
    protected String relayUpdateMsg = "";

    /**
     * These counts stay zero until countUpdateStatus runs on a successful pass to the summary, so
     * the subclass notes are empty after an early failure.
     */
    protected int totalRelayCount = 0;
    protected int totalAgentCount = 0;
    protected int readyRelayCount = 0;

    @Override
    public boolean canBegin() throws ModelException
    {
        return true;
    }

    @Override
    public boolean canContinue()
    {
        // Rights are checked first, so a user without them sees the generic rights error even when
        // a worker failure is cached.
        if (!can(Rights.Right.MANAGE_UPDATE_COMPONENTS) || !SecurityUpdatesBean.canUpdateDSR(context))
        {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return false;
        }
        else
        {
            // Prefers the localized message, then the plain one. If both are null, no message is
            // set but continuing is still blocked.
            Object e = load(EXCEPTION_KEY);
            if (e instanceof Exception)
            {
                Exception ex = (Exception) e;
                success = false;
                if (ex.getLocalizedMessage() != null)
                {
                    setMessage(ScreenBean.Severity.ERROR, ex.getLocalizedMessage());
                }
                else if (ex.getMessage() != null)
                {
                    setMessage(ScreenBean.Severity.ERROR, ex.getMessage());
                }
                return false;
            }
        }

        return true;
    }

    public Flow getFlow()
    {
        return new Flow(
                new String[]{PAGE_INTRODUCTION, PAGE_PROGRESS, PAGE_SUMMARY, "Close"},
                new int[]{0},
                new int[]{1},
                new int[]{2});
    }

    /**
     * Returns the current index unchanged, so Back never moves to another page.
     */
    public int back(String fromPage, String toPage, int currentIndex) throws ValidationException
    {
        return currentIndex;
    }

    public boolean canGoBackAfterProgress()
    {
        return false;
    }    

    public void loadData()
    {
        // nothing needed...
    }

    @SuppressWarnings("unchecked")
    public void next(String fromPage, String toPage) throws ModelException
    {
        // The daemon flag keeps the worker from holding the JVM open. The browser-side monitor
        // reads the same Progress object, which the worker completes in its finally block.
        if (toPage.equals(PAGE_PROGRESS))
        {
            Progress progress = ProgressPool.getInstance(getGuid());
            
        	UpdateRelayThread thread = new UpdateRelayThread(progress,this,context);
        	thread.setDaemon(true);
        	thread.start();
            
            onloadCustom("startProgressMonitor();");
        }

        if (toPage.equals(PAGE_SUMMARY))
        {
            // The worker caches a failure under this key. If one is present, the message depends
            // on the exception type and the relay counting below is skipped.
            Exception ex = (Exception) load(EXCEPTION_KEY);
            if (ex != null)
            {
                success = false;
                log.error("Failed to update relay", ex);
                if (ex instanceof ValidationException)
                {
                    relayUpdateMsg = ((ValidationException) ex).getMessage(locale);
                }
                else if (ex instanceof AuthorizationException)
                {
                    relayUpdateMsg = rm.getString("downloadCommonBase.authorization.relays");
                }
                else
                {
                    relayUpdateMsg = ex.getMessage();
                }
                // Returning here leaves the three counts at zero.
                return;
            }
            TNConnection connection = null;
            try
            {
                connection = context.beginConnection();
                int nFailed = 0;
                // Only state 2 counts as a failure. Any state other than 2 or 3 is logged and
                // treated as not failed.
                int defaultRelayListUpdateState = Settings.loadSystemSetting(SystemSettingHidden.defaultRelayListUpdateState, connection).getValueAsInt();
                // update state 3 means success, 2 means failure
                if (defaultRelayListUpdateState != 3)
                {
                    if (defaultRelayListUpdateState == 2)
                    {
                        log.debug("Default Relay List update failed");
                        nFailed++;
                    }
                    else
                        log.debug("Default Relay List in " + defaultRelayListUpdateState + " update state");
                }
                // Every relay list is checked in the same way. For example, the default list in
                // state 2 plus two lists in state 2 and one in state 1 gives nFailed 3, and the
                // failure resource is formatted with 3.
                List<RelayList> rls = RelayListPeer.doSelect(new Criteria(), connection);
                for (RelayList rl : rls)
                {
                    if (rl.getComponentUpdateState() == 3)
                        continue;
                    if (rl.getComponentUpdateState() == 2)
                    {
                        log.debug("Relay " + rl.getRelayListName() + " update failed");
                        nFailed++;
                    }
                    else
                        log.debug("Relay " + rl.getRelayListName() + " in " + rl.getComponentUpdateState());
                }
                // Lists still pending (not 2 or 3) do not make the result a failure.
                success = nFailed == 0;
                relayUpdateMsg = (success) ? getSuccessMessageResource().getString(locale) : getFailureMessageResource().format(locale, new Object[]{Integer.valueOf(nFailed)});

                countUpdateStatus(connection);
            }
            catch (SQLException e)
            {
                throw new ModelException(e);
            }
            finally
            {
                // Runs even when a query throws, so the connection is always returned.
                context.close(connection);
            }
        }

        // Only reached when leaving the summary page, after the update has finished or failed.
        if (fromPage.equals(PAGE_SUMMARY))
        {
            // Reset all hosts that had a newDSRU flag to false.
            // The DSRU will no longer be considered 'new' for these hosts.
            IAuUtilities.resetNewDSRU(context);
            close();
        }
    }

    /**
     * Each AND narrows the same Criteria, so the three counts nest. For example, 10 activated
     * non-virtual hosts, 3 of them with AgentType 4, and 1 of those with ComponentUpdateState 0
     * give totalAgentCount 7, totalRelayCount 3 and readyRelayCount 1.
     */
    public void countUpdateStatus(TNConnection connection) throws SQLException
    {
        Criteria crit = new Criteria();
        crit.setWhere(Host.generateNotVirtualAgentActivatedWhere());
        totalAgentCount = HostPeer.doCountNoHidden(crit, connection);    // all activated non-virtual agents
        crit.where(Where.AND, new Where("AgentType", new Integer(4)));
        totalRelayCount = HostPeer.doCountNoHidden(crit, connection);    // relay
        // Removes the relays so that totalAgentCount covers only the hosts that are not relays.
        totalAgentCount -= totalRelayCount;
        crit.where(Where.AND, new Where("ComponentUpdateState", new Integer(0)));
        readyRelayCount = HostPeer.doCountNoHidden(crit, connection);
    }

    public String getStartingPage()
    {
        return PAGE_INTRODUCTION;
    }

    public void close()
    {
        onloadClose();
        onloadPostOpener();
    }

    public boolean isSuccess()
    {
        return success;
    }

    public String getErrorMessage()
    {
        return this.errorMessage;
    }

    public String getRelayUpdateMsg()
    {
        return this.relayUpdateMsg;
    }

    public abstract String getIntroducationMessage();

    public abstract Resource getProgressMessageResource();

    public abstract Resource getSuccessMessageResource();

    public abstract Resource getFailureMessageResource();

    public abstract Resource getErrorNoRelaysResource();

    public abstract Resource getFailureEventDescriptionResource();

    @Override
    public String getNextLabel()
    {
        if (isPage(PAGE_INTRODUCTION))
        {
            return rm.getString("all.buttons.start");
        }

        return super.getNextLabel();
    }
    
    /**
     * Cache key written by the worker thread and read by canContinue and next.
     */
    protected static final String EXCEPTION_KEY = "Exception_Key";

    /**
     * Background worker that triggers the relay list update and watches the RelayListUpdate table
     * until it is empty.
     */
    private class UpdateRelayThread extends DSMLogThread
    {
        Progress progress = null;
        
        DownloadCommonBase bean = null;
        
        public UpdateRelayThread(Progress progress, DownloadCommonBase bean, ILimitedContext context)
        {
        	super(context);
        	this.progress = progress;
        	// Reset here in the constructor, before the thread starts, so the monitor never shows
        	// a value left over from an earlier run.
        	progress.setPercent(0.0f);
        	this.bean = bean;
        }
        
        public void run()
        {
            TNConnection connection = null;
            try
            {
                // Both settings are read before the command runs and are used only in the
                // no-relays check below.
                boolean importList = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.importT0RelayList,context);
            	boolean exportT0List = Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList);
            			
            	// then trigger the relay list update
                RelayListUpdateCommand cmd = new RelayListUpdateCommand(null,false,context);
                cmd.execute();
                
                // wait loop for all updates to come in or discard..
                connection = context.beginConnection();
                // The initial count of pending rows is both the loop's starting value and the
                // denominator of the progress message.
                int relayListCount = RelayListUpdatePeer.doCount(new Criteria(),connection);
                
                // nothing else to do now. can't connect to relays 
	            if( relayListCount == 0 && ( context.isT0() || ( !context.isT0() && (!exportT0List || !importList) ) ) )    
                {
	            	// we need to exit from here if no relay records were found in the RelayListUpdate Table. 
	                bean.cache(EXCEPTION_KEY, new ValidationException(getErrorNoRelaysResource()));
	                return;
                }
                
                // every 60 seconds check host component update
                int intervalComponentUpdateChecking = 60;

                // Re-counts pending rows once a second. With 5 at the start and 2 remaining, the
                // message is formatted with 3 and 5.
                int remainingListCount = relayListCount;
                while (remainingListCount > 0)
                {
                    remainingListCount = RelayListUpdatePeer.doCount(new Criteria(),connection);
                    
                    progress.setMessage(getProgressMessageResource().format(locale, new Object[]{Integer.valueOf(relayListCount - remainingListCount), Integer.valueOf(relayListCount)}));
                    Thread.sleep(1 * 1000L);

                    // every 60 seconds check host component update
                    intervalComponentUpdateChecking--;
                    if (intervalComponentUpdateChecking == 0)
                    {
                        Scheduler.poke(JobScheduler.Type.HOSTCOMPONENTUPDATE, null,context.getTenantInfo());
                        intervalComponentUpdateChecking = 60;
                    }
                }
            }
            catch (Exception ex)
            {
                // Caches any failure for next() and canContinue, and records a system event with
                // the exception message.
                bean.cache(EXCEPTION_KEY, ex);
                SystemEventPeer.saveEventLogOnException(SystemEvent.Type.MANUAL_COMPONENT_UPDATE_FAILED, getFailureEventDescriptionResource().setFormatObjects(new Object[]{ex.getMessage()}),context);
            }
            finally
            {
            	context.close(connection);
            	// Always completes the progress, even on failure or early return, so the monitor
            	// can move on.
            	progress.setComplete();
            }
        }
    }    
    
}
