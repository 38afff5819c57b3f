/*
 * Defines a host-linked WARNING alert that is current while a payload filter is assigned but has
 * been neither user-edited nor overridden. Its is-current hook walks two assignment lists from
 * AlertDataNetwork. A direct host assignment adds its own host ID. A security profile assignment
 * adds every host that the shared data maps to that profile. evaluateOverridePresent decides
 * whether any payload filter override names the filter. Only the is-current hook is installed, and
 * the type does not override isDismissible.
 */
package com.pelsavio.ds.network.alerts;

import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.view.LightPayloadFilter2;
import com.pelsavio.ds.platform.objects.alerts.IAlertData;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataShared;
import com.pelsavio.ds.platform.objects.alerts.IAlertProcessingAlgorithm;
import com.pelsavio.ds.platform.objects.alerts.IBindIDOverrideSet;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.util.List;
import java.util.Set;

public class AlertTypePayloadFilterRequiresConfiguration extends AlertTypeDPI {
    @Override
    public String getKey() {
        return("all.alertTypes.payloadFilterRequiresConfiguration");
    }

    @Override
    public void setExtensionPoints(IAlertProcessingAlgorithm alg) {
        alg.setIsCurrentExtensionPoint(new IsCurrentPayloadFilterRequiresConfiguration());
    }

    protected static class IsCurrentPayloadFilterRequiresConfiguration implements IAlertProcessingAlgorithm.IsCurrentExtensionPoint<Integer> {
        @Override
        public IAlertProcessingAlgorithm.IsCurrentReturnData isCurrent(Integer bindID, IAlertDataShared sharedData, IAlertData moduleData, IAlertProcessingAlgorithm.IsStoredReturnData isStoredReturnData, TNSession tnSession) throws Exception {
            // The cast requires AlertDataNetwork as module data; any other type throws
            // ClassCastException.
            AlertDataNetwork modData = (AlertDataNetwork)moduleData;
            IAlertProcessingAlgorithm.IsCurrentReturnData returnData = new IAlertProcessingAlgorithm.IsCurrentReturnData();

            // The flag is reassigned for each matching assignment before it is read, so a value
            // from an earlier assignment never carries over.
            boolean ruleOverriden = false;

            for (HostPayloadFilter2 bridge : modData.getHostPayloadFilters()) {
                if (bridge.getPayloadFilter2ID().equals(bindID)) {
                    // The filter must be present in the ID-to-filter map, because its user-edited
                    // flag and its ID are read next.
                    LightPayloadFilter2 payloadFilter = modData.getMapPayloadFilterIDToPayloadFilter().get(bridge.getPayloadFilter2ID());
                    ruleOverriden = evaluateOverridePresent(modData.getPayloadFilterOverrides(), payloadFilter);
                    // Example: for bind ID 12 assigned to host 4, with filter 12 not user-edited
                    // and no override naming 12, host 4 is added. If an override with ID 12
                    // exists, host 4 is skipped.
                    if (!payloadFilter.getUserEdited() && !ruleOverriden) {
                        returnData.isAlertCurrent = true;
                        returnData.currentHostIDs.add(bridge.getHostID());
                    }
                }
            }
            for (SecurityProfilePayloadFilter2 bridge : modData.getSecurityProfilePayloadFilters()) {
                if (bridge.getPayloadFilter2ID().equals(bindID)) {
                    LightPayloadFilter2 payloadFilter = modData.getMapPayloadFilterIDToPayloadFilter().get(bridge.getPayloadFilter2ID());
                    ruleOverriden = evaluateOverridePresent(modData.getPayloadFilterOverrides(), payloadFilter);
                    if (!payloadFilter.getUserEdited() && !ruleOverriden) {
                        // A profile assignment fans out to the hosts mapped to that profile; for
                        // example, profile 2 mapped to {4, 6} adds both hosts.
                        Set<Integer> hostIDs = sharedData.getMapSecurityProfileIDToHostID().get(bridge.getSecurityProfileID());
                        // A profile with no entry in the map adds nothing and does not mark the
                        // alert current.
                        if (hostIDs != null) {
                            returnData.isAlertCurrent = true;
                            for (Integer hostID : hostIDs) {
                                returnData.currentHostIDs.add(hostID);
                            }
                        }
                    }
                }
            }
            return(returnData);
        }
    }

    @Override
    public Severity getSeverity() {
        return(Severity.WARNING);
    }

    @Override
    public boolean isLinkedToHosts() {
        return(true);
    }

    @Override
    public IBindIDOverrideSet<Integer> getBindIDOverrideSet() {
        // Returns a new PayloadBindIDOverrideSet on every call.
        return(new PayloadBindIDOverrideSet());
    }

    /**
     * Returns true at the first override whose payload filter ID equals the filter's. It compares
     * int values, so separate Integer objects holding the same number still match. A null or empty
     * list yields false.
     */
    static boolean evaluateOverridePresent(List<PayloadFilter2Override> payloadFilterOverrides, LightPayloadFilter2 payloadFilter) {
        boolean overridePresent = false;

        if (payloadFilterOverrides != null && !payloadFilterOverrides.isEmpty()) {
            for (PayloadFilter2Override curOverride : payloadFilterOverrides) {
                // Both IDs are unboxed, so each override and the filter need a non-null ID.
                if (curOverride.getPayloadFilter2ID().intValue() == payloadFilter.getPayloadFilter2ID().intValue()) {
                    overridePresent = true;
                    break;
                }
            }
        }

        return(overridePresent);
    }
}
