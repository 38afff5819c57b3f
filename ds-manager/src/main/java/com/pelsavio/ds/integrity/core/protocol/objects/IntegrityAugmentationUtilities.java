package com.pelsavio.ds.integrity.core.protocol.objects;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.manager.core.Version;
import com.pelsavio.ds.integrity.db.HostIntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filters rules, and the bridges that point at them, before they are used for a host.
 */
public class IntegrityAugmentationUtilities {
  private static final Log log = LogFactory.getLog(IntegrityAugmentationUtilities.class);

  /**
   * Removes all IntegrityRules from rules that are not compatible with agent version.
   * Removes all bridges storage collections that relate to the invalid IntegrityRules.
   * @param agentVersion
   * @param stringLogIdentity
   * @param integrityRules
   * @param securityProfileIntegrityRules
   * @param hostIntegrityRules
   * @param incompatibleDueToAgentVersion
   * @param incompatibleDueToManagerVersion
   */
  public static void removeIncompatibleElements(AgentVersion agentVersion, String stringLogIdentity, Collection<IntegrityRule> integrityRules, Collection<SecurityProfileIntegrityRule> securityProfileIntegrityRules, Collection<HostIntegrityRule> hostIntegrityRules,  List<Object> incompatibleDueToAgentVersion,  List<Object> incompatibleDueToManagerVersion)
  {
    // Read once and compared against every rule's minimum manager version.
    Version managerVersion = new Version(Version.productVersionString());
    
    // A null rule collection becomes an empty local list, so nothing is flagged and the bridge
    // collections are left untouched.
    if (integrityRules == null)
    {
      integrityRules = new ArrayList<IntegrityRule>();
    }
    
    List<IntegrityRule> invalidAgentVersionIntegrityRules = new ArrayList<IntegrityRule>();
    List<IntegrityRule> invalidManagerVersionIntegrityRules = new ArrayList<IntegrityRule>();
    // With a null agent version no rule is checked at all, including the manager-version test.
    // Both result lists then stay empty.
    if (agentVersion != null)
    {
      AgentVersion minimumAgentVersion = null;
      Version minimumManagerVersion = null;
      for (IntegrityRule ir : integrityRules) {
        // A null or empty minimum means no restriction. For example, agent 9.0 against a minimum
        // of 9.5 is flagged, while an equal version passes.
        if (ir.getMinimumAgentVersion() != null && ir.getMinimumAgentVersion().length() > 0)
        {
          minimumAgentVersion = new AgentVersion(ir.getMinimumAgentVersion());
          if (agentVersion.compareTo(minimumAgentVersion) < 0) {
            // Keeps a rule that appears twice in the input from being listed twice.
            if (!invalidAgentVersionIntegrityRules.contains(ir)) {
              invalidAgentVersionIntegrityRules.add(ir);
            }
          }
        }
        // A rule can fail both checks. It then appears in both result lists.
        if (ir.getMinimumManagerVersion() != null && ir.getMinimumManagerVersion().length() > 0)
        {
          minimumManagerVersion = new Version(ir.getMinimumManagerVersion());
          if (managerVersion.compareTo(minimumManagerVersion) < 0) {
            if (!invalidManagerVersionIntegrityRules.contains(ir)) {
              invalidManagerVersionIntegrityRules.add(ir);
            }
          }
        }
      }

      if (invalidAgentVersionIntegrityRules.size() > 0)
      {
        if (log.isDebugEnabled())
        {
          log.debug(invalidAgentVersionIntegrityRules.size() + " Integrity Rules have been assigned to host " + stringLogIdentity + " where the minimum agent version is greater than the host's agent version (" + agentVersion.toString() + ")");
        }
        
        // Drops every host and profile bridge naming a flagged rule, so none is left for a removed
        // rule. When flags exist, both bridge collections must be non-null and mutable.
        removeIntegrityRuleBridges(invalidAgentVersionIntegrityRules, securityProfileIntegrityRules, hostIntegrityRules);

        integrityRules.removeAll(invalidAgentVersionIntegrityRules);
      }
      
      if (invalidManagerVersionIntegrityRules.size() > 0)
      {
        if (log.isDebugEnabled())
        {
          log.debug(invalidManagerVersionIntegrityRules.size() + " Integrity Rules have been assigned to host " + stringLogIdentity + " where the minimum manager version is greater than the manager version (" + Version.productVersionString() + ")");
        }

        removeIntegrityRuleBridges(invalidManagerVersionIntegrityRules, securityProfileIntegrityRules, hostIntegrityRules);

        // A rule already removed for its agent version is simply not found again here.
        integrityRules.removeAll(invalidManagerVersionIntegrityRules);
      }
    }
    // Results are appended and never cleared. Both output lists must be non-null even when no
    // check ran.
    incompatibleDueToAgentVersion.addAll(invalidAgentVersionIntegrityRules);
    incompatibleDueToManagerVersion.addAll(invalidManagerVersionIntegrityRules);
  }
  
  /**
   * Remove all unconfigured unedited IntegrityRules, their Host bridges and their Security Profile bridges
   * @param integrityRules
   * @param securityProfileIntegrityRules
   * @param hostIntegrityRules
   * @return a list of removed unconfigured unedited IntegrityRules from the input parameter integrityRules list
   */
  public static List<IntegrityRule> removeUnconfiguredIntegrityRules(Collection<IntegrityRule> integrityRules, Collection<SecurityProfileIntegrityRule> securityProfileIntegrityRules, Collection<HostIntegrityRule> hostIntegrityRules)
  {
    // Returned empty for null input or when no rule qualifies.
    List<IntegrityRule> invalidIntegrityRules = new ArrayList<IntegrityRule>();
    if (integrityRules != null) {
      // Search for unconfigured unedited Integrity Rules and add them to invalidIntegrityRules list 
      for (IntegrityRule rule : integrityRules) {
        // A rule that requires configuration is kept once the user has edited it.
        if (rule.getRequiresConfiguration() && !rule.getUserEdited())
        {
          invalidIntegrityRules.add(rule);
        }
      }
      if (invalidIntegrityRules.size() > 0) {
        // Remove bridges for unconfigured unedited Integrity Rule
        removeIntegrityRuleBridges(invalidIntegrityRules, securityProfileIntegrityRules, hostIntegrityRules);
        // Remove unconfigured unedited Integrity Rule from input parameter integrityRules
        integrityRules.removeAll(invalidIntegrityRules);
      }
    }
    return invalidIntegrityRules;
  }
  
  /**
   * Remove Security Profile and Host mapping bridges of the input parameter provided IntegrityRules
   * @param invalidIntegrityRules
   * @param securityProfileIntegrityRules
   * @param hostIntegrityRules
   */
  private static void removeIntegrityRuleBridges(Collection<IntegrityRule> invalidIntegrityRules, Collection<SecurityProfileIntegrityRule> securityProfileIntegrityRules, Collection<HostIntegrityRule> hostIntegrityRules)
  {
    // Each flagged rule scans both bridge collections once, so cost grows with rules times
    // bridges.
    for(IntegrityRule ir : invalidIntegrityRules)
    {
      /*
       * Determine if there are any Host Bridges for an invalid IntegrityRules      
       */
      List<HostIntegrityRule> invalidHostIntegrityRules = new ArrayList<HostIntegrityRule>();
      for (Object o : hostIntegrityRules)
      {
        // Ids are compared with equals, so they match by value. A bridge with a null id throws
        // here.
        if (((HostIntegrityRule)o).getIntegrityRuleID().equals(ir.getIntegrityRuleID()))
        {
          invalidHostIntegrityRules.add((HostIntegrityRule) o);
        }
      }
      // Matches are collected first and removed afterwards, so the collection is never changed
      // while being iterated.
      hostIntegrityRules.removeAll(invalidHostIntegrityRules);
      
      /*
       * Determine if there are any SPR Bridges for an invalid IntegrityRules      
       */
      List<SecurityProfileIntegrityRule> invalidSecurityProfileIntegrityRules = new ArrayList<SecurityProfileIntegrityRule>();
      for (Object o : securityProfileIntegrityRules)
      {
        if (((SecurityProfileIntegrityRule)o).getIntegrityRuleID().equals(ir.getIntegrityRuleID()))
        {
          invalidSecurityProfileIntegrityRules.add((SecurityProfileIntegrityRule) o);
        }
      }
      securityProfileIntegrityRules.removeAll(invalidSecurityProfileIntegrityRules);
    }
  }
}
