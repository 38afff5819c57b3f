/*
 * Carries integrity-rule choices through a security-profile wizard that builds a new profile from
 * an existing host. init and the posted checkboxes decide whether assigned and recommended rules
 * are copied. copyProperties loads the host's rules into a name-sorted list, getHiddenList writes
 * that list into the page as hidden fields, and parsePostback reads it back on the next request.
 * save then links each listed rule to the new profile by ID, saveSettings copies
 * integrity-namespace settings and adjusts the profile's system integrity state, and
 * generateSummary renders the list for the user. The two flags and integrityRules are the state
 * all these steps share.
 */
package com.pelsavio.ds.integrity.models;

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
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.HostIntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.db.IntegrityHostPeer;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.IntegritySecurityProfile;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRulePeer;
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

public class IntegritySecurityProfileWizardPlugin extends SecurityProfileSaveCommand.SecurityProfileWizardPlugin
{
   /**
    * Both flags start true; init turns them off when the integrity module is not visible,
    * parsePostback replaces them with the posted checkbox values, and every later step reads them.
    */
   private boolean copyAssignedIntegrityRules = true;
   private boolean copyRecommendedIntegrityRules = true;
   /**
    * Rule list that save, generateSummary and getHiddenList work from; it is filled only from
    * sortIntegrityRules, so it is in name order.
    */
   private List<IntegrityRule> integrityRules = new ArrayList<IntegrityRule>();
   /**
    * Orders rules by name with String.compareTo, which is case-sensitive; a TreeSet treats
    * comparator-equal elements as one, so of two rules with the same name only the first added is
    * kept.
    */
   TreeSet<IntegrityRule> sortIntegrityRules = new TreeSet<IntegrityRule>((o1,o2)-> o1.getName().compareTo(o2.getName()));

   public void init(boolean userChooseToHideUnlicensedModules, ILimitedContext context) {
      // When ManagerGlobals.isVisible reports the integrity module hidden for this context,
      // nothing is copied and later steps see both flags false.
      if(!ManagerGlobals.isVisible(IntegrityPluginConstants.IM, userChooseToHideUnlicensedModules, context)) {
         copyAssignedIntegrityRules = false;
         copyRecommendedIntegrityRules = false;
      }
   }

   public void parsePostback(BaseCommonBean bean)
   {
      // The posted values replace whatever init set, so the user's checkbox choice decides what is
      // copied.
      copyRecommendedIntegrityRules = bean.getParameterAsBoolean("copyrecommendedintegrityrules");
      copyAssignedIntegrityRules = bean.getParameterAsBoolean("copyassignedintegrityrules");
      // These ids and the matching integrityrulename_<id> values are the hidden fields written by
      // getHiddenList; when none were posted the rule list is left unchanged.
      String[] integrityruleids = bean.getParameterValues("integrityruleids");
      if(integrityruleids != null) {
         for(int x = 0; x < integrityruleids.length; x++) {
            // Only ID and name are restored, which covers what save (ID) and sorting and the
            // summary (name) need; new Integer throws NumberFormatException if an id is not a
            // numeric string.
            IntegrityRule integrityRule = new IntegrityRule();
            integrityRule.setIntegrityRuleID(new Integer(integrityruleids[x]));
            integrityRule.setName(bean.getParameterAsString("integrityrulename_"+integrityruleids[x]));
            sortIntegrityRules.add(integrityRule);
         }
         integrityRules.addAll(sortIntegrityRules);
      }
   }

   public void copyProperties(Integer hostID, TNSession session) throws SQLException
   {
      // One Criteria object is reused for up to three queries, so it is cleared before each one.
      Criteria crit = new Criteria();

      HashMap<Integer, IntegrityRule> assignedIntegrityRulesMap = new HashMap<Integer, IntegrityRule>();
      HashMap<Integer, IntegrityRule> recommendedIntegrityRulesMap = new HashMap<Integer, IntegrityRule>();

      if(copyAssignedIntegrityRules) {
         crit.clear();
         // The join brings each host rule's IntegrityRule row along, which is then read from
         // getProperties under the "integrityrules" key.
         crit.where("hostintegrityrules", "HostID", Where.Operator.EQUAL, Types.INTEGER, hostID);
         crit.join(IntegrityRule.class);
         List<HostIntegrityRule> hostIntegrityRules = HostIntegrityRulePeer.doSelect(crit, session);
         for (HostIntegrityRule hostIntegrityRule : hostIntegrityRules) {
            IntegrityRule integrityRule = (IntegrityRule) hostIntegrityRule.getProperties().get("integrityrules");
            // Keyed by rule ID, so a rule listed more than once collapses into one entry.
            assignedIntegrityRulesMap.put(integrityRule.getIntegrityRuleID(), integrityRule);
         }

         Host host = HostPeer.retrieveByPK(hostID, session);
         // Rules of the security profile the host already uses count as assigned too; a profile
         // rule with the same ID as a host rule replaces it in the map.
         if(host.getSecurityProfileID() != null) {
            crit.clear();
            crit.where("securityprofileintegrityrules", "SecurityProfileID", Where.EQUAL, Types.INTEGER,
                  host.getSecurityProfileID());
            crit.join(IntegrityRule.class);
            List<SecurityProfileIntegrityRule> securityProfileIntegrityRules = SecurityProfileIntegrityRulePeer.doSelect(crit, session);
            for (SecurityProfileIntegrityRule securityProfileIntegrityRule : securityProfileIntegrityRules) {
               IntegrityRule integrityRule = (IntegrityRule) securityProfileIntegrityRule.getProperties().get("integrityrules");
               assignedIntegrityRulesMap.put(securityProfileIntegrityRule.getIntegrityRuleID(), integrityRule);
            }
         }
      }

      if(copyRecommendedIntegrityRules) {
         Set<Integer> hostIDSet = new HashSet<Integer>();
         hostIDSet.add(hostID);
         // Gets the IDs of integrity rules recommended for this single host, then loads those
         // rules with an IN query on their IDs.
         Set<Integer> ids = HostRecoMemQuery.getHostObjIDs(hostIDSet, IntegrityPluginConstants.INTEGRITYRULE, session);

         crit.clear();
         crit.where("integrityrules", "IntegrityRuleID", Where.Operator.IN, Types.INTEGER, ids.toArray());
         List<IntegrityRule> recommendedIntegrityRules = IntegrityRulePeer.doSelect(crit, session);
         for(IntegrityRule integrityRule : recommendedIntegrityRules) {
            recommendedIntegrityRulesMap.put(integrityRule.getIntegrityRuleID(), integrityRule);
         }
      }

      //depending on what we processed store the objects; use a treeset for sorting the objects
      sortIntegrityRules.clear();
      // A rule that is both assigned and recommended appears once, as the set sorts and merges by
      // name; for example assigned {5:"A", 7:"C"} and recommended {7:"C", 9:"B"} give the list A,
      // B, C.
      if(copyAssignedIntegrityRules) {
         sortIntegrityRules.addAll(assignedIntegrityRulesMap.values());
      }
      if(copyRecommendedIntegrityRules) {
         sortIntegrityRules.addAll(recommendedIntegrityRulesMap.values());
      }

      // The list is replaced, not appended to, so rules from an earlier call do not remain.
      integrityRules.clear();
      integrityRules.addAll(sortIntegrityRules);
   }

   public void save(SecurityProfile profile, Integer hostID, TNSession session) throws SQLException
   {
      // Each listed rule becomes one row linking the new profile to the rule ID; names are not
      // stored, and an empty list adds no rows.
      for(IntegrityRule integrityRule : integrityRules) {
         SecurityProfileIntegrityRule securityProfileIntegrityRule = new SecurityProfileIntegrityRule();
         securityProfileIntegrityRule.setSecurityProfileID(profile.getSecurityProfileID());
         securityProfileIntegrityRule.setIntegrityRuleID(integrityRule.getIntegrityRuleID());
         // Every linked rule is set to apply to all interface types.
         securityProfileIntegrityRule.setAllInterfaceTypes(true);
         securityProfileIntegrityRule.save(session);
      }      
   }


   public void saveSettings(SecurityProfile profile, Integer hostID, Map<SystemSetting, String> settingValueMap, TNSession session) throws SQLException {
      for (SystemSetting setting : settingValueMap.keySet()) {
         // Only settings whose unique key starts with the integrity namespace string are copied,
         // each as a SecurityProfileSystemSetting row carrying the mapped value.
         if(setting.getUniqueKey().startsWith(IntegrityPluginConstants.NAMESPACE.getNamespace())) {
            SecurityProfileSystemSetting policyBridge = new SecurityProfileSystemSetting();
            policyBridge.setSecurityProfileID(profile.getSecurityProfileID());
            policyBridge.setSystemSettingID(setting.getSystemSettingID());
            policyBridge.setValue(settingValueMap.get(setting));
            policyBridge.save(session);
         }
      }

      IntegritySecurityProfile integritySecurityProfile = (IntegritySecurityProfile)profile.getExtension(IntegrityPluginConstants.NAMESPACE);
      IntegrityHost integrityHost = IntegrityHostPeer.retrieveByHostID(hostID, session);
      // When the host has an integrity record with SystemIntegrityState 0 and the profile's
      // integrity extension has 1, the profile is set to 0 and saved to match the source host;
      // with no integrity record the profile keeps its value.
      if(integrityHost != null && integritySecurityProfile.getSystemIntegrityState() == 1 && integrityHost.getSystemIntegrityState() == 0)
      {
         integritySecurityProfile.setSystemIntegrityState(0);
         integritySecurityProfile.save(session);
      }
   }

   public void generateSummary(StringBuilder summary, Locale locale) {
      // Nothing is written when neither kind of rule is copied.
      if(copyAssignedIntegrityRules || copyRecommendedIntegrityRules) {
         ResourceManager rm = ResourceManager.getInstance(locale, IntegrityPluginConstants.NAMESPACE);
         summary.append(rm.getString("securityProfileWizard.integrityRules")+"\r\n");
         if(integrityRules.size()>0) {
            for(IntegrityRule integrityRule : integrityRules) {
               // Each name is indented with three non-breaking spaces and ends with CRLF; an empty
               // list prints the localized NONE text instead.
               summary.append("\u00a0\u00a0\u00a0"+integrityRule.getName()+"\r\n");
            }
         } else {
            summary.append("\u00a0\u00a0\u00a0"+PlatformResources.NONE.getString(locale)+"\r\n");
         }         
         summary.append("\r\n\r\n");
      }
   }

   public List<SecurityProfileSaveCommand.SecurityProfileCheckbox> getCheckboxList(boolean userChooseToHideUnlicensedModules, ILimitedContext context) {
      List<SecurityProfileSaveCommand.SecurityProfileCheckbox> list = new ArrayList<SecurityProfileSaveCommand.SecurityProfileCheckbox>();
      // Checkbox names match the parameters parsePostback reads, visibility follows the module's
      // visibility check, and the checked state shows the current flag.
      list.add(new SecurityProfileSaveCommand.SecurityProfileCheckbox("copyassignedintegrityrules", new Resource(IntegrityPluginConstants.NAMESPACE, "securityProfileWizard.copyAssignedIntegrityRules"),  ManagerGlobals.isVisible(IntegrityPluginConstants.IM, userChooseToHideUnlicensedModules, context),  copyAssignedIntegrityRules, false));
      list.add(new SecurityProfileSaveCommand.SecurityProfileCheckbox("copyrecommendedintegrityrules", new Resource(IntegrityPluginConstants.NAMESPACE, "securityProfileWizard.copyRecommendedIntegrityRules"),  ManagerGlobals.isVisible(IntegrityPluginConstants.IM, userChooseToHideUnlicensedModules, context),  copyRecommendedIntegrityRules, false));
      return list;
   }

   public List<SecurityProfileSaveCommand.SecurityProfileHidden> getHiddenList(boolean userChooseToHideUnlicensedModules, ILimitedContext context) {
      List<SecurityProfileSaveCommand.SecurityProfileHidden> list = new ArrayList<SecurityProfileSaveCommand.SecurityProfileHidden>();
      // Each rule yields two hidden fields, integrityruleids and integrityrulename_<id>, which
      // parsePostback turns back into the list; rules 7 "C" and 9 "B" give four fields.
      if(ManagerGlobals.isVisible(IntegrityPluginConstants.IM, userChooseToHideUnlicensedModules, context) && (copyRecommendedIntegrityRules||copyAssignedIntegrityRules)) {
         for(IntegrityRule integrityRule : integrityRules) {
            list.add(new SecurityProfileSaveCommand.SecurityProfileHidden("integrityruleids", integrityRule.getIntegrityRuleID().toString()));
            list.add(new SecurityProfileSaveCommand.SecurityProfileHidden("integrityrulename_"+integrityRule.getIntegrityRuleID(), integrityRule.getName()));
         }
      }
      return list;
   }
}
