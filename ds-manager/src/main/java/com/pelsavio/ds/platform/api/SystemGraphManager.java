/*
 * Keeps a local list of the graph descriptors it has passed to SystemInformation, so deregisterAll
 * can remove exactly those. The list also serves as the lock for every add, remove and bulk clear.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.diagnostic.SystemInformation;
import com.pelsavio.ds.platform.objects.ui.AbstractGraphDescriptor;

import java.util.ArrayList;
import java.util.List;

public class SystemGraphManager extends AbstractManager {
  private List<AbstractGraphDescriptor> graphDescriptors = new ArrayList();

  protected SystemGraphManager(Platform p) {
    super(p);
  }

  public void registerGraphDescriptor(AbstractGraphDescriptor h) {
    synchronized (this.graphDescriptors) {
      this.graphDescriptors.add(h);
      SystemInformation.registerGraphDescriptor(h);
    }
  }

  public void deregisterGraphDescriptor(AbstractGraphDescriptor h) {
    synchronized (this.graphDescriptors) {
      SystemInformation.deregisterGraphDescriptor(h);
      this.graphDescriptors.remove(h);
    }
  }

  public void deregisterAll() {
    synchronized (this.graphDescriptors) {
      // Each tracked descriptor is removed from SystemInformation before the list is emptied, all
      // under one lock, so a concurrent register cannot land between the two steps.
      for (AbstractGraphDescriptor h : this.graphDescriptors) {
        SystemInformation.deregisterGraphDescriptor(h);
      }
      this.graphDescriptors.clear();
    }
  }
}
