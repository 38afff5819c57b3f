/*
 * Dialog that sets which rule context applies to one or more payload-filter rules (mode 0) or
 * packet-filter rules (mode 1). It applies the change either directly on the rule rows or through
 * overrides scoped to a host or a security profile. processRequest reads the request parameters
 * into fields on every call. On a postback it checks rights, runs the matching apply method and
 * closes the dialog. It then always reloads the list of rule contexts and, for a single rule, the
 * current assignment to show. The apply methods and load methods share these fields, so the
 * inherit and ruleContextID that a postback submits can be replaced by the values loaded
 * afterwards.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.OverrideUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.PacketFilterSaveCommand;
import com.pelsavio.ds.network.core.command.PayloadFilter2SaveCommand;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.RuleContext;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.network.util.NetworkOverrideUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.List;

public class AssignRuleContextBean extends ModalBean {

    /**
     * True when the change targets overrides for hostID or securityProfileID rather than the rules
     * themselves.
     */
    private boolean isOverride = false;
    /**
     * True means the rule keeps its own context with no override context; false means the override
     * supplies ruleContextID.
     */
    private boolean inherit = true;
    /**
     * Only MODE_PAYLOADFILTER and MODE_PACKETFILTER select a branch; any other value applies and
     * loads nothing.
     */
    private int mode;
    /**
     * Parsed from the comma-delimited ruleIDs parameter; every apply method loops over it and the
     * load methods need exactly one entry.
     */
    private Integer ruleIDs[] = null;
    private String ruleIDsString = "";
    private String ruleName;
    private Integer securityProfileID = null;
    private Integer hostID = null;
    private List<RuleContext> ruleContexts = null;
    /**
     * Submitted value on postback, or after loading, the context currently in effect for a single
     * rule.
     */
    Integer ruleContextID = null;

    public static final int DIALOG_DEFAULT_WIDTH = 400;
    public static final int DIALOG_DEFAULT_HEIGHT = 175;

    public static final int MODE_PAYLOADFILTER = 0;
    public static final int MODE_PACKETFILTER = 1;

    public boolean processRequest() throws ModelException {
        isOverride = getParameterAsBoolean("isOverride");
        mode = getParameterAsInt("mode");
        ruleIDsString = getParameterAsString("ruleIDs");
        // Parsed on every request, including first display, because the load step also needs the
        // IDs.
        ruleIDs = IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(ruleIDsString);
        securityProfileID = getParameterAsInteger("securityProfileID");
        hostID = getParameterAsInteger("hostID");
        if (isPostback()) {
            // On a rights failure it returns before loading, so ruleContexts stays null for that
            // render.
            if (!checkPermissions()) {
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                return true;
            }
            // These two are only read from the request on postback; on first display they come
            // from the load methods.
            inherit = getParameterAsBoolean("inherit");
            ruleContextID = getParameterAsInteger("ruleContextID");
            // The override branches also resolve hostID and securityProfileID, while the direct
            // branches change the shared rule rows.
            if (isOverride) {
                if(mode == MODE_PAYLOADFILTER) {
                    doPayloadFilter2Override();
                } else if (mode ==MODE_PACKETFILTER) {
                    doPacketFilterOverride();
                }
            } else {
                if(mode == MODE_PAYLOADFILTER) {
                    doPayloadFilter2Direct();
                } else if (mode ==MODE_PACKETFILTER) {
                    doPacketFilterDirect();
                }
            }
            // Runs after the apply method even if that method set an error message, and processing
            // continues into the reload.
            onloadClose();
        }
        TNConnection connection = null;
        try {
            connection = context.beginConnection();
            // Loads every rule context without a filter, to fill the selection list.
            ruleContexts = RuleContextPeer.doSelect(new Criteria(), connection);
            if(mode == MODE_PAYLOADFILTER){
                loadPayloadFilter2Data(connection);
            } else if (mode == MODE_PACKETFILTER) {
                loadPacketFilter2Data(connection);
            }
            return true;
        } catch (Exception ex) {
            log.error("Error unable to load data for Assign Rule Contexts: ", ex);
            setMessage(Severity.ERROR,  PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            return true;
        } finally {
            context.close(connection);
        }
    }

    private void loadPayloadFilter2Data(TNSession session) throws Exception {
        // With several rules there is no single current value, so only the MULTIPLE label is set
        // and inherit and ruleContextID keep their defaults or submitted values.
        if (1 == ruleIDs.length) {
            PayloadFilter2 rule = PayloadFilter2Peer.retrieveByPK(ruleIDs[0], session);
            ruleName = rule.getName();
            PayloadFilter2Override override = null;
            // Without a host or profile there is no override scope, so the rule's own context is
            // shown.
            if (null != hostID || null != securityProfileID) {
                override = NetworkOverrideUtilities.getDirectlyAssignedPayloadFilter2Override(rule.getPayloadFilter2ID(), securityProfileID, hostID, session);
            }
            // An override counts only when its overrideRuleContext flag is set; an override that
            // changes other settings still shows inherit true with the rule's own context.
            if (null != override && override.getOverrideRuleContext()) {
                inherit = false;
                ruleContextID = override.getRuleContextID();
            } else {
                inherit = true;
                ruleContextID = rule.getRuleContextID();
            }
        } else {
            ruleName = PlatformResources.MULTIPLE.getString(locale);
        }
    }

    /**
     * Same logic as loadPayloadFilter2Data, applied to packet-filter rules and their overrides.
     */
    private void loadPacketFilter2Data(TNSession session) throws Exception {
        if (1 == ruleIDs.length) {
            PacketFilter rule = PacketFilterPeer.retrieveByPK(ruleIDs[0], session);
            ruleName = rule.getName();
            PacketFilterOverride override = null;
            if (null != hostID || null != securityProfileID) {
                override = NetworkOverrideUtilities.getDirectlyAssignedPacketFilterOverride(rule.getPacketFilterID(), securityProfileID, hostID, session);
            }
            if (null != override && override.getOverrideRuleContext()) {
                inherit = false;
                ruleContextID = override.getRuleContextID();
            } else {
                inherit = true;
                ruleContextID = rule.getRuleContextID();
            }
        } else {
            ruleName = PlatformResources.MULTIPLE.getString(locale);
        }
    }

    /**
     * Each rule gets its own transaction and is committed before the next one starts, so an
     * exception stops the loop while earlier rules stay changed.
     */
    private void doPayloadFilter2Direct() {
        TNTransaction transaction = null;
        try {
            for (Integer ruleID : ruleIDs) {
                transaction = context.beginTransaction();
                PayloadFilter2 pf = PayloadFilter2Peer.retrieveByPK(ruleID, transaction);
                pf.setRuleContextID(ruleContextID);
                PayloadFilter2SaveCommand saveCommand = new PayloadFilter2SaveCommand(pf, null, isEditorMode(), this.context);
                saveCommand.execute();
                context.commit(transaction);
            }
        } catch (Exception ex) {
            log.error("Error unable to perform operation: ", ex);
            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            return;
        } finally {
            // Rolls back the transaction the variable last held, which is the failing rule's
            // transaction when the loop stops early.
            context.rollback(transaction);
        }
    }

    /**
     * Writes directly to packet-filter rows, with the same per-rule transaction and
     * stop-on-failure behaviour as doPayloadFilter2Direct.
     */
    private void doPacketFilterDirect() {
        TNTransaction transaction = null;
        try {
            for (Integer ruleID : ruleIDs) {
                transaction = context.beginTransaction();
                PacketFilter pf = PacketFilterPeer.retrieveByPK(ruleID, transaction);
                pf.setRuleContextID(ruleContextID);
                PacketFilterSaveCommand saveCommand = new PacketFilterSaveCommand(pf, this.context);
                saveCommand.execute();
                context.commit(transaction);
            }
        } catch (Exception ex) {
            log.error("Error unable to perform operation: ", ex);
            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            return;
        } finally {
            context.rollback(transaction);
        }
    }

    /**
     * Builds one override per rule for the current host or profile. The lookup runs on a
     * short-lived connection that is closed before the transaction begins. If no override exists,
     * a new one is created, keyed by rule, host and profile.
     */
    private void doPayloadFilter2Override() {
        TNTransaction t = null;
        TNConnection c = null;
        try {
            for (Integer ruleID : ruleIDs) {
                c = context.beginConnection();
                PayloadFilter2Override override = NetworkOverrideUtilities.getDirectlyAssignedPayloadFilter2Override(ruleID, securityProfileID, hostID, c);
                if (override == null) {
                    override = new PayloadFilter2Override();
                    override.setPayloadFilter2ID(ruleID);
                    override.setHostID(hostID);
                    override.setSecurityProfileID(securityProfileID);
                }
                context.close(c);
                t = context.beginTransaction();

                PayloadFilter2 currentPayloadFilter = PayloadFilter2Peer.retrieveByPK(ruleID, t);

                // The override details are fetched before the override's fields change, and they
                // are passed to notifyAndAuditOverride after the save or delete.
                OverrideUtilities.OverrideDetails overrideDetails = OverrideUtilities.getOverrideForString(currentPayloadFilter.getFullName(), "payloadFilter2Override", this.rm, hostID, securityProfileID, t);

                // With inherit false the override sets the flag and the chosen context; with
                // inherit true both are cleared so the rule's own context applies.
                if (!this.inherit) {
                    override.setOverrideRuleContext(true);
                    override.setRuleContextID(ruleContextID);
                } else {
                    override.setOverrideRuleContext(false);
                    override.setRuleContextID(null);
                }

                // An override left with no effect is deleted rather than saved, so clearing the
                // last setting removes the row.
                if(override.hasEffect()) {
                    override.validate();
                    override.save(t);
                } else {
                    override.delete(t);
                }

                OverrideUtilities.notifyAndAuditOverride(overrideDetails, t);
                context.commit(t);
                // Cleanup happens only after the commit succeeds.
                OverrideUtilities.cleanup(overrideDetails, context);
            }
            // The scheduler is poked once, after all rules have committed; an exception returns
            // before this call.
            pokeScheduler(JobScheduler.Type.HOST);

        } catch (Exception ex) {
            log.error("Error unable to perform operation: ", ex);
            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            return;
        } finally {
            context.rollback(t);
            context.close(c);
        }
    }


    /**
     * Packet-filter version of doPayloadFilter2Override, with the same lookup, transaction,
     * save-or-delete and audit steps.
     */
    private void doPacketFilterOverride() {
        TNTransaction t = null;
        TNConnection c = null;
        try {
            for (Integer ruleID : ruleIDs) {
                c = context.beginConnection();

                PacketFilterOverride override = NetworkOverrideUtilities.getDirectlyAssignedPacketFilterOverride(ruleID, securityProfileID, hostID, c);

                if (override == null) {
                    override = new PacketFilterOverride();
                    override.setPacketFilterID(ruleID);
                    override.setHostID(hostID);
                    override.setSecurityProfileID(securityProfileID);
                }

                context.close(c);

                t = context.beginTransaction();
                PacketFilter currentPacketFilter = PacketFilterPeer.retrieveByPK(ruleID, t);
                OverrideUtilities.OverrideDetails overrideDetails = OverrideUtilities.getOverrideForString(currentPacketFilter.getName(), "packetFilterOverride", this.rm, hostID, securityProfileID, t);

                if (!this.inherit) {
                    override.setOverrideRuleContext(true);
                    override.setRuleContextID(ruleContextID);
                } else {
                    override.setOverrideRuleContext(false);
                    override.setRuleContextID(null);
                }

                if(override.hasEffect()) {
                    override.validate();
                    override.save(t);
                } else {
                    override.delete(t);
                }
                OverrideUtilities.notifyAndAuditOverride(overrideDetails, t);
                context.commit(t);
                OverrideUtilities.cleanup(overrideDetails, context);
            }
            pokeScheduler(JobScheduler.Type.HOST);
        } catch (Exception ex) {
            log.error("Error unable to perform operation: ", ex);
            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_PERFORM.getString(locale));
            return;
        } finally {
            context.rollback(t);
            // The finally block closes the connection only when isConnectionClear reports false
            // for it.
            if (null != c && !c.isConnectionClear()) {
                context.close(c);
            }
        }
    }

    /**
     * For overrides, hostID takes precedence: if it is set, host update rights are checked even
     * when a profile is also given. With neither set, the check fails. Direct edits need the
     * update right for the mode, and an unknown mode fails.
     */
    private boolean checkPermissions() {
        if(isOverride) {
            if (hostID != null) {
                return canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID);
            } else if (securityProfileID != null) {
                return canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, securityProfileID);
            } else {
                return false;
            }
        } else {
            if(mode == MODE_PAYLOADFILTER) {
                return can(NetworkPluginConstants.PAYLOAD_FILTER_UPDATE);
            } else if (mode == MODE_PACKETFILTER) {
                return can(NetworkPluginConstants.PACKET_FILTER_UPDATE);
            }
        }
        return false;
    }

    public boolean getIsOverride() {
        return isOverride;
    }

    public String getRuleIDsString() {
        return ruleIDsString;
    }

    public String getRuleName() {
        return ruleName;
    }

    public Integer getSecurityProfileID() {
        return securityProfileID;
    }

    public Integer getHostID() {
        return hostID;
    }

    public Integer getRuleContextID() {
        return ruleContextID;
    }

    public List<RuleContext> getRuleContexts() {
        return ruleContexts;
    }

    public boolean getInherit() {
        return inherit;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Text for the inherit choice. At profile scope (no hostID), a profile whose inheritance chain
     * has one entry gets the DEFAULT label. Host scope, longer chains and a failed chain lookup
     * all get the INHERITED label.
     */
    public String getInheritedString() {
        if (null == hostID ) {
            try {
                List<Integer> chain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, context);
                if (chain.size() == 1) {
                    return PlatformResources.DEFAULT.getString(locale);
                }
            } catch (SQLException e) {
            }
        }

        return PlatformResources.INHERITED.getString(locale);
    }

}
