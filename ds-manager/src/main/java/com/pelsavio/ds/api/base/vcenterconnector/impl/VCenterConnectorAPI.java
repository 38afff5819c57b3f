/*
 * Serves the REST operations for vCenter connectors: create, modify, describe, list or search,
 * delete, and removing a connector's NSX Manager. The handlers read the UserContext stored as a
 * request attribute, validate the request body, and hand the work to VirtualUtilities or to
 * VCenterConfigureAndImportCommand. Failures are turned into HTTP-level exceptions:
 * ObjectNotFoundSQLException becomes NotFoundException, configuration errors mostly become
 * BadRequestException, and unexpected errors are logged and rethrown. Passwords arrive
 * Base64-encoded and are decoded before use. Stored Virtual rows are turned back into response
 * objects by convertVirtualToConnector, which joins the host group, NSX manager and event-based
 * task condition tables.
 */
package com.pelsavio.ds.api.base.vcenterconnector.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.manager.core.command.VCenterConfigureAndImportCommand;
import com.dranotix.manager.core.db.EventBasedTaskCondition;
import com.dranotix.manager.core.db.EventBasedTaskConditionPeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.NSXManager;
import com.dranotix.manager.core.db.NSXManagerPeer;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.core.virtualization.vmware.exceptions.VCenterConfigurationException;
import com.dranotix.manager.core.virtualization.vmware.nsx.NSXUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.vcenterconnector.contract.IVCenterConnectorAPI;
import com.pelsavio.ds.api.base.vcenterconnector.objects.NSXManagerInfo;
import com.pelsavio.ds.api.base.vcenterconnector.objects.VCenterConnector;
import com.pelsavio.ds.api.base.vcenterconnector.objects.VCenterConnectors;
import com.pelsavio.ds.api.base.vcenterconnector.objects.VCenterInfo;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.api.exceptions.ServiceUnavailableException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.sql.SQLException;
import java.util.List;

import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * API implementation for vCenter connectors.
 */
public class VCenterConnectorAPI extends API<Integer> implements IVCenterConnectorAPI {

    /**
     * Constructor
     */
    public VCenterConnectorAPI() {
        super(null);
    }

    /**
     * Rejects a missing body with 400 before any validation. The result of update is the request
     * object itself, not a re-read of the stored row, so the response echoes the fields as they
     * were sent.
     */
    @Override
    public VCenterConnector modifyVCenterConnector(HttpServletRequest request, Integer virtualID, VCenterConnector requestVCenterConnector) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        if (requestVCenterConnector == null) {
            throw new BadRequestException();
        }
        return update(virtualID, requestVCenterConnector, context);
    }

    @Override
    public VCenterConnectors listVCenterConnectors(HttpServletRequest request) throws Exception {
        // Listing is a search with a null filter, so both go through the same criteria building
        // and per-row conversion.
        return searchVCenterConnectors(request, null);
    }

    /**
     * Returns 204 on success. A null ID gives 400, a missing connector gives 404, and any other
     * failure is logged at warn and rethrown unchanged.
     */
    @Override
    public Response deleteVCenterConnector(HttpServletRequest request, Integer vcenterConnectorID) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        if (vcenterConnectorID == null) {
            throw new BadRequestException();
        }
        try {
            VirtualUtilities.deleteVCenter(vcenterConnectorID, context);
        } catch (Exception ex) {
            // ObjectNotFoundSQLException is told apart inside a general catch, so only that
            // subtype is mapped to 404.
            if (ex instanceof ObjectNotFoundSQLException) {
                log.debug("The vCenter connector does not exist with ID: " + vcenterConnectorID, ex);
                throw new NotFoundException();
            }
            log.warn("Failed to delete vCenter connector with ID: " + vcenterConnectorID, ex);
            throw ex;
        }
        return Response.noContent().build();
    }

    @Override
    public Response removeNSXManager(HttpServletRequest request, Integer vcenterConnectorID) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        if (vcenterConnectorID == null) {
            throw new BadRequestException();
        }
        // The existence check runs on its own connection, which is closed before unregistering
        // starts, so an unknown ID yields 404 before any NSX work is attempted.
        try {
            // Make sure the connector exists before unregistering its NSX Manager
            try (TNConnection connection = context.beginConnection()) {
                VirtualPeer.retrieveByPK(vcenterConnectorID, connection);
            }
        } catch (Exception ex) {
            if (ex instanceof ObjectNotFoundSQLException) {
                log.debug("The vCenter connector does not exist with ID: " + vcenterConnectorID, ex);
                throw new NotFoundException();
            }
            log.warn("Failed to get vCenter connector with ID: " + vcenterConnectorID, ex);
            throw ex;
        }

        try {
            VirtualUtilities.unregisterNSX(vcenterConnectorID, context);
        } catch (VCenterConfigurationException ex) {
            // Only error code 203 is mapped to the nsxFailedToDeregister 400 response; every other
            // configuration error is logged and propagates as is.
            if (ex.getErrorCode() == 203) {
                throw new BadRequestException(new Resource(CoreNamespace.CNS, "error.nsxFailedToDeregister"), ex);
            }
            log.warn("Failed to remove the NSX Manager for vCenter connector with ID: " + vcenterConnectorID, ex);
            throw ex;
        } catch (Exception ex) {
            if (ex instanceof ObjectNotFoundSQLException) {
                log.debug("The vCenter connector does not exist with ID: " + vcenterConnectorID, ex);
                throw new NotFoundException();
            }
            log.warn("Failed to remove the NSX Manager for vCenter connector with ID: " + vcenterConnectorID, ex);
            throw ex;
        }
        return Response.noContent().build();
    }

    @Override
    public VCenterConnector createVCenterConnector(HttpServletRequest request, VCenterConnector requestVCenterConnector) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        if (requestVCenterConnector == null) {
            throw new BadRequestException();
        }
        // All field validation, connectivity checks and persistence happen in save.
        return save(requestVCenterConnector, context);
    }

    @Override
    public VCenterConnector describeVCenterConnector(HttpServletRequest request, Integer virtualID) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        // The row is read and converted on one connection, because the conversion runs further
        // queries on that same connection.
        try {
            try (TNConnection connection = context.beginConnection()) {
                Virtual virtualObj = VirtualPeer.retrieveByPK(virtualID, connection);
                return convertVirtualToConnector(virtualObj, connection);
            }
        } catch (Exception ex) {
            if (ex instanceof ObjectNotFoundSQLException) {
                log.debug("The vCenter connector does not exist with ID: " + virtualID, ex);
                throw new NotFoundException();
            }
            log.warn("Failed to get vCenter connector with ID: " + virtualID, ex);
            throw ex;
        }
    }

    /**
     * Checks the vCenter fields, decodes the password, validates the settings and tests a live
     * connection. If NSX info is present it repeats that for NSX, then calls updateVirtual.
     * Configuration error code 100 becomes 404 and other configuration errors become 400 with
     * their resource. Any other exception is logged and reported as 503, and the cause is not
     * attached to that response.
     */
    private VCenterConnector update(Integer virtualID, VCenterConnector updatedVCenterConnector, Context context) throws Exception {
        VCenterInfo vcInfo = updatedVCenterConnector.getvCenter();
        if (vcInfo == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidServerAddress"));
        }

        String serverAddress = vcInfo.getHost();
        // The null check must come before the unboxing on the next assignment, which would
        // otherwise throw NullPointerException.
        if (vcInfo.getPort() == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidServerPort"));
        }
        int serverPort = vcInfo.getPort();
        String serverAcct = vcInfo.getUsername();
        // The emptiness check runs on the still-encoded value, so an empty string is rejected
        // before decoding.
        if (StringUtils.isEmpty(vcInfo.getPassword())) {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
        }
        String serverPass = decodeBase64(vcInfo.getPassword());
        // The server type is fixed at 1 here and in save.
        int serverType = 1;
        String name = vcInfo.getName();
        String description = vcInfo.getDescription();

        // These defaults are what updateVirtual receives when the body has no NSX info. For
        // example, a request without NSXManagerInfo passes "", -1, "", "", "" and false for the
        // NSX address, port, account, password, web server URL and policy sync.
        String webserverUrl = "";
        boolean nsxPolicySync = false;
        String nsxAddress = "";
        int nsxPort = -1;
        String nsxAccount = "";
        String nsxPassword = "";

        // Settings are validated before the live connection test. The flag is true here and false
        // in save.
        VirtualUtilities.validateVCenterSetting(serverType, serverAddress, serverPort, name, description, serverAcct, serverPass, true, context);
        try {
            VirtualUtilities.checkVCenterConnection(serverAddress, serverPort, name, description, serverAcct, serverPass, true, context);
        } catch (Exception ex) {
            // This message carries only the host; the matching message in save appends ":" and the
            // port.
            throw new BadRequestException(new Resource(CoreNamespace.CNS, "error.unableToEstablishVirtualConnection",
                                         new Object[]{serverAddress}), ex);
        }

        NSXManagerInfo nsx = updatedVCenterConnector.getNSXManagerInfo();
        if (nsx != null) {
            nsxAddress = nsx.getHost();
            if (nsx.getPort() == null) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidNSXPort"));
            }
            nsxPort = nsx.getPort();
            nsxAccount = nsx.getUsername();
            if (StringUtils.isEmpty(nsx.getPassword())) {
                throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
            }
            nsxPassword = decodeBase64(nsx.getPassword());
            webserverUrl = nsx.getWebserverUrl();
            nsxPolicySync = nsx.isNsxPolicySync();

            // Asking for default event-based tasks is refused on update. The flag is only acted on
            // in save, and the check runs before the NSX settings are validated or contacted.
            if (nsx.isCreateDefaultEBT()) {
                throw new BadRequestException(new Resource(APIPlugin.NAMESPACE, "error.vcenterconnector.notAllowToChangeDefaultEBTSetting"));
            }

            VirtualUtilities.validateNSXSetting(nsxAddress, nsxPort, nsxAccount, nsxPassword, webserverUrl);
            // A FailedLoginException is reported as bad NSX credentials. Any other failure becomes
            // an "unable to connect" error that carries address:port, for example host plus ":443"
            // when the port is 443.
            try {
                VirtualUtilities.checkNSXConnection(nsxAddress, nsxPort, nsxAccount, nsxPassword, true, context);
            } catch (FailedLoginException ex) {
                throw new BadRequestException(new Resource(CoreNamespace.CNS, "error.invalidNSXCredential"), ex);
            } catch (Exception ex) {
                throw new BadRequestException(new Resource(CoreNamespace.CNS, "error.unableToEstablishNSXConnection",
                        new Object[]{nsxAddress + ":" + nsxPort}), ex);
            }
        }

        try {
            VirtualUtilities.updateVirtual(virtualID, name, description, serverAddress, serverPort, serverAcct, serverPass,
                    nsxAddress, nsxPort, nsxAccount, nsxPassword, webserverUrl, nsxPolicySync, context);
            return updatedVCenterConnector;
        } catch (VCenterConfigurationException ex) {
            // Code 100 is the one configuration error mapped to 404.
            if (ex.getErrorCode() == 100) {
                throw new NotFoundException();
            }
            throw new BadRequestException(ex.getResource(), ex);
        } catch (Exception ex) {
            log.error("Unable to update the vCenter and NSX configrations", ex);
            throw new ServiceUnavailableException(new Resource(APIPlugin.NAMESPACE, "error.vcenterconnector.internalError"));
        }
    }

    /**
     * Builds the response from a stored Virtual and never fills in a password. The host group
     * found by the virtual's HostGroupID supplies the name and description, and the connector ID
     * is only set when that group row exists. If no NSX manager row matches the virtual's
     * NSXManagerID, the NSX info stays null.
     */
    private VCenterConnector convertVirtualToConnector(Virtual virtualObj, TNConnection connection) throws SQLException {
        VCenterConnector connector = new VCenterConnector();
        VCenterInfo vcInfo = new VCenterInfo();
        vcInfo.setHost(virtualObj.getServerAddress());
        vcInfo.setPort(new Integer(virtualObj.getServerPort()));
        vcInfo.setUsername(virtualObj.getUserID());

        Criteria critHostGroup = new Criteria();
        critHostGroup.where("HostGroupID", virtualObj.getHostGroupID());
        List<HostGroup> hostGroups = HostGroupPeer.doSelect(critHostGroup, connection);
        // Only the first matching row is used.
        if (!hostGroups.isEmpty()) {
            connector.setID(virtualObj.getVirtualID());
            vcInfo.setName(hostGroups.get(0).getName());
            vcInfo.setDescription(hostGroups.get(0).getDescription());
        }

        connector.setvCenter(vcInfo);

        Criteria critNSX = new Criteria();
        critNSX.where("NSXManagerID", virtualObj.getNSXManagerID());
        List<NSXManager> nsxManagers = NSXManagerPeer.doSelect(critNSX, connection);
        if (!nsxManagers.isEmpty()) {
            NSXManager nsx = nsxManagers.get(0);
            NSXManagerInfo nsxInfo = new NSXManagerInfo();
            nsxInfo.setHost(nsx.getNSXAddress());
            nsxInfo.setPort(new Integer(nsx.getNSXPort()));
            nsxInfo.setWebserverUrl(nsx.getWebServerUrlForAppliance());
            nsxInfo.setNsxPolicySync(nsx.isNSXPolicySync());
            nsxInfo.setUsername(nsx.getNSXUserID());

            // Condition rows are matched on FieldName equal to the vCenter-name condition and
            // Matches equal to the name taken from the host group. For example, a vCenter named
            // "Lab" with one condition whose Matches is "Lab" reports createDefaultEBT as true;
            // with no such row it reports false.
            Criteria critEbt = new Criteria();
            critEbt.where("FieldName", ComputerEventBasedTask.Condition.VCENTER_NAME.getName());
            critEbt.where(Where.AND, new Where("Matches", vcInfo.getName()));
            List<EventBasedTaskCondition> ebtResult = EventBasedTaskConditionPeer.doSelect(critEbt, connection);
            if (!ebtResult.isEmpty()) {
                nsxInfo.setCreateDefaultEBT(true);
            } else {
                nsxInfo.setCreateDefaultEBT(false);
            }

            connector.setNSXManagerInfo(nsxInfo);
        }
        return connector;
    }

    /**
     * Validates the vCenter fields and connection, then registers NSX first if it was requested.
     * Next it runs the configure-and-import command, sends the restart and change notifications,
     * optionally creates default event-based tasks, and stores the NSX web server and sync
     * settings. It then re-reads the new row so the response reflects stored state.
     */
    private VCenterConnector save(VCenterConnector newConnector, Context context) throws Exception {
        VCenterInfo vcInfo = newConnector.getvCenter();
        if (vcInfo == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidServerAddress"));
        }

        String serverAddress = vcInfo.getHost();
        if (vcInfo.getPort() == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidServerPort"));
        }
        int serverPort = vcInfo.getPort();
        String serverAcct = vcInfo.getUsername();
        if (StringUtils.isEmpty(vcInfo.getPassword())) {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
        }
        String serverPass = decodeBase64(vcInfo.getPassword());
        int serverType = 1;
        String name = vcInfo.getName();
        String description = vcInfo.getDescription();

        boolean createDefaultEbt = false;
        String nsxAddress = "";
        int nsxPort = -1;
        String nsxAccount = "";
        String nsxPassword = "";
        String nsxVersion = "";
        int nsxType = 0;
        // A fresh token is generated even when no NSX is given. The same value goes to registerNSX
        // and to the command, so both use one token.
        String nsxToken = new GUIDGenerator().toString();
        String nsxServiceProfileId = "";
        String nsxLocalWebServer = "";
        boolean nsxSyncPolicy = false;

        VirtualUtilities.validateVCenterSetting(serverType, serverAddress, serverPort, name, description, serverAcct, serverPass, false, context);
        try {
            VirtualUtilities.checkVCenterConnection(serverAddress, serverPort, name, description, serverAcct, serverPass, true, context);
        } catch (Exception ex) {
            throw new BadRequestException(new Resource(CoreNamespace.CNS, "error.unableToEstablishVirtualConnection",
                    new Object[]{serverAddress + ":" + serverPort}), ex);
        }

        NSXManagerInfo nsx = newConnector.getNSXManagerInfo();
        boolean isNetworkFeatureAvailable = false;
        if (nsx != null) {
            nsxAddress = nsx.getHost();
            if (nsx.getPort() == null) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidNSXPort"));
            }
            nsxPort = nsx.getPort();
            nsxAccount = nsx.getUsername();
            if (StringUtils.isEmpty(nsx.getPassword())) {
                throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
            }
            nsxPassword = decodeBase64(nsx.getPassword());
            nsxLocalWebServer = nsx.getWebserverUrl();
            nsxSyncPolicy = nsx.isNsxPolicySync();
            createDefaultEbt = nsx.isCreateDefaultEBT();

            try {
                // Registration supplies the NSX type, version, network-feature flag and service
                // profile ID that the import command needs, which is why it must run before the
                // command is built.
                NSXManager nsxMgr = VirtualUtilities.registerNSX(nsxAddress, nsxPort, nsxAccount, nsxPassword, nsxLocalWebServer, nsxSyncPolicy, nsxToken, context);
                nsxType = nsxMgr.getNSXType();
                nsxVersion = nsxMgr.getNSXVersion().toString();
                isNetworkFeatureAvailable = nsxMgr.isNSXNetworkFeatureAvailable();
                nsxServiceProfileId = nsxMgr.getNSXServiceProfileID();
            } catch (VCenterConfigurationException ex) {
                // Configuration errors become 400 with their own resource; any other error is
                // logged and rethrown unchanged.
                throw new BadRequestException(ex.getResource(), ex);
            } catch (Exception ex) {
                log.error("Unable to create vCneter", ex);
                throw ex;
            }
        }

        VCenterConfigureAndImportCommand command = new VCenterConfigureAndImportCommand(serverType, serverAddress, serverPort,
                serverAcct, serverPass, nsxAddress, nsxPort, nsxAccount, nsxPassword, nsxVersion, name,
                description, nsxToken, nsxServiceProfileId, isNetworkFeatureAvailable, false, nsxType, Boolean.FALSE, context);

        // The new virtual's ID is only available from the command after execute returns.
        command.execute();

        newConnector.setID(command.getVirtualID());

        // Messaging failures are logged but do not fail the create, because the connector has
        // already been stored at this point.
        try {
            ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_VIRTUAL_THREAD, null,
                    String.valueOf(command.getVirtualID()), context);
            ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
        } catch (Exception ex) {
            log.error("Could not monitor virtual events ", ex);
        }

        // The tasks are created from the vCenter name, which is the value
        // convertVirtualToConnector later matches to report createDefaultEBT.
        if (createDefaultEbt) {
            VirtualUtilities.createEBTsForNSX(name, context);
        }

        // The web server URL and policy sync are written to the NSX manager row found by address,
        // and only when either one is set. A failure here is logged at warn and does not fail the
        // request.
        if (!StringUtils.isEmpty(nsxLocalWebServer) || nsxSyncPolicy) {
            try {
                try (TNConnection connection = context.beginConnection()) {
                    NSXManager nsxManagerToUpdate = NSXUtilities.getNSXManagerFromAddress(nsxAddress, connection);
                    nsxManagerToUpdate.setWebServerUrlForAppliance(nsxLocalWebServer);
                    nsxManagerToUpdate.setNSXPolicySync(nsxSyncPolicy);
                    nsxManagerToUpdate.save(connection);
                }
            } catch (Exception ex) {
                log.warn("Unable to update the local web server or sync policy settings for NSX:" + nsxAddress, ex);
            }
        }

        try {
            try (TNConnection connection = context.beginConnection()) {
                // Re-reading through convertVirtualToConnector means the response carries the
                // stored name, host group data and NSX fields rather than the submitted body.
                Virtual res = VirtualPeer.retrieveByPK(command.getVirtualID(), connection);
                return convertVirtualToConnector(res, connection);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Builds criteria from the filter and converts each matching row on the same connection. Each
     * row costs up to three further queries: host group, NSX manager, and task conditions when an
     * NSX manager exists. Failures are logged at debug and rethrown without any not-found mapping.
     */
    public VCenterConnectors searchVCenterConnectors(HttpServletRequest request, SearchFilter searchFilter) throws Exception {
        UserContext context = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        VCenterConnectors responseList = new VCenterConnectors();
        try {
            try (TNConnection connection = context.beginConnection()) {
                Criteria criteria = getFilteredCriteria(searchFilter, context);
                List<Virtual> virtuals = VirtualPeer.doSelect(criteria, connection);
                for (Virtual v : virtuals) {
                    VCenterConnector vc = convertVirtualToConnector(v, connection);
                    responseList.add(vc);
                }
            }
        } catch (Exception ex) {
            log.debug("Failed to search vcenter connector.", ex);
            throw ex;
        }
        return responseList;
    }

    /**
     * Decodes with commons-codec and builds the string with the platform default charset; for
     * example "YWJj" becomes "abc".
     */
    private String decodeBase64(String encodeString) {
        byte[] byteArray = Base64.decodeBase64(encodeString);
        return new String(byteArray);
    }
}
