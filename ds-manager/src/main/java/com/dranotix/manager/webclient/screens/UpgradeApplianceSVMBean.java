/*
 * Drives a modal dialog that queues appliance SVM upgrades for a list of ESXi hosts. On first load
 * it reads the comma-separated host IDs, counts them and fetches the latest appliance version for
 * the top message and time estimate. On postback it parses the IDs, selects the matching hosts and
 * keeps those that report they can be upgraded. For each kept host it saves an upgrade task and a
 * system event in its own transaction, then wakes the upgrade scheduler and closes the dialog.
 * Every normal exit of processRequest returns true; only load failures throw ModelException.
 */
package com.dranotix.manager.webclient.screens;

import com.microsoft.sqlserver.jdbc.StringUtils;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.VirtualApplianceSVMUpgradeTask;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpgradeApplianceSVMBean extends ModalBean {
    /**
     * Comma-separated host ID list as received; hostNumber counts its tokens and feeds the time
     * estimate.
     */
    private String hostIDs = null;
    private int hostNumber = 0;
    private String upgradeApplianceSVMVersion = "";

    public static final int DIALOG_DEFAULT_HEIGHT = 450;
    public static final int DIALOG_DEFAULT_WIDTH = 550;
    
    /**
     * Minutes per host used by getEstimateTimeMessage; e.g. 3 hosts give an estimate of 30
     * minutes.
     */
    public static final int ESTIMATE_RUNTIME_IN_MINUTES = 10;

    @Override
    public boolean processRequest() throws ModelException {
        // Without this right the dialog shows an error, and nothing is read or saved.
        if (!can(Rights.Right.MANAGE_VIRTUAL)) {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }

        if (isPostback()) {
            // When the box is unchecked, tasks are marked to ignore alarms, because the flag is
            // stored negated at task creation.
            boolean checkNSXAlarms = getParameterAsBoolean("chkboxCheckNSXAlarm");
            if (!isParameterNull("hostID")) {
                hostIDs = getParameterAsString("hostID");
                if (StringUtils.isEmpty(hostIDs)) {
                    log.warn("No hostID need to process.");
                    onloadClose();
                    return true;
                }
                // hostNumber counts raw tokens, including ones that later fail to parse, and
                // String.split drops trailing empty tokens, so "5,7," counts 2.
                hostNumber = hostIDs.split(",").length;
                String[] hostLists = hostIDs.split(",");
                hostNumber = hostLists.length;
                List<Integer> hostListsInteger = new ArrayList<Integer>();
                // IDs are trimmed before parsing; with "12, x, 7" the list gets 12 and 7, and x is
                // logged and skipped.
                for (String hostId : hostLists) {
                    try {
                        hostListsInteger.add(Integer.parseInt(hostId.trim()));
                    } catch (NumberFormatException e) {
                        log.warn("Invalid hostID " + hostId + ", skip it.");
                    }
                }

                // no host need to process
                if (hostListsInteger.isEmpty()) {
                    log.warn("No valid hostID need to process." + hostIDs);
                    onloadClose();
                    return true;
                }

                List<Host> esxiHostList = null;
                Map<Integer, Host> esxiDSVAMap = new HashMap<Integer, Host>();

                Criteria criteria = new Criteria();
                // A single IN query loads all requested hosts at once; IDs with no matching
                // visible host simply drop out.
                criteria.setWhere(new Where("HostID", Where.IN, Types.Type.INTEGER, hostListsInteger));

                // Get all ESXi host available to process appliance SVM
                // upgrade
                try (TNConnection connection = context.beginConnection()) {
                    esxiHostList = HostPeer.doSelectNoHiddenNoExtensions(criteria, connection);
                    if (esxiHostList.isEmpty()) {
                        log.warn("No host existed. Input hostIDs: " + hostIDs);
                        onloadClose();
                        return true;
                    }

                    // Hosts that cannot be upgraded get no map entry, and the second loop skips
                    // any host without one; each kept host maps to its cached appliance, whose
                    // host ID becomes the task's appliance ID.
                    for (Host esxiHost : esxiHostList) {
                        if (!esxiHost.canUpgradeApplianceSVM(connection)) {
                            log.warn("This ESXi host is not available to do upgrade, skip upgrade process. " + esxiHost);
                            continue;
                        }
                        esxiDSVAMap.put(esxiHost.getHostID(), esxiHost.getCachedDsva(connection));
                    }
                } catch (SQLException e) {
                    log.error("Fail to load ESXi Host.", e);
                    throw new ModelException("Fail to load ESXi Host", e);
                }

                for (Host esxiHost : esxiHostList) {
                    Integer esxiId = esxiHost.getHostID();
                    if (!esxiDSVAMap.containsKey(esxiId))
                        continue;
                    Integer applianceHostId = esxiDSVAMap.get(esxiId).getHostID();

                    // Each host gets its own transaction, so a failure for one host is logged and
                    // the loop moves on to the next host, leaving earlier commits in place.
                    TNTransaction transaction = null;
                    try {
                        transaction = context.beginTransaction();

                        VirtualApplianceSVMUpgradeTask task = new VirtualApplianceSVMUpgradeTask();
                        task.setESXHostID(esxiId);
                        task.setESXHostName(esxiHost.getHostname());
                        task.setApplianceHostID(applianceHostId);
                        task.setCreateDate(new Date());
                        task.setApplianceSVMUpgradeIgnoreAlarms(!checkNSXAlarms);
                        task.save(transaction);

                        // The event is saved in the same transaction as the task, so both are
                        // committed together.
                        SystemEventPeer.saveEvent(SystemEvent.Type.APPLIANCE_SVM_UPGRADE_REQUESTED, Host.class,
                                esxiId, esxiHost.getHostname(),
                                new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.applianceSVMUpgradeRequested",
                                        new Object[] { esxiHost.getHostname() }),
                                transaction);
                        context.commit(transaction);
                    } catch (ObjectNotFoundSQLException e) {
                        log.warn("ESXi host record not found, skip the upgrade appliance SVM action on ESXi host: "
                                + esxiId, e);
                    } catch (Exception e) {
                        log.error("Some error occur when creating appliance SVM upgrade task on ESXi host: " + esxiId,
                                e);
                    } finally {
                        if (transaction != null)
                            context.rollback(transaction);
                    }
                }

                // Wake up the scheduler
                Scheduler.poke(JobScheduler.Type.APPLIANCE_SVM_UPGRADE, null, context.getTenantInfo());

                // The scheduler poke above runs once after the loop, even when no task was saved,
                // and the dialog then closes.
                onloadClose();
                return true;
            }
            else {
                log.warn("No hostID need to process.");
                onloadClose();
                return true;
            }
        }
        else {
            // First load only counts the IDs; they are parsed and checked on postback.
            this.hostIDs = getParameterAsString("hostIDs");
            this.hostNumber = this.hostIDs.split(",").length;
            // get latest ESXi appliance SVM version
            try (T0Connection t0Connection = context.beginT0Connection()) {
                // The version fills getTopMessage; a failure here stops the dialog with a
                // ModelException.
                this.upgradeApplianceSVMVersion = AgentInstallerPeer.getLatestApplianceWithinESXVersion5(t0Connection).getVersion();
            } catch (Exception e) {
                log.error("Fail to get latest appliance version.", e);
                throw new ModelException("Error loading latest appliance version", e);
            }
        }
        return true;
    }

    @Override
    public String getTitle() {
        return rm.getString("upgradeApplianceSVM.title");
    }

    public String getTopMessage() {
        // Shows the version loaded on first load; on a postback request it stays the empty string.
        return rm.format("upgradeApplianceSVM.top.message", new Object[] { this.upgradeApplianceSVMVersion });
    }

    public String getEstimateTimeMessage() {
        return rm.format("upgradeApplianceSVM.estimate.message", new Object[] { this.hostNumber * ESTIMATE_RUNTIME_IN_MINUTES });
    }

    public String getHostIDs() {
        return hostIDs;
    }
}
