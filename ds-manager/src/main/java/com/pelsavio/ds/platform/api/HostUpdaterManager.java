/*
 * Lets a module hook into host updating. It registers named updater actions and callbacks used by
 * the host job scheduler's spool, status checks, log and event retrieval, security-configuration
 * updates and post-activation, plus host mergers. Each registration is forwarded to a static
 * registry on the class that runs that step. All are keyed by the platform's namespace except the
 * host merger, whose namespace comes from the caller; deregisterAll clears everything by the
 * platform's namespace.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.general.HostMergerContainer;
import com.dranotix.manager.core.scheduler.jobschedulers.HostJobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandCheckStatus;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetLogs;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandGetStatusEvents;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandUpdateSecurityConfiguration;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterSessionForActivation;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.AbstractHostMerger;

import java.sql.SQLException;

public class HostUpdaterManager extends AbstractManager {
   
    public HostUpdaterManager(Platform platform) {
        super(platform);
    }

    /**
     * Overload that registers the action with a null description. It returns the Action exactly as
     * HostUpdaterJob.Action.registerAction hands it back.
     */
    public HostUpdaterJob.Action registerAction(String actionName, HostUpdaterJob.IHostUpdaterCommandFactory commandFactory, HostUpdaterJob.ICanQueue isOkToQueueDecider) {
        HostUpdaterJob.Action theAction = HostUpdaterJob.Action.registerAction(platform.getNamespace(), actionName, null, commandFactory, isOkToQueueDecider);
        return theAction;
    }

  /**
   * Same as the overload above, but with a description Resource. Both use the platform's
   * namespace, so deregisterAllActions removes actions registered through either.
   */
  public HostUpdaterJob.Action registerAction(String actionName, Resource actionDescription, HostUpdaterJob.IHostUpdaterCommandFactory commandFactory, HostUpdaterJob.ICanQueue isOkToQueueDecider) {
    HostUpdaterJob.Action theAction = HostUpdaterJob.Action.registerAction(platform.getNamespace(), actionName, actionDescription, commandFactory, isOkToQueueDecider);
    return theAction;
  }
  
  public void registerHostJobSchedulerSpoolCallback(IVoidCallback<HostJobScheduler.CallbackData, Exception> callback) {
    HostJobScheduler.registerSpoolCallback(platform.getNamespace(), callback);
  }
  
  /**
   * Added with registerUpdaterCallback, but removed in deregisterAll by
   * HostUpdaterCommandCheckStatus.deregisterAllSpoolCallbacks; the names differ though both are on
   * that class.
   */
  public void registerHostUpdaterCallback(IVoidCallback<HostUpdaterCommandCheckStatus.CallbackData, Exception> callback) {
  	HostUpdaterCommandCheckStatus.registerUpdaterCallback(platform.getNamespace(), callback);
  }
  
  /**
   * Log retrievers and event pipeline processors both live on HostUpdaterCommandGetLogs, each with
   * its own register and deregister call.
   */
  public void registerHostLogRetriever(HostUpdaterCommandGetLogs.HostLogRetriever callback) {
    HostUpdaterCommandGetLogs.registerLogRetriever(platform.getNamespace(), callback);
  }

  public void registerEventPipelineProcessor(HostUpdaterCommandGetLogs.EventPipelineProcessor callback) {
    HostUpdaterCommandGetLogs.registerEventPipelineProcessor(platform.getNamespace(), callback);
  }

  /**
   * The two IVoidCallback types differ in their declared exception: a status checker may throw
   * only RuntimeException, while an event retriever may throw SQLException.
   */
  public void registerHostStatusChecker(IVoidCallback<HostUpdaterCommandGetStatusEvents.CallbackData, RuntimeException> callback) {
  	HostUpdaterCommandGetStatusEvents.registerStatusCheckerCallback(platform.getNamespace(), callback);
  }
  
  public void registerHostStatusEventRetriever(IVoidCallback<HostUpdaterCommandGetStatusEvents.CallbackData, SQLException> callback) {
    HostUpdaterCommandGetStatusEvents.registerCallback(platform.getNamespace(), callback);
  }
  
  public void registerHostUpdateSecurityConfigurationCallack(com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommandUpdateSecurityConfiguration.Callback callback){
    HostUpdaterCommandUpdateSecurityConfiguration.registerCallback(platform.getNamespace(), callback);
  }
  
  public void registerHostPostActivationCallback(IVoidCallback<HostUpdaterSessionForActivation.CallbackData, SQLException> callback){
    HostUpdaterSessionForActivation.registerCallback(platform.getNamespace(), callback);
  }
  
  /**
   * Unlike the other methods here, the namespace comes from the caller, not the platform.
   * deregisterAll passes only the platform's namespace to
   * HostMergerContainer.deregisterHostMerger.
   */
  public void registerHostMerger(Namespace namespace, AbstractHostMerger mergeHostsIntoGroup) {
	HostMergerContainer.registerHostMerger(namespace, mergeHostsIntoGroup);
  }
  
	@Override
	public void deregisterAll() {
		HostUpdaterJob.Action.deregisterAllActions(platform.getNamespace());
		HostJobScheduler.deregisterAllSpoolCallbacks(platform.getNamespace());
		HostUpdaterCommandGetLogs.deregisterLogRetrievers(platform.getNamespace());
		HostUpdaterCommandGetLogs.deregisterEventPipelineProcessors(platform.getNamespace());
		HostUpdaterCommandGetStatusEvents.deregisterCallbacks(platform.getNamespace());
		HostUpdaterCommandCheckStatus.deregisterAllSpoolCallbacks(platform.getNamespace());
		HostUpdaterCommandUpdateSecurityConfiguration.deregisterCallbacks(platform.getNamespace());
		HostUpdaterSessionForActivation.deregisterCallbacks(platform.getNamespace());
		HostMergerContainer.deregisterHostMerger(platform.getNamespace());
	}

}
