/*
 * Builds, for the current host or security profile, a two-level list of override providers and
 * their items, each item carrying how many overrides it has, and removes those overrides on
 * request. Providers live in a static registry keyed by namespace that all instances share.
 * processMultiLevelRequest always loads the groups first through a read connection. It then
 * handles a REMOVE or REMOVE_ALL command in one transaction, matching the positional keys handed
 * out during loading. Afterwards it saves and audits the host or profile and marks hosts for
 * update.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.webclient.MultiLevelModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.ui.AbstractOverrideItem;
import com.pelsavio.ds.platform.objects.ui.AbstractOverrideProvider;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class OverridesBean extends MultiLevelModelBean {

  /**
   * Static, so registrations made through registerOverrideProvider are seen by every instance and
   * every request until deregisterAllOverrideProviders clears that namespace.
   */
  private static ThingsByNamespace<AbstractOverrideProvider> overrideProviders = new ThingsByNamespace<AbstractOverrideProvider>();

  public static void registerOverrideProvider(final Namespace namespace, final AbstractOverrideProvider provider) {
    overrideProviders.addTo(namespace, provider);
  }

  public static void deregisterAllOverrideProviders(final Namespace namespace) {
    overrideProviders.removeAllFrom(namespace);
  }

  /**
   * Wraps the registry's core-last ordering in an unmodifiable view; processMultiLevelRequest
   * walks the same ordering, so group indexes follow it.
   */
  public Collection<AbstractOverrideProvider> getOverrideProviderAllCoreLast() {
    final Collection<AbstractOverrideProvider> allCoreLast = Collections.unmodifiableCollection(overrideProviders
        .getAllCoreLast());
    return allCoreLast;
  }

  /**
   * One row per override item; value is the override count read for the host or profile, and key
   * stays null until OverrideGroupView.add assigns it.
   */
  public static class OverrideTypeView {

    AbstractOverrideItem item;
    int value;
    boolean editable;
    String key;

    public OverrideTypeView(final AbstractOverrideItem item, final int value, final boolean editable) {
      this.item = item;
      this.value = value;
      this.editable = editable;
    }

    public int getValue() {
      return value;
    }

    public void setValue(final int value) {
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public void setKey(final String key) {
      this.key = key;
    }

    public AbstractOverrideItem getItem() {
      return item;
    }

    public String getString(final Locale locale) {
      return item.getName().getString(locale);
    }

    /**
     * Zero always reads as inherited; for a counted item a value of 3 formats overrides.multiple
     * with "3", while an uncounted item shows only overridden.
     */
    public String getValueString(final ResourceManager rm) {
      if (item.isShowCount()) {
        if (value == 0) {
          return rm.getString("overrides.inherited");
        } else if (value == 1) {
          return rm.getString("overrides.one");
        } else {
          return rm.format("overrides.multiple", new Object[] { String.valueOf(value) });
        }
      } else if (value == 0) {
        return rm.getString("overrides.inherited");
      } else {
        return rm.getString("overrides.overridden");
      }
    }

    /**
     * A row is removable only when it has at least one override and the screen was editable when
     * the row was built.
     */
    public boolean canRemove() {
      return value > 0 && editable;
    }

    /**
     * The key placed in the command is later compared with the request arguments, so a row in
     * group 2 at position 1 yields removeOverride('REMOVE','2-1').
     */
    public String getRemoveCommand() {
      return "removeOverride('REMOVE','" + key + "')";
    }

  }

  /**
   * ourIndex is the group's position among visible providers and stays fixed, while index counts
   * the rows added so far.
   */
  public static class OverrideGroupView {

    AbstractOverrideProvider group;
    List<OverrideTypeView> types = new ArrayList<OverrideTypeView>();
    int ourIndex = 0;
    int index = 0;

    public OverrideGroupView(final AbstractOverrideProvider group, final int index) {
      ourIndex = index;
      this.group = group;
    }

    /**
     * Keys are positional, e.g. the third row of group 1 becomes "1-2"; a REMOVE only hits the
     * intended row if the same providers and items are visible in the same order when the command
     * arrives.
     */
    public void add(final OverrideTypeView tv) {
      tv.setKey(ourIndex + "-" + index++);
      types.add(tv);
    }

    public List<OverrideTypeView> getTypeViews() {
      return types;
    }

    public AbstractOverrideProvider getOverrideGroup() {
      return group;
    }

    public String getString(final Locale locale) {
      return group.getName().getString(locale);
    }

  }

  /**
   * Filled fresh by processMultiLevelRequest; canRemoveAll and getGroups only see rows after that
   * call has run.
   */
  List<OverrideGroupView> groups = new ArrayList<OverrideGroupView>();

  @Override
  public boolean processMultiLevelRequest() throws ModelException {
    // Override counts exist only per host or per security profile, so the global level is rejected
    // before any connection is opened.
    if (isForGlobal()) {
      throw new ModelException("This screen is only applicable for hosts and security profiles");
    }

    // get the things which exist for the host or AP
    TNConnection con = null;
    try {
      con = context.beginConnection();

      final boolean hideUnlicensedModules = isUserChooseToHideUnlicensedModules();

      int index = 0;
      for (final AbstractOverrideProvider g : overrideProviders.getAllCoreLast()) {
        if (g.isVisible(hideUnlicensedModules, context)) {
          // index rises only for visible providers, so a hidden provider shifts the keys of every
          // later group.
          final OverrideGroupView gv = new OverrideGroupView(g, index++);
          for (final AbstractOverrideItem t : g.getOverrideItems()) {
            // Profiles get only the items marked as applicable to them, while hosts get every item
            // of the group.
            if ((isForSecurityProfile() && t.isApplicableToSecurityProfiles()) || isForHost()) {
              gv.add(new OverrideTypeView(t, isForHost() ? t.getHostOverrideCount(getCurrentHost(), con) : t
                  .getProfileOverrideCount(getCurrentSecurityProfile(), con), isEditable()));
            }
          }
          groups.add(gv);
        }
      }
    } catch (final Exception ex) {
      // Any failure while counting aborts the whole request, and the finally closes the connection
      // on both paths.
      throw new ModelException("Unable to load", ex);
    } finally {
      context.close(con);
    }

    // Commands run after loading because they locate rows through the keys assigned above.
    if (isCommand("REMOVE_ALL") || isCommand("REMOVE")) {
      TNTransaction t = null;
      try {
        t = context.beginTransaction();
        final XMLWriter xmlWriter = new XMLWriter();
        // Each cleared item writes its details under a root element named after SystemSetting plus
        // "s", and this XML becomes the audit text.
        xmlWriter.writeStartElement(SystemSetting.class.getSimpleName() + "s");

        final boolean removeAll = isCommand("REMOVE_ALL");
        final String removeSingle = getArgumentsAsString();
        for (final OverrideGroupView gv : groups) {

          for (final OverrideTypeView tv : gv.getTypeViews()) {

            // Rows with no overrides are skipped even for REMOVE_ALL, and REMOVE matches the
            // single key taken from the request arguments.
            if (tv.getValue() > 0 && (removeAll || tv.getKey().equals(removeSingle))) {
              if (isForHost()) {
                tv.getItem().clearHostOverrides(getCurrentHost(), xmlWriter, locale, t);
              } else {
                tv.getItem().clearProfileOverrides(getCurrentSecurityProfile(), xmlWriter, locale, t);
              }
              // Zeroing the row keeps the rendered page and canRemoveAll in line with what was
              // just cleared, without reloading.
              tv.setValue(0);
            }
          }
        }

        // save the model and commit the transaction
        if (isForSecurityProfile()) {
          // A profile change also flags every host using that profile, because those hosts take
          // their settings from it.
          getCurrentSecurityProfile().save(t);
          // The root element must be closed before toString, or the audit record would hold
          // unbalanced XML.
          xmlWriter.writeEndElement();
          getCurrentSecurityProfile().auditUpdated(t, xmlWriter.toString());
          HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(getSecurityProfileID(), t);
        } else {
          getCurrentHost().setRequiresUpdateIfPossible(t);
          getCurrentHost().save(t);
          xmlWriter.writeEndElement();
          getCurrentHost().auditUpdated(t, xmlWriter.toString());
        }
        // Alerts, the opener refresh, the scheduler poke and the host-level configuration run only
        // after the commit.
        context.commit(t);

        Alerts.poke(context);

        if (isForHost()) {
          onloadPostOpener();
        }

        pokeScheduler(JobScheduler.Type.HOST);

        if (isForHost()) { // Autoset HLC is only for host
          TNConnection con1 = null;
          try {
            // Uses a fresh connection because the transaction has already been committed at this
            // point.
            con1 = context.beginConnection();
            getCurrentHost().autoSetHostLevelConfiguration(con1);
          } finally {
            context.close(con1);
          }
        }
      } catch (final Exception ex) {
        // A failed removal is logged and shown as a screen message; the method still returns true
        // so the page renders.
        log.error("Unable to save", ex);
        setMessage(ScreenBean.SEVERITY_ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_REMOVE.getString(locale));
      } finally {
        // Runs on every path, so it covers any failure that happens before commit is reached.
        context.rollback(t);
      }
    }
    return true;
  }

  public String getRemoveAllCommand() {
    return "removeOverride('REMOVE_ALL','')";
  }

  /**
   * Returns true as soon as any row is removable, and always false on a read-only screen.
   */
  public boolean canRemoveAll() {
    if (!isEditable()) {
      return false;
    }
    for (final OverrideGroupView gv : groups) {
      for (final OverrideTypeView tv : gv.getTypeViews()) {
        if (tv.canRemove()) {
          return true;
        }
      }
    }
    return false;
  }

  public List<OverrideGroupView> getGroups() {
    return groups;
  }

}
