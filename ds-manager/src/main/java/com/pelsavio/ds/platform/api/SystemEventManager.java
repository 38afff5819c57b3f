/*
 * Registers system event types, active host error types, event viewers and component update
 * timeout handlers in their shared registries under this platform's namespace. deregisterAll
 * clears all four for that namespace.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.scheduler.jobschedulers.HostComponentUpdateJobScheduler;
import com.dranotix.persistence1.IReadablePropertiesMap;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.ui.AbstractSystemEventViewer;

public class SystemEventManager extends AbstractManager {
  SystemEventManager(Platform p) {
    super(p);
  }

  public void registerSystemEvent(SystemEventType systemEventType) {
    SystemEventType.registerType(this.platform.getNamespace(), systemEventType);
  }

  /**
   * Unlike the other methods, this takes the namespace as a parameter instead of using this
   * platform's, so it can remove a type filed under any namespace.
   */
  public void deregisterSystemEvent(Namespace namespace, SystemEventType systemEventType) {
    SystemEventType.deregisterSystemType(namespace, systemEventType);
  }

  public void registerActiveHostError(ActiveHostErrorType type) {
    ActiveHostErrorType.registerType(this.platform.getNamespace(), type);
  }

  /**
   * Viewers can be keyed by target name, or by target class in the overload below; both are filed
   * under this namespace.
   */
  public void registerViewer(String systemEventTargetName, AbstractSystemEventViewer<? extends IReadablePropertiesMap> viewer) {
    AbstractSystemEventViewer.registerViewer(this.platform.getNamespace(), systemEventTargetName, viewer);
  }

  public void registerViewer(Class systemEventTargetClass, AbstractSystemEventViewer<? extends IReadablePropertiesMap> viewer) {
    AbstractSystemEventViewer.registerViewer(this.platform.getNamespace(), systemEventTargetClass, viewer);
  }

  /**
   * Handlers are stored in HostComponentUpdateJobScheduler, and only deregisterAll removes them
   * again.
   */
  public void registerComponentUpdateTimeoutHandler(HostComponentUpdateJobScheduler.ComponentUpdateTimeoutHandler timeoutHandler) {
    HostComponentUpdateJobScheduler.registerTimeoutHandler(this.platform.getNamespace(), timeoutHandler);
  }

  public void deregisterAll() {
    AbstractSystemEventViewer.deregisterAllViewers(this.platform.getNamespace());
    ActiveHostErrorType.deregisterAllActiveHostErrorTypes(this.platform.getNamespace());
    SystemEventType.deregisterAllSystemEvents(this.platform.getNamespace());
    HostComponentUpdateJobScheduler.deregisterAllTimeoutHandlers(this.platform.getNamespace());
  }
}
