/*
 * Connects diagnostic system information handlers to SystemInformationProvider under this
 * platform's namespace. It also exposes provider helpers for finding groups and adding item
 * values. Handlers can be removed one at a time or all at once for the namespace.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.diagnostic.SystemInformationProvider;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.diagnostics.AbstractSystemInformationHandler;
import com.pelsavio.ds.platform.objects.diagnostics.SystemInformationGroup;

import java.util.List;

public class SystemInformationManager extends AbstractManager {
  protected SystemInformationManager(Platform p) {
    super(p);
  }

  public void registerSystemInformationHandler(AbstractSystemInformationHandler h) {
    SystemInformationProvider.addHandler(this.platform.getNamespace(), h);
  }

  public void deregisterSystemInformationHandler(AbstractSystemInformationHandler h) {
    SystemInformationProvider.removeHandler(this.platform.getNamespace(), h);
  }

  public void deregisterAll() {
    SystemInformationProvider.removeAllHandlers(this.platform.getNamespace());
  }

  /**
   * The namespace is not used here; the search covers only the group lists passed in.
   */
  public SystemInformationGroup findGroup(String key, List<SystemInformationGroup> rootGroups) {
    return SystemInformationProvider.findGroup(key, rootGroups);
  }

  /**
   * Both value adders pass this platform's namespace along with the target group, key and label
   * resource. This one takes the value as a string, and the next takes it from a resource.
   */
  public void addItemValueFromString(SystemInformationGroup targetGroup, String targetKey, Resource keyLabelResource, String value) {
    SystemInformationProvider.addItemValueFromString(this.platform.getNamespace(), targetGroup, targetKey, keyLabelResource, value);
  }

  public void addItemValueFromResourceProperties(SystemInformationGroup targetGroup, String targetKey, Resource keyLabelResource, Resource resourcePropertiesFromClientVersions) {
    SystemInformationProvider.addItemValueFromResourceProperties(this.platform.getNamespace(), targetGroup, targetKey, keyLabelResource, resourcePropertiesFromClientVersions);
  }
}
