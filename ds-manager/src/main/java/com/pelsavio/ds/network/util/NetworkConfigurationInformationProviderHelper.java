/*
 * Collects the firewall (FW) and DPI rule assignments of security profiles and hosts into a
 * ConfigurationInformationProvider under NetworkPluginConstants.NAMESPACE, and later turns them
 * into per-profile and per-host results. Work runs in two phases on the same provider: the add and
 * count methods run queries and store the raw row lists with setConfigurationItem, then the
 * matching prep methods read those lists back with getConfigurationItem and hand rule sets or
 * totals to the provider. Rules assigned to a host interface or interface IP are folded into the
 * owning host through HostInterface and HostInterfaceIP lookups. Each host also takes on the rules
 * of every profile in its security profile inheritance chain. The prep methods skip any list that
 * reads back as null.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfaceIP;
import com.dranotix.manager.core.db.HostInterfaceIPPeer;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.util.ConfigurationInformationProvider;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.HostInterfaceIPPacketFilter;
import com.pelsavio.ds.network.db.HostInterfaceIPPacketFilterPeer;
import com.pelsavio.ds.network.db.HostInterfacePacketFilter;
import com.pelsavio.ds.network.db.HostInterfacePacketFilterPeer;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2Peer;
import com.pelsavio.ds.network.db.HostPacketFilter;
import com.pelsavio.ds.network.db.HostPacketFilterPeer;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.HostPayloadFilter2Peer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterPeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworkConfigurationInformationProviderHelper extends ConfigurationInformationProvider.ConfigurationInformationProviderHelper {

  /**
   * Keys under the network namespace: each list key is written by an add method and read by the
   * matching prep method, and each count key by a count method and prepCountForHost or
   * prepCountForSecurityProfile. HOST_INTERFACE_LIST and HOST_INTERFACE_IP_LIST are written by
   * both addForHosts and countForHosts, so on a shared provider the later call's lists replace the
   * earlier ones.
   */
  private static final String SECURITY_PROFILE_FW_RULES_LIST = "SecurityProfileFWRulesList";
  private static final String SECURITY_PROFILE_DPI_RULES_LIST = "SecurityProfileDPIRulesList";
  private static final String HOST_FW_RULES_LIST = "HostFWRulesList";
  private static final String HOST_DPI_RULES_LIST = "HostDPIRulesList";
  private static final String HOST_INTERFACE_FW_RULES_LIST = "HostInterfaceFWRulesList";
  private static final String HOST_INTERFACE_DPI_RULES_LIST = "HostInterfaceDPIRulesList";
  private static final String HOST_INTERFACE_IP_FW_RULES_LIST = "HostInterfaceIPFWRulesList";
  private static final String HOST_INTERFACE_LIST = "HostInterfaceList";
  private static final String HOST_INTERFACE_IP_LIST = "HostInterfaceIPList";
  private static final String SECURITY_PROFILE_FW_RULES_COUNT = "SecurityProfileFWRulesCount";
  private static final String SECURITY_PROFILE_DPI_RULES_COUNT = "SecurityProfileDPIRulesCount";
  private static final String HOST_FW_RULES_COUNT = "HostFWRulesCount";
  private static final String HOST_DPI_RULES_COUNT = "HostDPIRulesCount";
  private static final String HOST_INTERFACE_FW_RULES_COUNT = "HostInterfaceFWRulesCount";
  private static final String HOST_INTERFACE_DPI_RULES_COUNT = "HostInterfaceDPIRulesCount";
  private static final String HOST_INTERFACE_IP_FW_RULES_COUNT = "HostInterfaceIPFWRulesCount";

  @Override
  public void initGlobalConfig(ConfigurationInformationProvider cip, TNSession con) {
  }

  /**
   * Loads the full packet filter and payload filter assignment rows for the given profiles and
   * stores them for prepForProfile and prepForHost.
   */
  @Override
  public void addForSecurityProfiles(ConfigurationInformationProvider cip, Integer[] securityProfileIDs, TNSession session) throws SQLException {
    // The IN condition limits both queries to the passed profile IDs; the same condition is
    // rebuilt for the second query instead of sharing one Criteria object.
    List<SecurityProfilePacketFilter> securityProfilePacketFilters = SecurityProfilePacketFilterPeer.doSelect(new Criteria().where("SecurityProfileID", Where.IN, Types.INTEGER, securityProfileIDs), session);
    List<SecurityProfilePayloadFilter2> securityProfilePayloadFilters = SecurityProfilePayloadFilter2Peer.doSelect(new Criteria().where("SecurityProfileID", Where.IN, Types.INTEGER, securityProfileIDs), session);

    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, SECURITY_PROFILE_FW_RULES_LIST, securityProfilePacketFilters);
    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, SECURITY_PROFILE_DPI_RULES_LIST, securityProfilePayloadFilters);
  }

  /**
   * Host-level rows use the caller's criteria as given, while the three interface-level queries
   * reach the host through joins so that whereHostIDIN, a condition on host IDs, can filter them.
   * Interface and interface-IP rows are stored only when they are needed to map interface-level
   * rules back to hosts.
   */
  @Override
  public void addForHosts(ConfigurationInformationProvider cip, Set<Integer> hostIDs, Criteria criteria, Where whereHostIDIN, TNSession session) throws SQLException {
    List<HostPacketFilter> hostPacketFilters = HostPacketFilterPeer.doSelect(criteria, session);
    List<HostPayloadFilter2> hostPayloadFilters = HostPayloadFilter2Peer.doSelect(criteria, session);

    // Interface filter rows carry only HostInterfaceID, so the join to HostInterface brings in the
    // host column that whereHostIDIN tests.
    List<HostInterfacePacketFilter> hostInterfacePacketFilters = HostInterfacePacketFilterPeer.doSelect(new Criteria().join(Joins.LEFT, HostInterface.class, "HostInterfaceID", "hostinterfacepacketfilters", "HostInterfaceID").setWhere(whereHostIDIN), session);
    List<HostInterfacePayloadFilter2> hostInterfacePayloadFilters = HostInterfacePayloadFilter2Peer.doSelect(new Criteria().join(Joins.LEFT, HostInterface.class, "HostInterfaceID", "hostinterfacepayloadfilter2s", "HostInterfaceID").setWhere(whereHostIDIN), session);
    // IP-level rows need two joins, first to HostInterfaceIP and then to HostInterface, to reach
    // the host ID.
    List<HostInterfaceIPPacketFilter> hostInterfaceIPPacketFilters = HostInterfaceIPPacketFilterPeer.doSelect(new Criteria().join(Joins.LEFT, HostInterfaceIP.class, "HostInterfaceIPID", "hostinterfaceippacketfilters", "HostInterfaceIPID")
      .join(Joins.LEFT, HostInterface.class, "HostInterfaceID", "hostinterfaceips", "HostInterfaceID").setWhere(whereHostIDIN), session);

    // Both lists stay null when nothing needs mapping; prepForHost reads a null
    // HOST_INTERFACE_LIST as "no interface-level rules" and skips all three interface-level lists.
    List<HostInterface> hostInterfaces = null;
    List<HostInterfaceIP> hostInterfaceIPs = null;
    // Any interface-level or IP-level rule needs the interface rows, because the interface row is
    // what maps a rule to its host.
    if (hostInterfacePacketFilters.size() > 0 || hostInterfacePayloadFilters.size() > 0 || hostInterfaceIPPacketFilters.size() > 0) {
      hostInterfaces = HostInterfacePeer.doSelect(new Criteria().setWhere(whereHostIDIN), session);
    }
    if (hostInterfaceIPPacketFilters.size() > 0) {
      // The subquery selects the interface IDs of the matching hosts, so only IPs on those hosts'
      // interfaces are loaded.
      hostInterfaceIPs = HostInterfaceIPPeer.doSelect(new Criteria().where("HostInterfaceID", Where.IN, Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", whereHostIDIN)), session);
    }

    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_FW_RULES_LIST, hostPacketFilters);
    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_DPI_RULES_LIST, hostPayloadFilters);
    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_FW_RULES_LIST, hostInterfacePacketFilters);
    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_DPI_RULES_LIST, hostInterfacePayloadFilters);
    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_IP_FW_RULES_LIST, hostInterfaceIPPacketFilters);
    // These two items may be stored as null, which is the signal prepForHost checks.
    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_LIST, hostInterfaces);
    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_IP_LIST, hostInterfaceIPs);
  }

  /**
   * Passes each stored profile list to cip.count tagged FW or DPI; a list that was never set reads
   * back null and is skipped.
   */
  @Override
  public void prepForProfile(ConfigurationInformationProvider cip, TNSession session) throws SQLException {
    List<SecurityProfilePacketFilter> securityProfilePacketFilters = (List<SecurityProfilePacketFilter>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, SECURITY_PROFILE_FW_RULES_LIST);
    List<SecurityProfilePayloadFilter2> securityProfilePayloadFilters = (List<SecurityProfilePayloadFilter2>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, SECURITY_PROFILE_DPI_RULES_LIST);
    if (securityProfilePacketFilters != null) {
      cip.count(securityProfilePacketFilters, NetworkPluginConstants.FW);
    }
    if (securityProfilePayloadFilters != null) {
      cip.count(securityProfilePayloadFilters, NetworkPluginConstants.DPI);
    }
  }

  /**
   * Builds one ID-to-filter-ID-set map per rule kind, merges interface-level rules into the host
   * maps, then reports each host's direct rules together with the rules it inherits through its
   * profile chain. Sets are used throughout, so a filter assigned more than once to the same host
   * is reported once.
   */
  @Override
  public void prepForHost(ConfigurationInformationProvider cip, Set<Integer> hostIDs, Map<Integer, Integer> hostIDToSecurityProfileID, TNSession session) throws SQLException {
    List<SecurityProfilePacketFilter> securityProfilePacketFilters = (List<SecurityProfilePacketFilter>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, SECURITY_PROFILE_FW_RULES_LIST);
    Map<Integer, Set<Integer>> profileFW = new HashMap<Integer, Set<Integer>>();
    if (securityProfilePacketFilters != null) {
      // addToSet fills profileFW; the map is later looked up by the IDs in a profile inheritance
      // chain.
      cip.addToSet(securityProfilePacketFilters, profileFW);
    }

    List<SecurityProfilePayloadFilter2> securityProfilePayloadFilters = (List<SecurityProfilePayloadFilter2>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, SECURITY_PROFILE_DPI_RULES_LIST);
    Map<Integer, Set<Integer>> profileDPI = new HashMap<Integer, Set<Integer>>();
    if (securityProfilePayloadFilters != null) {
      cip.addToSet(securityProfilePayloadFilters, profileDPI);
    }

    List<HostPacketFilter> hostPacketFilters = (List<HostPacketFilter>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_FW_RULES_LIST);
    Map<Integer, Set<Integer>> hostFW = new HashMap<Integer, Set<Integer>>();
    if (hostPacketFilters != null) {
      cip.addToSet(hostPacketFilters, hostFW);
    }

    List<HostPayloadFilter2> hostPayloadFilters = (List<HostPayloadFilter2>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_DPI_RULES_LIST);
    Map<Integer, Set<Integer>> hostDPI = new HashMap<Integer, Set<Integer>>();
    if (hostPayloadFilters != null) {
      cip.addToSet(hostPayloadFilters, hostDPI);
    }

    // Interface-level merging is skipped when addForHosts found no interface-level rules and
    // stored a null list.
    List<HostInterface> hostInterfaces = (List<HostInterface>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_LIST);
    if (hostInterfaces != null) {
      List<HostInterfaceIP> hostInterfaceIPs = (List<HostInterfaceIP>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_IP_LIST);
      List<HostInterfacePacketFilter> hostInterfacePacketFilters = (List<HostInterfacePacketFilter>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_FW_RULES_LIST);
      List<HostInterfacePayloadFilter2> hostInterfacePayloadFilters = (List<HostInterfacePayloadFilter2>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_DPI_RULES_LIST);
      List<HostInterfaceIPPacketFilter> hostInterfaceIPPacketFilters = (List<HostInterfaceIPPacketFilter>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_IP_FW_RULES_LIST);

      // Interface ID to owning host ID, used by the interface-level loops below and to resolve IP
      // rows.
      Map<Integer, Integer> hostInterfaceIDToHostID = new HashMap<Integer, Integer>();
      for (HostInterface hi : hostInterfaces) {
        hostInterfaceIDToHostID.put(hi.getHostInterfaceID(), hi.getHostID());
      }
      // Each IP maps to its host by way of its interface; an IP whose interface is missing from
      // the first map is stored with a null host ID.
      Map<Integer, Integer> hostInterfaceIPIDToHostID = new HashMap<Integer, Integer>();
      if (hostInterfaceIPs != null) {
        for (HostInterfaceIP hiip : hostInterfaceIPs) {
          hostInterfaceIPIDToHostID.put(hiip.getHostInterfaceIPID(), hostInterfaceIDToHostID.get(hiip.getHostInterfaceID()));
        }
      }

      // Packet filters assigned on an interface join the owning host's FW set, creating the set on
      // first use. For example, filter 7 assigned directly to host 3 and again on two of its
      // interfaces still appears once in hostFW for host 3.
      for (HostInterfacePacketFilter h : hostInterfacePacketFilters) {
        // An interface absent from the map yields a null hostID, so its rules collect under the
        // null key and are not reported for any host in hostIDs.
        Integer hostID = hostInterfaceIDToHostID.get(h.getHostInterfaceID());
        Integer packetfilterID = h.getPacketFilterID();
        Set<Integer> s = hostFW.get(hostID);
        if (s == null) {
          s = new HashSet<Integer>();
          hostFW.put(hostID, s);
        }
        s.add(packetfilterID);
      }

      // Payload filters on an interface join the owning host's DPI set in the same way.
      for (HostInterfacePayloadFilter2 h : hostInterfacePayloadFilters) {
        Integer hostID = hostInterfaceIDToHostID.get(h.getHostInterfaceID());
        Integer payloadFilter2ID = h.getPayloadFilter2ID();
        Set<Integer> s = hostDPI.get(hostID);
        if (s == null) {
          s = new HashSet<Integer>();
          hostDPI.put(hostID, s);
        }
        s.add(payloadFilter2ID);
      }

      // IP-level assignments are packet filters only, so they extend the host's FW set; the host
      // is found through the IP-to-host map built above.
      for (HostInterfaceIPPacketFilter h : hostInterfaceIPPacketFilters) {
        Integer hostID = hostInterfaceIPIDToHostID.get(h.getHostInterfaceIPID());
        Integer packetfilterID = h.getPacketFilterID();
        Set<Integer> s = hostFW.get(hostID);
        if (s == null) {
          s = new HashSet<Integer>();
          hostFW.put(hostID, s);
        }
        s.add(packetfilterID);
      }
    }

    // Every requested host is reported, including one with no rules; a host without a security
    // profile gets empty inherited sets.
    for (Integer hostID : hostIDs) {
      Integer securityProfileID = hostIDToSecurityProfileID.get(hostID);
      Set<Integer> inheritedFW = new HashSet<Integer>();
      Set<Integer> inheritedDPI = new HashSet<Integer>();

      if (securityProfileID != null) {
        // The inherited sets are the union over the whole chain. For example, chain [5, 2] with
        // profile 5 holding {10, 11} and profile 2 holding {11, 12} gives {10, 11, 12}, so chain
        // order does not change the result.
        List<Integer> chain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);
        for (Integer id : chain) {
          Set<Integer> setFW = profileFW.get(id);
          if (setFW != null) {
            inheritedFW.addAll(setFW);
          }
          Set<Integer> setDPI = profileDPI.get(id);
          if (setDPI != null) {
            inheritedDPI.addAll(setDPI);
          }
        }
      }
      // The host's own set is passed as stored and may be null when the host has no direct or
      // interface-level rules; the inherited sets are never null.
      cip.add(hostID, hostFW.get(hostID), inheritedFW, NetworkPluginConstants.FW);
      cip.add(hostID, hostDPI.get(hostID), inheritedDPI, NetworkPluginConstants.DPI);
    }
  }

  /**
   * Like addForSecurityProfiles, but stores per-profile count rows, whose getWithCount values
   * prepCountForHost reads, under the count keys rather than full assignment lists.
   */
  @Override
  public void countForSecurityProfiles(ConfigurationInformationProvider cip, Integer[] securityProfileIDs, TNSession session) throws SQLException {
    List<SecurityProfilePacketFilter> fwRulesCountPerSecurityProfile = SecurityProfilePacketFilterPeer.doCountPerSecurityProfile(new Criteria().where("SecurityProfileID", Where.IN, Types.INTEGER, securityProfileIDs), session);
    List<SecurityProfilePayloadFilter2> dpiRulesCountPerSecurityProfile = SecurityProfilePayloadFilter2Peer.doCountPerSecurityProfile(new Criteria().where("SecurityProfileID", Where.IN, Types.INTEGER, securityProfileIDs), session);

    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, SECURITY_PROFILE_FW_RULES_COUNT, fwRulesCountPerSecurityProfile);
    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, SECURITY_PROFILE_DPI_RULES_COUNT, dpiRulesCountPerSecurityProfile);
  }

  /**
   * Mirrors addForHosts but queries per-host, per-interface and per-interface-IP counts instead of
   * full rows. It loads the same interface and IP mapping lists under the same rule: only when
   * some interface-level count rows came back.
   */
  @Override
  public void countForHosts(ConfigurationInformationProvider cip, Set<Integer> hostIDs, Criteria criteria, Where whereHostIDIN, TNSession session) throws SQLException {
    List<HostPacketFilter> fwRulesCountPerHost = HostPacketFilterPeer.doCountPerHost(criteria, session);
    List<HostPayloadFilter2> dpiRulesCountPerHost = HostPayloadFilter2Peer.doCountPerHost(criteria, session);

    // The same joins as in addForHosts let whereHostIDIN apply to interface-level and IP-level
    // count rows.
    List<HostInterfacePacketFilter> fwRulesCountPerInterface = HostInterfacePacketFilterPeer.doCountPerHostInterface(new Criteria().join(Joins.LEFT, HostInterface.class, "HostInterfaceID", "hostinterfacepacketfilters", "HostInterfaceID").setWhere(whereHostIDIN), session);
    List<HostInterfacePayloadFilter2> dpiRulesCountPerInterface = HostInterfacePayloadFilter2Peer.doCountPerHostInterface(new Criteria().join(Joins.LEFT, HostInterface.class, "HostInterfaceID", "hostinterfacepayloadfilter2s", "HostInterfaceID").setWhere(whereHostIDIN), session);
    List<HostInterfaceIPPacketFilter> fwRulesCountPerInterfaceIp = HostInterfaceIPPacketFilterPeer.doCountPerHostInterfaceIp(new Criteria().join(Joins.LEFT, HostInterfaceIP.class, "HostInterfaceIPID", "hostinterfaceippacketfilters", "HostInterfaceIPID")
        .join(Joins.LEFT, HostInterface.class, "HostInterfaceID", "hostinterfaceips", "HostInterfaceID").setWhere(whereHostIDIN), session);

    List<HostInterface> hostInterfaces = null;
    List<HostInterfaceIP> hostInterfaceIPs = null;
    if (fwRulesCountPerInterface.size() > 0 || dpiRulesCountPerInterface.size() > 0 || fwRulesCountPerInterfaceIp.size() > 0) {
      // Only the two columns prepCountForHost reads from interface rows are populated, which keeps
      // these rows partial if addForHosts later reads the same key.
      hostInterfaces = HostInterfacePeer.doSelect(new Criteria().setWhere(whereHostIDIN).addPropertiesToPopulate(new String[] {"HostInterfaceID", "HostID"}), session);
    }
    if (fwRulesCountPerInterfaceIp.size() > 0) {
      // Only the IP and interface ID columns are loaded, enough to map each IP to its interface.
      hostInterfaceIPs = HostInterfaceIPPeer.doSelect(new Criteria().where("HostInterfaceID", Where.IN, Select.SelectHelper.create("hostinterfaces", "HostInterfaceID", whereHostIDIN)).addPropertiesToPopulate(new String[] {"HostInterfaceIPID", "HostInterfaceID"}), session);
    }

    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_FW_RULES_COUNT, fwRulesCountPerHost);
    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_DPI_RULES_COUNT, dpiRulesCountPerHost);
    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_FW_RULES_COUNT, fwRulesCountPerInterface);
    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_DPI_RULES_COUNT, dpiRulesCountPerInterface);
    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_IP_FW_RULES_COUNT, fwRulesCountPerInterfaceIp);
    // These keys are shared with addForHosts, and a null here likewise tells prepCountForHost to
    // skip interface-level counts.
    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_LIST, hostInterfaces);
    cip.setConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_IP_LIST, hostInterfaceIPs);
  }

  /**
   * Passes each stored per-profile count list to summarizeForSecurityProfile tagged FW or DPI,
   * skipping any list that reads back null.
   */
  @Override
  public void prepCountForSecurityProfile(ConfigurationInformationProvider cip, TNSession session) throws SQLException {
    List<SecurityProfilePacketFilter> fwRulesCountPerSecurityProfile = (List<SecurityProfilePacketFilter>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, SECURITY_PROFILE_FW_RULES_COUNT);
    if (fwRulesCountPerSecurityProfile != null) {
      cip.summarizeForSecurityProfile(fwRulesCountPerSecurityProfile, NetworkPluginConstants.FW);
    }
    List<SecurityProfilePayloadFilter2> dpiRulesCountPerSecurityProfile = (List<SecurityProfilePayloadFilter2>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, SECURITY_PROFILE_DPI_RULES_COUNT);
    if (dpiRulesCountPerSecurityProfile != null) {
      cip.summarizeForSecurityProfile(dpiRulesCountPerSecurityProfile, NetworkPluginConstants.DPI);
    }
  }

  /**
   * Turns the stored count rows into ID-to-count maps, adds interface and interface-IP counts onto
   * their owning host's count, then reports for each host its own total alongside the total summed
   * over its profile chain.
   */
  @Override
  public void prepCountForHost(ConfigurationInformationProvider cip, Set<Integer> hostIDs, Map<Integer, Integer> hostIDToSecurityProfileID, TNSession session) throws SQLException {
    List<SecurityProfilePacketFilter> fwRulesCountPerSecurityProfile = (List<SecurityProfilePacketFilter>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, SECURITY_PROFILE_FW_RULES_COUNT);
    Map<Integer, Long> securityProfileIdToFwRulesCount = new HashMap<Integer, Long>();
    if (fwRulesCountPerSecurityProfile != null) {
      for (SecurityProfilePacketFilter rule : fwRulesCountPerSecurityProfile) {
        // If two rows share a profile ID, the later row's count replaces the earlier one.
        securityProfileIdToFwRulesCount.put(rule.getSecurityProfileID(), rule.getWithCount());
      }
    }

    List<SecurityProfilePayloadFilter2> dpiRulesCountPerSecurityProfile = (List<SecurityProfilePayloadFilter2>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, SECURITY_PROFILE_DPI_RULES_COUNT);
    Map<Integer, Long> securityProfileIdToDpiRulesCount = new HashMap<Integer, Long>();
    if (dpiRulesCountPerSecurityProfile != null) {
      for (SecurityProfilePayloadFilter2 rule : dpiRulesCountPerSecurityProfile) {
        securityProfileIdToDpiRulesCount.put(rule.getSecurityProfileID(), rule.getWithCount());
      }
    }

    List<HostPacketFilter> fwRulesCountPerHost = (List<HostPacketFilter>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_FW_RULES_COUNT);
    Map<Integer, Long> hostIdToFwRulesCount = new HashMap<Integer, Long>();
    if (fwRulesCountPerHost != null) {
      for (HostPacketFilter rule : fwRulesCountPerHost) {
        // Host counts start from the direct host-level rows; interface-level counts are added onto
        // these below.
        hostIdToFwRulesCount.put(rule.getHostID(), rule.getWithCount());
      }
    }

    List<HostPayloadFilter2> dpiRulesCountPerHost = (List<HostPayloadFilter2>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_DPI_RULES_COUNT);
    Map<Integer, Long> hostIdToDpiRulesCount = new HashMap<Integer, Long>();
    if (dpiRulesCountPerHost != null) {
      for (HostPayloadFilter2 rule : dpiRulesCountPerHost) {
        hostIdToDpiRulesCount.put(rule.getHostID(), rule.getWithCount());
      }
    }

    List<HostInterface> hostInterfaces = (List<HostInterface>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_LIST);
    // Interface-level counts are added only when countForHosts stored the interface list.
    if (hostInterfaces != null) {
      List<HostInterfaceIP> hostInterfaceIPs = (List<HostInterfaceIP>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_IP_LIST);
      List<HostInterfacePacketFilter> fwRulesCountPerInterface = (List<HostInterfacePacketFilter>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_FW_RULES_COUNT);
      List<HostInterfacePayloadFilter2> dpiRulesCountPerInterface = (List<HostInterfacePayloadFilter2>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_DPI_RULES_COUNT);
      List<HostInterfaceIPPacketFilter> fwRulesCountPerInterfaceIP = (List<HostInterfaceIPPacketFilter>) cip.getConfigurationItem(NetworkPluginConstants.NAMESPACE, HOST_INTERFACE_IP_FW_RULES_COUNT);

      // Same interface-to-host and IP-to-host mapping as in prepForHost, built from the partial
      // interface rows that countForHosts loaded.
      Map<Integer, Integer> hostInterfaceIDToHostID = new HashMap<Integer, Integer>();
      for (HostInterface hi : hostInterfaces) {
        hostInterfaceIDToHostID.put(hi.getHostInterfaceID(), hi.getHostID());
      }

      Map<Integer, Integer> hostInterfaceIPIDToHostID = new HashMap<Integer, Integer>();
      if (hostInterfaceIPs != null) {
        for (HostInterfaceIP hiip : hostInterfaceIPs) {
          hostInterfaceIPIDToHostID.put(hiip.getHostInterfaceIPID(), hostInterfaceIDToHostID.get(hiip.getHostInterfaceID()));
        }
      }

      // Each interface count adds onto its host's FW count, starting from 0 when the host had no
      // direct row. For example, host 3 with a direct count of 4 and interface 20 (on host 3) with
      // a count of 2 becomes 6.
      for (HostInterfacePacketFilter rule : fwRulesCountPerInterface) {
        Integer hostId = hostInterfaceIDToHostID.get(rule.getHostInterfaceID());
        Long current = hostIdToFwRulesCount.get(hostId);
        hostIdToFwRulesCount.put(hostId, (current != null ? current : 0L) + rule.getWithCount());
      }

      // DPI counts on interfaces add onto the host's DPI count the same way.
      for (HostInterfacePayloadFilter2 rule : dpiRulesCountPerInterface) {
        Integer hostId = hostInterfaceIDToHostID.get(rule.getHostInterfaceID());
        Long current = hostIdToDpiRulesCount.get(hostId);
        hostIdToDpiRulesCount.put(hostId, (current != null ? current : 0L) + rule.getWithCount());
      }

      // IP-level packet filter counts go into the host FW total. In the example above, an IP under
      // interface 20 with a count of 1 brings host 3 to 7.
      for (HostInterfaceIPPacketFilter rule : fwRulesCountPerInterfaceIP) {
        // An IP whose host could not be resolved adds its count under a null key, which no host in
        // hostIDs reads.
        Integer hostId = hostInterfaceIPIDToHostID.get(rule.getHostInterfaceIPID());
        Long current = hostIdToFwRulesCount.get(hostId);
        hostIdToFwRulesCount.put(hostId, (current != null ? current : 0L) + rule.getWithCount());
      }
    }

    // Every requested host is summarized; the profile-level totals stay 0 when the host has no
    // profile or no profile in its chain has rows.
    for (Integer hostID : hostIDs) {
      Integer securityProfileID = hostIDToSecurityProfileID.get(hostID);
      long securityProfileLevelFwRulesCount = 0;
      long securityProfileLevelDpiRulesCount = 0;
      if (securityProfileID != null) {
        // Counts are summed over the chain rather than unioned. For example, chain [5, 2] with FW
        // counts 3 and 4 gives a profile-level FW total of 7.
        List<Integer> securityProfileChain = SecurityProfileChainUtils.getProfileInheritanceChain(securityProfileID, session);
        for (Integer securityProfileId : securityProfileChain) {
          Long fwRulesCount = securityProfileIdToFwRulesCount.get(securityProfileId);
          if (fwRulesCount != null) {
            securityProfileLevelFwRulesCount += fwRulesCount;
          }
          Long dpiRulesCount = securityProfileIdToDpiRulesCount.get(securityProfileId);
          if (dpiRulesCount != null) {
            securityProfileLevelDpiRulesCount += dpiRulesCount;
          }
        }
      }
      // A host with no direct or interface-level rows is reported with a count of 0 rather than
      // null.
      Long hostFwRulesCount = hostIdToFwRulesCount.get(hostID);
      cip.summarizeForHost(hostID, hostFwRulesCount != null ? hostFwRulesCount : 0, securityProfileLevelFwRulesCount, NetworkPluginConstants.FW);
      Long hostDpiRulesCount = hostIdToDpiRulesCount.get(hostID);
      cip.summarizeForHost(hostID, hostDpiRulesCount != null ? hostDpiRulesCount : 0, securityProfileLevelDpiRulesCount, NetworkPluginConstants.DPI);
    }
  }
}
