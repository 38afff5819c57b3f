/*
 * Backs a modal dialog that shows an application control event beside the rule for the same
 * software in its host's effective ruleset, and changes that rule on save. processRequest loads
 * the event and its host. When the host has an effective ruleset, it loads the ruleset, notes
 * whether it is shared, collects the ids of the hosts using it, and looks up the matching rule.
 * When no host is found, it only flags the host as deleted and resolves a name for it. On a SAVE
 * postback the submitted option becomes an allow or block Action, and
 * AppControlEventChangeRuleCommand runs with the loaded state. The text getters format messages
 * from the fields processRequest filled.
 */
package com.pelsavio.ds.appcontrol.models;

import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.core.command.AppControlEventChangeRuleCommand;
import com.pelsavio.ds.appcontrol.db.AppControlEventPeer;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlRule;
import com.pelsavio.ds.appcontrol.db.AppControlRulePeer;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.appcontrol.events.AppControlEventConstants;
import com.pelsavio.ds.appcontrol.events.AppControlJSONEvent;
import com.pelsavio.ds.appcontrol.rest.object.drift.Action;
import com.pelsavio.ds.appcontrol.rules.FileRuleInfo;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AppControlEventChangeRuleViewerBean extends ModalBean {

    private AppControlJSONEvent appControlEvent = null;
    private AppControlHost acHost = null;
    private AppControlRuleset appControlRuleset = null;
    private AppControlRule appControlRule = null;
    private boolean isSharedRuleset = false;
    private boolean isHostDeleted = false;
    /**
     * Ids of every host using the effective ruleset. It is null when the host has no ruleset, and
     * its size is the host count shown in the shared-ruleset consequence text.
     */
    private List<Integer> hostsEffectedByRulesetSet = null;
    private Long appControlEventID = 0L;
    private String effectiveRulesetName = "";
    private String eventHostName = "";
    
    /**
     * Option codes posted as modifyWhiteList. createRuleChangeAction maps 0 and 2 to allow and 1
     * and 3 to block.
     */
    public static final int UI_ALLOW_SOFTWARE = 0;
    public static final int UI_BLOCK_SOFTWARE = 1;
    public static final int UI_CONVERT_TO_ALLOW_SOFTWARE = 2;
    public static final int UI_CONVERT_TO_BLOCK_SOFTWARE = 3;

    public static final int DIALOG_DEFAULT_WIDTH = 700;
    public static final int DIALOG_DEFAULT_HEIGHT = 654;

    public boolean processRequest() throws ModelException {
        
        appControlEventID = getParameterAsLongObj("appControlEventID");
        
        // Any failure during loading is logged and rethrown as a ModelException, so the save step
        // never runs with partly loaded fields.
        try (TNConnection con = context.beginConnection()) {
            appControlEvent = AppControlEventPeer.retrieveByPK(appControlEventID, con);
            Integer hostID = appControlEvent.getHostID();
            
            Criteria criteria = new Criteria();
            criteria.where("HostID", hostID);
            // Only the first matching host is used. A null or empty result takes the deleted-host
            // branch.
            List<Host> hosts = HostPeer.doSelectNoHidden(criteria, con);
            if (hosts != null && !hosts.isEmpty()) {
                Host host = hosts.get(0);
                eventHostName = host.getHostname();
                
                acHost = (AppControlHost)host.getExtension(AppControlPluginConstants.NAMESPACE);
                // A null effective ruleset id leaves the ruleset, the rule and the affected-host
                // list null and isSharedRuleset false. Getters that read the ruleset or the rule
                // then must not be called.
                Long rulesetID = acHost.getEffectiveRulesetID(con);
                if (rulesetID != null) {
                    appControlRuleset = AppControlRulesetPeer.retrieveByPK(rulesetID, con);
                    effectiveRulesetName = appControlRuleset.getName();
                    isSharedRuleset = appControlRuleset.isShared();
                    hostsEffectedByRulesetSet = new ArrayList<>(AppControlRulesetPeer.getHostIDsWithRuleset(
                            appControlRuleset.getRulesetID(), con));
                    // findRule reads appControlRuleset, so it has to run after the ruleset is
                    // assigned.
                    appControlRule = findRule(con);
                }
            } else {
                // A deleted host has no extension or ruleset, so only its name is resolved, for
                // the host-not-exist message.
                isHostDeleted = true;
                eventHostName = new HostNameProvider(con).getName(hostID, locale);
            }
        }
        catch (Exception ex) {
            log.error("Unable to load app control event: " + appControlEventID, ex);
            throw new ModelException("Unable to load app control event", ex);
        }
        
        // The load above runs on every request, so the command always receives state read within
        // the same request. hasAppControlRule tells the command whether a rule for this software
        // already exists.
        if (isPostback() && isCommand("SAVE")) {
            try {
                    AppControlEventChangeRuleCommand saveCommand = new AppControlEventChangeRuleCommand(
                            appControlEvent, createRuleChangeAction(getParameterAsInteger("modifyWhiteList")), 
                            acHost, eventHostName, appControlRuleset, hostsEffectedByRulesetSet, hasAppControlRule(), 
                            context);
                    saveCommand.execute();
            } catch (Exception ex) {
                log.error("Unable to change rule for appcontrol event:", ex);
                throw new ModelException("Unable to change rule for appcontrol event", ex);
            }
            // Only reached when execute returns normally, because any failure throws a
            // ModelException first.
            onloadClose();
        }
        return true;
    }

    public boolean canNotActionOnAppControlEventChangeRule() {
        // Returns true when the user lacks the drift review permission, which means the change
        // controls should be refused.
        return !Security.can(context, AppControlPluginConstants.APP_CONTROL_DRIFT_REVIEW);
    }
    
    public String getAllowWhiteListText() {
        // The ruleset name goes in parentheses, or the suffix is empty when no ruleset was loaded.
        // For example, ruleset "Web" gives "(Web)".
        String rulesetName = appControlRuleset == null ? "" : "(" + appControlRuleset.getName() + ")";
        return rm.format("changeRules.label.createInLocalRuleset", new Object[] {"allow", rulesetName});
    }
    
    public AppControlJSONEvent getAppControlEvent() {
        return appControlEvent;
    }
    
    public Long getAppControlEventID() {
        return appControlEventID;
    }

    public String getBlockWhiteListText() {
        String rulesetName = appControlRuleset == null ? "" : "(" + appControlRuleset.getName() + ")";
        return rm.format("changeRules.label.createInLocalRuleset", new Object[] {"block", rulesetName});
    }

    public String getChangeRuleConsequenceText() {
        // A shared ruleset message names the HTML-encoded ruleset and the number of hosts using
        // it, for example 3 hosts. Otherwise the message names only the encoded host.
        if (isSharedRuleset) {
            return rm.format("modify.shared.ruleset.change.rule.consequence", new Object[]{
                            EncodingUtilities.encodeHTML(effectiveRulesetName), hostsEffectedByRulesetSet.size()});
        }
        return rm.format("modify.notShared.ruleset.change.rule.consequence", new Object[]{
                        EncodingUtilities.encodeHTML(eventHostName)});
    }

    public String getConvertWhiteListText() {
        // Flips the current action: "allow" in any case becomes "block", and any other value
        // becomes "allow". This needs both a rule and a ruleset, so call it only when
        // hasAppControlRule is true.
        String toAction = "allow".equalsIgnoreCase(appControlRule.getAction()) ? "block" : "allow";
        return rm.format("changeRules.label.convertInLocalRuleset",
                new Object[] { appControlRule.getAction(), toAction , "(" + appControlRuleset.getName() + ")" });
    }

    /**
     * Like the convert text, this needs a loaded rule and ruleset.
     */
    public String getDeleteWhiteListText() {
        return rm.format("changeRules.label.deleteInLocalRuleset",
                new Object[] { appControlRule.getAction(), "(" + appControlRuleset.getName() + ")" });
    }

    public String getEventDateText() {
        return DateUtilities.getDatetimeWithSeconds(context, appControlEvent.getLogDate());
    }
    
    /**
     * Needs a loaded rule, since it reads the rule's last change date.
     */
    public String getRuleDateText() {
        return DateUtilities.getDatetimeWithSeconds(context, appControlRule.getLastChangeDate());
    }

    public String getHostName() {
        return eventHostName;
    }

    public String getHostNotExistDescriptionMessage() {
        return rm.format("modify.ruleset.change.host.not.exist.description", new Object[] {
            EncodingUtilities.encodeHTML(eventHostName)
        });
    }

    public String getMoreRecentRuleText() {
        // A block rule selects the block text. An allow rule, or no rule at all, selects the allow
        // text.
        if (hasBlockRule()) {
            return rm.format("changeRules.BlockRuleForHash", new Object[]{appControlEvent.getSHA256()});
        } else {
            return rm.format("changeRules.AllowRuleForHash", new Object[]{appControlEvent.getSHA256()});
        }
    }

    public String getSoftwareExecutionInformationText() {
        // Events blocked as not in the whitelist report the unknown-software blocking setting: off
        // for a detect-only event, on otherwise. Other events get a shared-ruleset message naming
        // the file, host and ruleset, or the block-rule text for the hash.
        if(isUnrecognizedSoftware()) {
            if(isAllowEvent()) {
                return rm.format("modify.ruleset.unrecognized.software.execution.info", 
                        new Object[] { 
                            rm.getString("settings.configuration.appControlBlockUnknownSoftware.off")
                        } 
                    );
            } else {
                return rm.format("modify.ruleset.unrecognized.software.execution.info", 
                        new Object[] { 
                            rm.getString("settings.configuration.appControlBlockUnknownSoftware.on")
                        } 
                    );
            }
        } else {
            if(isSharedRuleset) {
                return rm.format("modify.shared.ruleset.software.execution.info", 
                        new Object[] { 
                            appControlEvent.getFilename(), 
                            rm.getString("changeRules.blocked"), 
                            eventHostName, 
                            effectiveRulesetName
                        } 
                    );
            } else {
                return rm.format("changeRules.BlockRuleForHash", new Object[]{appControlEvent.getSHA256()});
            }       
        }
    }

    public String getUserPremissionMessage() {
        return rm.getString("modify.ruleset.premission.denied");
    }

    public boolean hasAppControlRule() {
        return appControlRule != null;
    }

    public boolean hasBlockRule() {
        return appControlRule != null && "block".equalsIgnoreCase(appControlRule.getAction());
    }

    public boolean isAllowEvent() {
        return (appControlEvent.getOperation().equals(AppControlEventConstants.OperationType.OPERATION_DETECT_ONLY)) ;
    }

    public boolean isHostForEventDeleted() {
        return isHostDeleted;
    }

    private boolean isUnrecognizedSoftware() {
        return (appControlEvent.getBlockReason().equals(AppControlEventConstants.BlockReason.BLOCK_REASON_NOT_IN_WHITELIST));
    }

    private AppControlRule findRule(final TNSession con) throws SQLException {
        // Rules in a file ruleset are matched on hash, path, size and file name. Rules in other
        // rulesets are matched on SHA-256 alone. Both lookups use the ruleset's id and current
        // version.
        return appControlRuleset.isFileRuleset() ? findFileRule(con) : findHashRule(con);
    }

    private AppControlRule findHashRule(final TNSession con) throws SQLException {
        return AppControlRulePeer.retrieveRule(
                appControlRuleset.getRulesetID(),
                appControlRuleset.getVersion(),
                appControlEvent.getSHA256(),
                con
        );
    }

    private AppControlRule findFileRule(final TNSession con) throws SQLException {
        FileRuleInfo ruleInfo = new FileRuleInfo(appControlEvent.getSHA256(), appControlEvent.getPath(), appControlEvent.getSize(), appControlEvent.getFilename());
        AppControlRule eventRule = AppControlRulePeer.retrieveRuleDetails(
                appControlRuleset.getRulesetID(),
                appControlRuleset.getVersion(),
                ruleInfo,
                con
        );
        return eventRule;
    }
    
    private Action createRuleChangeAction(int modifyRuleset) {
        
        final Action ruleChangeAction;
        // An unknown option code throws a RuntimeException, which the save step wraps in a
        // ModelException.
        switch (modifyRuleset) {
            case UI_CONVERT_TO_BLOCK_SOFTWARE:
                ruleChangeAction = Action.fromValue("block");
                break;
            case UI_ALLOW_SOFTWARE:
            case UI_CONVERT_TO_ALLOW_SOFTWARE:
                ruleChangeAction = Action.fromValue("allow");
                break;
            case UI_BLOCK_SOFTWARE:
                ruleChangeAction = Action.fromValue("block");
                break;
            default: throw new RuntimeException("Invalid Action");
        }
        return ruleChangeAction;
    }
}
