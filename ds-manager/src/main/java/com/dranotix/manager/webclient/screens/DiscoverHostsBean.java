/*
 * Collects a network range from the user and queues a host discovery job for a host group. The
 * constructor prefills the range fields with the local IPv4 range. processRequest builds the host
 * group tree, then checks the host-create right on the group and, unless context.isT0(), the
 * setting that allows discovery. On postback it composes the range string, validates it, saves a
 * DiscoveryJob, pokes the discovery scheduler, closes the dialog and records a system event. The
 * getters echo the form values back to the page.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.DiscoveryJob;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.HostGroupUtilities;
import com.dranotix.manager.core.util.MenuItemUtilities;
import com.dranotix.manager.core.util.NetUtilities;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * This will allow a user to discover hosts in specific groups.
 *
 */

public class DiscoverHostsBean extends ModalBean {


    /**
     * Set from the request parameter at the start of each processRequest.
     */
    private Integer hostGroupID = null;

    /**
     * Rebuilt on every request, before the rights checks, so the tree is available even when an
     * error message is shown.
     */
    private TreeviewItem hostGroupTreeRoot = null;

    /**
     * Only "maskedIP" selects the address/mask form; any other value is treated as a from-to
     * range.
     */
    private String type = "range";
    private String iP = "";
    private String iPMask = "";
    private String iPRangeFrom = "";
    private String iPRangeTo = "";
    private boolean scanDiscoveredHosts = false;
    private boolean resolveIPs = true;


    public static final int DIALOG_DEFAULT_HEIGHT = 450;

    /**
     * Resolved per locale by getWidth, with 470 as the default width.
     */
    private static final WidthKey DISCOVERHOST_SCREEN_WIDTH = new WidthKey(CoreNamespace.CNS, "dimensions.discoverHostScreen.width",470);

    /**
     * Create a discover host bean.
     */
    public DiscoverHostsBean() {
      // When no local range is found the range fields stay empty.
      String [] range = NetUtilities.getLocalIPv4Range();
      if (range != null) {
        iPRangeFrom = range[0];
        iPRangeTo = range[1];
      }
    }

    /**
     * this is called when the screen is loaded.
     *
     * @see com.dranotix.manager.webclient.ScreenBean#processRequest()
     * @return success
     */
    @Override
    public boolean processRequest() throws ModelException {
        hostGroupID = getParameterAsInteger("hostGroupID");

        // current data load
        TNConnection connection = null;
        try {
            connection = context.beginConnection();

            hostGroupTreeRoot = MenuItemUtilities.convert(
                    HostGroupUtilities.buildTree(true, false, false, false, false, 1, null, connection),
                    false, locale);

            // Ensure that this node has a nodeType of root
            hostGroupTreeRoot.setRoot(true);

        } catch (Exception ex) {
          throw new ModelException("Error loading data", ex);
        } finally {
          context.close(connection);
        }

        // check rights with hostGroupID
        if (!canWithHostGroup(Rights.QualifiedRight.HOST_CREATE, hostGroupID)) {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }

        // check if allow running host discovery
        if (!context.isT0() &&
                !Settings.loadSystemSettingAsBoolean(SystemSettingEditable.allowRunHostDiscovery, context)) {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }

        if (isPostback()) {
            try {

              connection = context.beginConnection();

              type = getParameterAsString("type");
              iP = getParameterAsString("iP");
              iPMask = getParameterAsString("iPMask");
              iPRangeFrom = getParameterAsString("iPRangeFrom");
              iPRangeTo = getParameterAsString("iPRangeTo");
              scanDiscoveredHosts = getParameterAsBoolean("scanDiscoveredHosts");
              resolveIPs = getParameterAsBoolean("resolveIPs");

              String value = "";
              if("maskedIP".equals(type)) {
                if(iPMask.length() == 0) {
                  value = iP;
                } else {
                  value = iP + "/" + iPMask;
                }
              } else {
                value = iPRangeFrom + "-" + iPRangeTo;
              }

              DiscoveryJob discoveryJob = new DiscoveryJob();
              discoveryJob.setHostGroupID(hostGroupID);
              discoveryJob.setIPRange(value);
              discoveryJob.setScanDiscoveredHosts(scanDiscoveredHosts);
              discoveryJob.setResolveIPs(resolveIPs);
              // Only the range form gets this explicit check; the masked form is left to
              // discoveryJob.validate(). Either failure throws before save, so no job is stored.
              if("range".equals(type) &&
                   !ValidationUtilities.isValidIPv4Range(iPRangeFrom, iPRangeTo)) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.ip.invalidipRange"));
              }
              discoveryJob.validate();
              discoveryJob.save(connection);
              // Called only after the job row is saved.
              pokeScheduler(JobScheduler.Type.DISCOVERY);

              // The close is requested before the event is saved; if saveEvent throws, the generic
              // error is shown although the job is already stored.
              onloadClose();
              SystemEventPeer.saveEvent(
                              SystemEvent.Type.DISCOVER_HOSTS_REQUESTED,
                              connection);

            } catch(ValidationException ex){
              // Returning true keeps the dialog open with the entered values and the validation
              // message.
              setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
              return true;
            } catch (Exception ex) {
                log.error("Error unable to perform operation: ", ex);
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
                return true;
            } finally {
              context.close(connection);
            }
        }
        return true;
    }

    public Integer getHostGroupID() {
        return hostGroupID;
    }

    public String getType() {
      return type;
    }

    public String getIP() {
      return iP;
    }

    public String getIPMask() {
      return iPMask;
    }

    public String getIPRangeFrom() {
      return iPRangeFrom;
    }

    public String getIPRangeTo() {
      return iPRangeTo;
    }

    /**
     * @return the scanDiscoveredHosts
     */
    public boolean isScanDiscoveredHosts() {
      return scanDiscoveredHosts;
    }

    /**
     * @return the resolveIPs
     */
    public boolean isResolveIPs() {
      return resolveIPs;
    }

    /**
     * Static, so the width can be computed from a ResourceManager without a bean instance.
     */
    public static int getWidth(final ResourceManager rm) {
      return DISCOVERHOST_SCREEN_WIDTH.getWidth(rm.getLocale());
    }

    public TreeviewItem getHostGroupTreeRoot() {
      return hostGroupTreeRoot;
    }

}
