/*
 * Lets a security-profile wizard carry a chosen set of Log Inspection rules from one page to the
 * next and then save them. Two flags decide whether rules assigned to a host and rules recommended
 * for it are copied. copyProperties gathers those rules into a name-sorted list. getHiddenList and
 * parsePostback carry that list across posts through form fields. save and generateSummary then
 * read the same list, so the flags and list must be filled before they run.
 */
package com.pelsavio.ds.loginspection.models;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.BaseCommonBean;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.SecurityProfileSaveCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileSystemSetting;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Log Inspection Security Profile Wizard Plugin.
 * <p>
 * This class is used to implement the Log Inspection related interface
 * for the Security Profile Wizard.
 */
public class LogInspectionSecurityProfileWizardPlugin
        extends SecurityProfileSaveCommand.SecurityProfileWizardPlugin {
    /**
     * Both flags start true, so each copy option stays on unless init finds the module not visible
     * or a post-back clears it; they gate copyProperties, generateSummary and getHiddenList.
     */
    private boolean copyAssignedLogInspectionRules = true;
    private boolean copyRecommendedLogInspectionRules = true;
    /**
     * Rules the wizard will assign, in name order; filled by parsePostback or copyProperties and
     * read by save, generateSummary and getHiddenList.
     */
    private List<LogInspectionRule> logInspectionRules =
            new ArrayList<LogInspectionRule>();
    /**
     * Name-ordered buffer that sorts rules before they are copied into the list; because the
     * comparator looks only at names, two rules with equal names count as one and only the first
     * added is kept.
     */
    TreeSet<LogInspectionRule> sortLogInspectionRules =
            new TreeSet<LogInspectionRule>(
                    (o1, o2) -> (o1.getName().compareTo(o2.getName())));

    /**
     * Initialize member variables such as Checkboxes, etc...
     */
    public void init(boolean userChooseToHideUnlicensedModules,
                     ILimitedContext context
    ) {
        // When the module is not visible for this context, both copy options are switched off, so
        // nothing is gathered, summarised or posted back for it.
        if (!ManagerGlobals.isVisible(
                LogInspectionPluginConstants.LI,
                userChooseToHideUnlicensedModules,
                context)) {
            this.copyAssignedLogInspectionRules = false;
            this.copyRecommendedLogInspectionRules = false;
        }
    }

    /**
     * Parses form values from post-back (e.g., Checkboxes, dropdowns, hidden fields, etc...)
     */
    public void parsePostback(BaseCommonBean bean) {
        // These parameter names match the checkbox names built in getCheckboxList, so the checked
        // state returns with the form.
        copyRecommendedLogInspectionRules =
                bean.getParameterAsBoolean("copyrecommendedloginspectionrules");
        copyAssignedLogInspectionRules =
                bean.getParameterAsBoolean("copyassignedloginspectionrules");

        // These ids and the matching name fields are the hidden fields written by getHiddenList;
        // together they carry the selected rules across posts.
        String[] loginspectionruleids =
                bean.getParameterValues("loginspectionruleids");
        if (loginspectionruleids != null) {
            //load the selected Log Inspection Rules into the list based on the IDs.
            for (int x = 0; x < loginspectionruleids.length; x++) {
                // Only the ID and name are set: the name because the TreeSet orders by it, the ID
                // because save writes it. new Integer throws NumberFormatException for a
                // non-numeric id. Example: id "7" with loginspectionrulename_7 = "Foo" gives rule
                // 7 named Foo.
                LogInspectionRule logInspectionRule = new LogInspectionRule();
                logInspectionRule.setLogInspectionRuleID(new Integer(loginspectionruleids[x]));
                logInspectionRule.setName(
                        bean.getParameterAsString("loginspectionrulename_"
                                + loginspectionruleids[x]));
                sortLogInspectionRules.add(logInspectionRule);
            }
            // Appending the sorted set turns its name order into list order.
            logInspectionRules.addAll(sortLogInspectionRules);
        }
    }

    /**
     * Copies Security Profile copied properties from a host
     *
     * @throws SQLException
     */
    public void copyProperties(Integer hostID, TNSession session) throws SQLException {

        //get the log inspection rules for the host
        Criteria crit = new Criteria();
        // Both maps are keyed by rule ID, so a rule reached through more than one query is held
        // once per map.
        HashMap<Integer, LogInspectionRule> assignedLogInspectionRulesMap =
                new HashMap<Integer, LogInspectionRule>();
        HashMap<Integer, LogInspectionRule> recommendedLogInspectionRulesMap =
                new HashMap<Integer, LogInspectionRule>();
        if (copyAssignedLogInspectionRules) {
            //Host Specific Moniker
            crit.clear();
            // Rules assigned directly to the host; each joined rule row is read from the
            // "loginspectionrules" property.
            crit.where("hostloginspectionrules", "HostID", Where.Operator.EQUAL,
                    Types.INTEGER, hostID);
            crit.join(LogInspectionRule.class);
            List<HostLogInspectionRule> hostLogInspectionRules =
                    HostLogInspectionRulePeer.doSelect(crit, session);
            for (HostLogInspectionRule hostLogInspectionRule : hostLogInspectionRules) {
                LogInspectionRule logInspectionRule = ((LogInspectionRule)
                        hostLogInspectionRule.getProperties().get("loginspectionrules"));
                //Log inspection rules are unique on ID so you can safely use the id as the key
                assignedLogInspectionRulesMap.put(
                        logInspectionRule.getLogInspectionRuleID(), logInspectionRule);
            }

            //Security Profile Specific Moniker
            Host host = HostPeer.retrieveByPK(hostID, session);
            // A host without a security profile adds only its own assignments; otherwise the
            // profile's rules are added too, replacing any host entry with the same ID.
            if (host.getSecurityProfileID() != null) {
                // The shared Criteria is cleared before each query so filters and joins from the
                // last query do not carry over.
                crit.clear();
                crit.where(SecurityProfileLogInspectionRule.TABLE_NAME, "SecurityProfileID", Where.EQUAL,
                        Types.INTEGER, host.getSecurityProfileID());
                crit.join(LogInspectionRule.class);
                List<SecurityProfileLogInspectionRule> securityProfileLogInspectionRules =
                        SecurityProfileLogInspectionRulePeer.doSelect(crit, session);
                for (SecurityProfileLogInspectionRule securityProfileLogInspectionRule :
                        securityProfileLogInspectionRules) {
                    LogInspectionRule logInspectionRule = ((LogInspectionRule)
                            securityProfileLogInspectionRule.getProperties().get("loginspectionrules"));
                    assignedLogInspectionRulesMap.put(
                            securityProfileLogInspectionRule.getLogInspectionRuleID(),
                            logInspectionRule);
                }
            }
        }

        //get the recommended log inspection rules
        if (copyRecommendedLogInspectionRules) {
            Set<Integer> hostIDSet = new HashSet<Integer>();
            hostIDSet.add(hostID);
            // Recommendation ids are looked up for this one host, then the matching rule rows are
            // loaded with an IN query.
            Set<Integer> ids = HostRecoMemQuery.getHostObjIDs(hostIDSet,
                    LogInspectionPluginConstants.LOGINSPECTIONRULE, session);
            crit.clear();
            crit.where("loginspectionrules", "LogInspectionRuleID",
                    Where.Operator.IN, Types.INTEGER, ids.toArray());
            List<LogInspectionRule> recommendedLogInspectionRules =
                    LogInspectionRulePeer.doSelect(crit, session);
            for (LogInspectionRule logInspectionRule : recommendedLogInspectionRules) {
                recommendedLogInspectionRulesMap.put(
                        logInspectionRule.getLogInspectionRuleID(), logInspectionRule);
            }
        }

        //merge the maps into one list;
        sortLogInspectionRules.clear();
        // After the clear above, assigned rules go in before recommended ones, so a recommended
        // rule whose name matches an assigned one is dropped. Example: assigned IDs {1,2,3} and
        // recommended {3,4}, all names distinct, give four rules, with rule 3 taken from the
        // assigned map.
        if (copyAssignedLogInspectionRules) {
            sortLogInspectionRules.addAll(assignedLogInspectionRulesMap.values());
        }
        if (copyRecommendedLogInspectionRules) {
            sortLogInspectionRules.addAll(recommendedLogInspectionRulesMap.values());
        }
        // The list is replaced, not appended to, so it holds exactly the merged, name-sorted
        // rules.
        logInspectionRules.clear();
        logInspectionRules.addAll(sortLogInspectionRules);
    }

    /**
     * Saves the selected Log Inspection Rules as assignments of the given Security Profile.
     *
     * @throws SQLException
     */
    public void save(SecurityProfile profile, Integer hostID, TNSession session)
            throws SQLException {

        // One assignment row is saved per listed rule, each set to cover all interface types.
        for (LogInspectionRule logInspectionRule : logInspectionRules) {
            SecurityProfileLogInspectionRule securityProfileLogInspectionRule =
                    new SecurityProfileLogInspectionRule();
            securityProfileLogInspectionRule.setSecurityProfileID(profile.getSecurityProfileID());
            securityProfileLogInspectionRule.setLogInspectionRuleID(logInspectionRule.getLogInspectionRuleID());
            securityProfileLogInspectionRule.setAllInterfaceTypes(true);
            securityProfileLogInspectionRule.save(session);
        }
    }

    /**
     * Saves the Log Inspection settings of the given map as
     * "SecurityProfileSystemSetting" entries of the Security Profile.
     *
     * @throws SQLException
     */
    public void saveSettings(SecurityProfile profile, Integer hostID,
                             Map<SystemSetting, String> settingValueMap,
                             TNSession session) throws SQLException {
        for (SystemSetting setting : settingValueMap.keySet()) {
            //only settings in the Log Inspection namespace belong to this plugin
            if (setting.getUniqueKey().startsWith(
                    LogInspectionPluginConstants.NAMESPACE.getNamespace())) {
                // Each matching setting becomes one profile setting row holding the map's value
                // for that setting.
                SecurityProfileSystemSetting policyBridge = new SecurityProfileSystemSetting();
                policyBridge.setSecurityProfileID(profile.getSecurityProfileID());
                policyBridge.setSystemSettingID(setting.getSystemSettingID());
                policyBridge.setValue(settingValueMap.get(setting));
                policyBridge.save(session);
            }
        }
    }

    /**
     * Builds a summary from the Security Profile Edits made
     */
    public void generateSummary(StringBuilder summary, Locale locale) {
        // Nothing is written when both copy options are off. Otherwise a header line is written,
        // followed by one line per rule name, each indented by three no-break spaces and ended
        // with CRLF. An empty list gets a single indented "none" line instead.
        if (copyAssignedLogInspectionRules || copyRecommendedLogInspectionRules) {
            ResourceManager rm = ResourceManager.getInstance
                    (locale, LogInspectionPluginConstants.NAMESPACE);
            summary.append(rm.getString("securityProfileWizard.logInspectionRules") + "\r\n");

            if (logInspectionRules.size() > 0) {
                for (LogInspectionRule logInspectionRule : logInspectionRules) {
                    summary.append("\u00a0\u00a0\u00a0"
                            + logInspectionRule.getName() + "\r\n");
                }
            } else {
                summary.append("\u00a0\u00a0\u00a0"
                        + PlatformResources.NONE.getString(locale) + "\r\n");
            }
        }
    }

    /**
     * Returns the settings to be displayed in the checkbox section of the
     * Security Profile Edit Page
     */
    public List<SecurityProfileSaveCommand.SecurityProfileCheckbox>
    getCheckboxList(boolean userChooseToHideUnlicensedModules,
                    ILimitedContext context) {
        List<SecurityProfileSaveCommand.SecurityProfileCheckbox> list =
                new ArrayList<SecurityProfileSaveCommand.SecurityProfileCheckbox>();

        // Both checkboxes share one visibility test and take their checked state from the current
        // flags. They use the parameter names that parsePostback reads back.
        list.add(new SecurityProfileSaveCommand.SecurityProfileCheckbox("copyassignedloginspectionrules",
                new Resource(LogInspectionPluginConstants.NAMESPACE, "securityProfileWizard.copyAssignedLogInspectionRules"),
                ManagerGlobals.isVisible(LogInspectionPluginConstants.LI,
                        userChooseToHideUnlicensedModules, context),
                copyAssignedLogInspectionRules,
                false));
        list.add(new SecurityProfileSaveCommand.SecurityProfileCheckbox("copyrecommendedloginspectionrules",
                new Resource(LogInspectionPluginConstants.NAMESPACE, "securityProfileWizard.copyRecommendedLogInspectionRules"),
                ManagerGlobals.isVisible(LogInspectionPluginConstants.LI,
                        userChooseToHideUnlicensedModules, context),
                copyRecommendedLogInspectionRules,
                false));
        return list;
    }


    /**
     * Returns the settings to be displayed in the hidden area of the
     * Security Profile Edit Page
     */
    public List<SecurityProfileSaveCommand.SecurityProfileHidden>
    getHiddenList(boolean userChooseToHideUnlicensedModules,
                  ILimitedContext context) {
        List<SecurityProfileSaveCommand.SecurityProfileHidden> list =
                new ArrayList<SecurityProfileSaveCommand.SecurityProfileHidden>();
        // Hidden fields are emitted only when the module is visible and at least one copy option
        // is on. Each rule gives two fields, so rule 7 named Foo yields loginspectionruleids=7 and
        // loginspectionrulename_7=Foo, which parsePostback turns back into a rule.
        if (ManagerGlobals.isVisible(LogInspectionPluginConstants.LI,
                userChooseToHideUnlicensedModules, context)
                && (copyRecommendedLogInspectionRules || copyAssignedLogInspectionRules)) {
            for (LogInspectionRule logInspectionRule : logInspectionRules) {
                list.add(new SecurityProfileSaveCommand.SecurityProfileHidden("loginspectionruleids", logInspectionRule.getLogInspectionRuleID().toString()));
                list.add(new SecurityProfileSaveCommand.SecurityProfileHidden("loginspectionrulename_" + logInspectionRule.getLogInspectionRuleID(), logInspectionRule.getName()));
            }
        }
        return list;
    }

}
