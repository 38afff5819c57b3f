/*
 * Hands source control plugins to the SourceControlPlugin registry under this platform's
 * namespace, and deregisterAll removes them all together.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.webservice.util.SourceControlPlugin;

public class SourceControlManager extends AbstractManager {
  public void registerPlugin(SourceControlPlugin i) {
    SourceControlPlugin.registerPlugin(this.platform.getNamespace(), i);
  }

  protected SourceControlManager(Platform p) {
    super(p);
  }

  public void deregisterAll() {
    SourceControlPlugin.deregisterAllPlugins(this.platform.getNamespace());
  }
  
}
