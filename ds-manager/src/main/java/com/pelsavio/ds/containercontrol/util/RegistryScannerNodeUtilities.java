/*
 * Works out which manager address registry scanners should send webhook events to, keeps that
 * choice in two T0 system settings (communication node type and node ID), and pushes a changed
 * address out to scanners in every tenant. Node choice is either "load balancer", used whenever a
 * load balancer hostname and valid port are configured, or "node", a single manager node that has
 * started, is online and has an alternate URL or hostname. updateNodeSetting writes both settings,
 * and getUrlPrefix later reads them back to build the prefix. The tenant callback compares each
 * scanner's stored prefix and certificate flag with the current values and re-registers only
 * scanners that differ. It also holds a random string generator and a scanner status check.
 */
package com.pelsavio.ds.containercontrol.util;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.RegistryScanner;
import com.pelsavio.ds.containercontrol.db.RegistryScannerPeer;
import com.pelsavio.ds.containercontrol.db.settings.ContainerControlSettingEditable;
import com.pelsavio.ds.containercontrol.registryscanner.util.RegistryScannerClient;
import com.pelsavio.ds.containercontrol.registryscanner.util.RegistryScannerConnectionException;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.List;

import javax.activation.UnsupportedDataTypeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistryScannerNodeUtilities
{
	
	public static final Log log = LogFactory.getLog(RegistryScannerNodeUtilities.class);
 	
 	private RegistryScannerNodeUtilities()
 	{
 	}
 	
	public static String getHookURLforWebhook(String urlPrefix, String scannerType, TenantInfo tenantInfo, Integer scannerID)
	{
 		return String.format("%s/integrations/%s/tenants/%s/registryscanners/%d/events", urlPrefix, scannerType, (tenantInfo.isT0() ? tenantInfo.getTenantName().toLowerCase() : tenantInfo.getTenantGUID()), scannerID);

	}
	
	/**
	 * Reads the settings that updateNodeSetting writes. With type "node" the stored node must pass
	 * isValidNode to yield its base URL. An unknown type, or a stored node that fails the check,
	 * ends in IllegalArgumentException.
	 */
	public static String getUrlPrefix(Context c) throws SQLException 
	{
		int nodeId = Settings.loadT0SystemSettingFromT0AsInt(ContainerControlSettingEditable.managerNodeForRegistryScannerCommunication);
 		final String nodeType = Settings.loadT0SystemSettingFromT0AsString(ContainerControlSettingEditable.communicationNodeType);
 		if (nodeType.equals("node")) {
            try (T0Connection connection = c.beginT0Connection()) {
				ManagerNode currentNode = ManagerNodePeer.retrieveByPK(nodeId, connection);
 	            if (isValidNode(currentNode)) {
 	                return getBaseUrl(currentNode);
 	            }
            }
 		} else if (nodeType.equals("load balancer")) {
 	        return ManagerGlobals.getUrlPrefix(null, true);
 	    }
 		throw new IllegalArgumentException();
	}
 	
 	/**
 	 * A node qualifies only if it has a startup date, is not offline, and has either a non-blank
 	 * alternate URL or a non-blank hostname, so getBaseUrl always has something to build from.
 	 */
 	private static boolean isValidNode (ManagerNode node) {
 	    if (node != null) {
 	        return 	(node.getStartupDate() != null &&
 	                         !node.isOffline() &&
 	                         (!StringUtils.isBlank(node.getAlternateURL()) || !StringUtils.isBlank(node.getManagerHostname())));
 	    }
 	    return false;
 	}
 	
 	private static String getBaseUrl(ManagerNode managerNode) {
 	    StringBuilder url = new StringBuilder();
 	    if (!StringUtils.isBlank(managerNode.getAlternateURL())) {
 	        url.append(managerNode.getAlternateURL());
 	    } else if (Globals.get().getProperties().getProperty("autoInitialize.enabled", "false").compareTo("true") == 0) {
 	        // if auto initialized, get http URL
 	        url.append("http://").append(managerNode.getManagerHostname()).append(":").append(managerNode.getManagerPort()).append("/WebClient");
 	    } else if (Globals.get().isDeveloperMode()) {
 	        // if in development, get https://hostname:port/WebClient
 	        url.append("https://").append(managerNode.getManagerHostname()).append(":").append(managerNode.getManagerPort()).append("/WebClient");
 	    } else {
 	        url.append("https://").append(managerNode.getManagerHostname()).append(":").append(managerNode.getManagerPort());
 	    }
 	    if (log.isDebugEnabled()) {
 	        log.info("Base URL for RegistryScanner: " + url.toString());
 	    }
 	    return url.toString();
 	}
 	
 	/**
 	 * Both parts are required: a blank hostname, or a port that fails isValidPort, means no load
 	 * balancer.
 	 */
 	public static boolean isUsingLoadbalancer()
 	{
 	    String loadBalancerManagerHostname = Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.systemLoadBalancerManagerHostname);
 	    int loadBalancerManagerPort = Settings.loadT0SystemSettingFromT0AsInt(SystemSettingEditable.systemLoadBalancerManagerPort);
 	    return !StringUtils.isBlank(loadBalancerManagerHostname) && ValidationUtilities.isValidPort(loadBalancerManagerPort);
 	    
 	}
 	
    /**
     * Loads every manager node, then drops invalid ones and, when given, the node with the same ID
     * as notValidNode. Order of the rest is whatever doSelect returns.
     */
    private static List<ManagerNode> getValidNodesForScannerCommunication (ManagerNode notValidNode, T0Connection connection) throws SQLException
    {
        List<ManagerNode> validManagerNodes = ManagerNodePeer.doSelect(new Criteria(), connection);
        if (notValidNode != null) {
            validManagerNodes.removeIf(node -> node.getManagerNodeID().equals(notValidNode.getManagerNodeID()) || !isValidNode(node));
        } else {
            validManagerNodes.removeIf(node -> !isValidNode(node));
        }
 	    return validManagerNodes;
     }

     /**
      * The node in currentSetting is excluded from the candidates even if it is valid, so this
      * returns another valid node when one exists. If none remain, it falls back to the node this
      * code runs on, without checking that node.
      */
     public static Integer getValidNodeForScannerCommunication (ManagerNode currentSetting, T0Connection t0Connection)  throws SQLException
     {
         List<ManagerNode> validNodes = getValidNodesForScannerCommunication(currentSetting, t0Connection);
         if (!validNodes.isEmpty()) {
             return validNodes.get(0).getManagerNodeID();
         } else {
             log.warn("Unexpected none manager node available for RegistryScanner communication. Use current node.");
             return ManagerGlobals.getManagerNodeID();
         }
     }

     /**
      * Prefers the node this code runs on when it is valid. Only otherwise does it search the
      * other nodes, with the same fallback to the current node ID if none qualify.
      */
     public static Integer getValidNodeForScannerCommunication (T0Connection t0Connection)  throws SQLException
     {
         ManagerNode currentNode = ManagerNodePeer.retrieveByPK(ManagerGlobals.getManagerNodeID(), t0Connection);
         if (isValidNode(currentNode)) {
             return currentNode.getManagerNodeID();
         } else {
             List<ManagerNode> validNodes = getValidNodesForScannerCommunication(currentNode, t0Connection);
             if (!validNodes.isEmpty()) {
                 return validNodes.get(0).getManagerNodeID();
             } else {
                 log.warn("Unexpected none manager node available for RegistryScanner communication. Use current node.");
                 return ManagerGlobals.getManagerNodeID();
             }
         }
     }

     /**
      * A stored "node" setting counts as invalid as soon as a load balancer is configured, because
      * updateNodeSetting would then choose "load balancer". A database error while loading the
      * node is treated as invalid rather than thrown.
      */
     public static boolean isCurrentNodeSettingValid(T0Connection t0Connection)
     {
         boolean usingLoadBalancer = isUsingLoadbalancer();
         final String nodeType = Settings.loadT0SystemSettingFromT0AsString(ContainerControlSettingEditable.communicationNodeType);
         if (nodeType.equals("load balancer")) {
             return usingLoadBalancer;
         } else if (nodeType.equals("node")) {
             if (usingLoadBalancer) {
                 return false;
             } else {
                 int nodeId = Settings.loadT0SystemSettingFromT0AsInt(ContainerControlSettingEditable.managerNodeForRegistryScannerCommunication);
                 try {
                     ManagerNode node = ManagerNodePeer.retrieveByPK(nodeId, t0Connection);
                     return isValidNode(node);
                 } catch (SQLException e) {
                     return false;
                 }
             }
         } else {
             log.warn("The manager node type for Registry Scanner communication is invalid");
             return false;
         }
     }
 	
 	/**
 	 * Synchronized so concurrent callers do not interleave the two saves and leave type and ID
 	 * mismatched. With a load balancer the ID is saved as 0.
 	 */
 	public static synchronized int  updateNodeSetting(T0Connection t0Connection) throws SQLException
     {
 	    String nodeType;
 	    int nodeId = 0;
 	    if (isUsingLoadbalancer()) {
 	        nodeType = "load balancer";
 	    } else {
 	        // There is no node for using load balancer. The node in the configuration must be selected from the none load balancer nodes.
 	        int currentSetting = Settings.loadT0SystemSettingFromT0AsInt(ContainerControlSettingEditable.managerNodeForRegistryScannerCommunication);
 	        ManagerNode currentSettingNode;
 	        try {
 	            // A stored ID of 0 means no node is set, and a deleted node is treated the same
 	            // way; either way no candidate is excluded.
 	            currentSettingNode = (currentSetting == 0 ? null : ManagerNodePeer.retrieveByPK(currentSetting, t0Connection));
 	        } catch (ObjectNotFoundSQLException e) {
 	            currentSettingNode = null;
 	        }
 	        Integer newNodeID = getValidNodeForScannerCommunication (currentSettingNode, t0Connection);
 	        nodeType = "node";
 	        nodeId = newNodeID.intValue();
 	    }
 	    Settings.saveSystemSetting(ContainerControlSettingEditable.communicationNodeType, nodeType, null, t0Connection);
 	    Settings.saveSystemSetting(ContainerControlSettingEditable.managerNodeForRegistryScannerCommunication, nodeId, null, t0Connection);
 	    return nodeId;
     }

     /**
      * Failures are logged and not rethrown, so callers continue even if some tenants were not
      * updated.
      */
     public static void checkUpdateWebhookSettings()
     {
     	try {
 			Tenants.callbackForAllTenants(new RegistryScannerNodeUpdateTenantCallback(), false, true);
 		} catch (Exception e) {
 			log.error("Error while updating Registry Scanners: ", e);
 		}
     }

     private static class RegistryScannerNodeUpdateTenantCallback extends Tenants.TenantCallback
     {
     	public RegistryScannerNodeUpdateTenantCallback()
     	{
     		super();
     	}

 		@Override
 		public void go(SystemContext c) throws Exception
 		{
			try (TNConnection connection = c.beginConnection()) {
	 		    String urlPrefix = getUrlPrefix(c);
             boolean checkDSMCertificate = Settings.loadSystemSettingAsBoolean(ContainerControlSettingEditable.checkDSMCertificate,connection);

	 			// Selects only scanners whose stored certificate flag differs from the current
	 			// setting, or whose stored prefix differs from the current prefix, so up-to-date
	 			// scanners are not contacted again.
	 			List<RegistryScanner> scanners = RegistryScannerPeer.doSelect(new Criteria().where(new Where("VerifyCert", !checkDSMCertificate), Where.OR, new Where("WebhookUrlPrefix", Where.Operator.NOT_EQUAL, Types.VARCHAR, urlPrefix)), connection);
	 			for (RegistryScanner scanner : scanners) {
	 				try (RegistryScannerClient scannerClient = RegistryScannerClient.getScannerClient(ContainerControlPluginConstants.DEFAULT_SCANNER_TYPE, scanner, c)) {
	 					String webhookURL = RegistryScannerNodeUtilities.getHookURLforWebhook(urlPrefix, ContainerControlPluginConstants.DEFAULT_SCANNER_TYPE.getValue(), c.getTenantInfo(), scanner.getRegistryScannerID());
	 					// Login must happen before updateWebhook. An exception from any scanner
	 					// leaves go and skips the remaining scanners of this tenant.
	 					scannerClient.login();
	 					scannerClient.updateWebhook(webhookURL, checkDSMCertificate, connection);
	 					// The new prefix and flag are saved only after the webhook update
	 					// succeeds, so a failed scanner is selected again on the next run.
	 					scanner.setWebhookUrlPrefix(urlPrefix);
	 					scanner.setVerifyCert(checkDSMCertificate);
	 					scanner.save(connection);
	 				}
	 			}
			}
 		}

 		@Override
 		public void handleOperationFailure(SystemContext c)
 		{
 			log.error("Failed to update webhook URL of Registry Scanners in Tenant ID: " + c.getTenantInfo().getID());
 		}
     }

    public static final class RandomString 
     {
 	    private static final String SYMBOLS = "ABCDEFGJKLMNPRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"; // missing H, I, O and Q
 	    private final SecureRandom random = new SecureRandom();
 	    /**
 	     * The same buffer is overwritten by every nextString call, so one instance should not be
 	     * shared between threads at the same time.
 	     */
 	    private final char[] buf;

 	    public RandomString(int length)
 	    {
 	        if (length < 1) {
 	            throw new IllegalArgumentException("length < 1: " + length);
 	        }
 	        buf = new char[length];
 	    }

 	    public String nextString() 
 	    {
 	        for (int idx = 0; idx < buf.length; ++idx) {
 	            // Each character is drawn independently from the 58 symbols (22 upper-case, 26
 	            // lower-case, 10 digits), so length 8 gives 58^8 possible strings.
 	            buf[idx] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
 	        }
 	        return new String(buf);
 	    }
    }
 	
 	/**
 	 * Runs login, permission check and webhook ping in that order, and the first failure skips the
 	 * rest. Success sets status 0. A connection exception sets the status it carries, and any
 	 * other exception sets 2. An unsupported scanner type only logs, leaving the status unchanged.
 	 * The same scanner object is returned.
 	 */
 	public static RegistryScanner checkScannerStatus(RegistryScanner scanner, ContainerControlPluginConstants.SCANNER_TYPE scannerType, ILimitedContext context)  
 	{
 		try (RegistryScannerClient client = RegistryScannerClient.getScannerClient(scannerType, scanner, context)) {
 			// Check permission of scanner
 			client.login();
 			client.checkPermission();
 			client.pingWebhook();
 			scanner.setStatus(0);

 		} catch (UnsupportedDataTypeException e) {
 			log.warn("Scanner type is not supported", e);

 		} catch (RegistryScannerConnectionException e) {
 			scanner.setStatus(e.getRegistryScannerStatus());

 		} catch (Exception e) {
 			log.error("Unexpected exception", e);
 			scanner.setStatus(2);
 		}

 		return scanner;
 	}

 	public static boolean hasAnyRegistryScanner(Context c) throws SQLException
 	{
 		try (TNConnection connection = c.beginConnection()) {
 			// The count is limited to one row, so it only tests whether any scanner exists in this
 			// tenant.
 			int scannerCount = RegistryScannerPeer.doCount(new Criteria().maxRowsForCount(1), connection);
 			return scannerCount > 0;
 		}
 	}

}
