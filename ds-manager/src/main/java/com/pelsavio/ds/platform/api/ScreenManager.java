/*
 * Registers screen-level extensions with the web client's ScreenServlet and ApplicationBean:
 * unsecure screen paths, namespace overrides for a screen's model and JSP, and login modal
 * provider factories. Unsecure paths are also kept in a local list, so deregisterAll can undo
 * exactly this manager's entries. Overrides are found again by scanning the shared maps for this
 * platform's namespace.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.webclient.ScreenServlet;
import com.dranotix.manager.webclient.screens.ApplicationBean;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ScreenPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ScreenManager extends AbstractManager {
  /**
   * Mirrors the paths this instance registered, and also serves as the lock guarding both the list
   * and the matching servlet calls.
   */
  private List<ScreenPath> unsecureScreenPaths = new ArrayList();

  protected ScreenManager(Platform p) {
    super(p);
  }

  public void registerUnsecureScreenPath(ScreenPath sp) {
    synchronized (this.unsecureScreenPaths) {
      this.unsecureScreenPaths.add(sp);
      ScreenServlet.registerUnsecureScreenPath(sp);
    }
  }

  public void deregisterUnsecureScreenPath(ScreenPath sp) {
    synchronized (this.unsecureScreenPaths) {
      ScreenServlet.deregisterUnsecureScreenPath(sp);
      this.unsecureScreenPaths.remove(sp);
    }
  }

  /**
   * Overrides both the model and the JSP by mapping the path to this namespace; a later put for
   * the same path from another platform replaces the entry.
   */
  public void registerCustomScreen(String fullScreenPath) {
    ScreenServlet.overrideScreenModels.put(fullScreenPath, this.platform.getNamespace());
    ScreenServlet.overrideScreenJSPs.put(fullScreenPath, this.platform.getNamespace());
  }

  public void registerCustomModel(String fullScreenPath) {
    ScreenServlet.overrideScreenModels.put(fullScreenPath, this.platform.getNamespace());
  }

  public void registerCustomJSP(String fullScreenPath) {
    ScreenServlet.overrideScreenJSPs.put(fullScreenPath, this.platform.getNamespace());
  }

  /**
   * The factory is not tied to a namespace, and deregisterAll removes factories through the
   * no-argument deregisterLoginModalProviderFactories.
   */
  public void registerLoginModalProviderFactory(ApplicationBean.LoginModalProviderFactory factory) {
    ApplicationBean.registerLoginModalProviderFactory(factory);
  }

  public void deregisterAll() {
    synchronized (this.unsecureScreenPaths) {
      for (ScreenPath sp : this.unsecureScreenPaths)
        ScreenServlet.deregisterUnsecureScreenPath(sp);
      this.unsecureScreenPaths.clear();
    }
    synchronized (ScreenServlet.overrideScreenModels) {
      // The containsValue test skips the key scan when no screen maps to this namespace.
      if ((!ScreenServlet.overrideScreenModels.isEmpty()) && 
        (ScreenServlet.overrideScreenModels.containsValue(this.platform.getNamespace()))) {
        Set<String> keyset = ScreenServlet.overrideScreenModels.keySet();
        for (String screen : keyset) {
          Namespace namespace = ScreenServlet.overrideScreenModels.get(screen);
          // Only entries owned by this namespace are removed, and overrides registered by other
          // platforms stay.
          if (this.platform.getNamespace().equals(namespace))
            ScreenServlet.overrideScreenModels.remove(screen);
        }
      }
    }
    synchronized (ScreenServlet.overrideScreenJSPs) {
      if ((!ScreenServlet.overrideScreenJSPs.isEmpty()) && 
        (ScreenServlet.overrideScreenJSPs.containsValue(this.platform.getNamespace()))) {
        Set<String> keyset = ScreenServlet.overrideScreenJSPs.keySet();
        for (String screen : keyset) {
          Namespace namespace = ScreenServlet.overrideScreenJSPs.get(screen);
          if (this.platform.getNamespace().equals(namespace))
            ScreenServlet.overrideScreenJSPs.remove(screen);
        }
      }
    }
    ApplicationBean.deregisterLoginModalProviderFactories();
  }
}
