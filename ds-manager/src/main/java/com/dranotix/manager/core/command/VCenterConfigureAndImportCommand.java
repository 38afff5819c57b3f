/*
 * Works in three phases, in this order. First a login checks the server type and reads the version
 * and build; the connection is closed before any database work. Then one tenant transaction stores
 * the group, the connector and any NSX manager. Last, only with startSync, come a first sync and a
 * restart message, both after the commit. The group is saved before the connector to get its ID
 * and saved again afterwards with the connector's ID, so the two records point at each other.
 * virtualID is set only once the transaction commits, and a failed first sync does not undo the
 * stored records.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.NSXManager;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.virtual.InvalidVirtualTypeException;
import com.dranotix.manager.core.virtual.VirtualConnection;
import com.dranotix.manager.core.virtual.VirtualSync;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.core.virtualization.vmware.nsx.NSXUtilities;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import com.vmware.vim25.AboutInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds a vCenter (serverType 1) or stand-alone ESX server (2) connector (MANAGE_VIRTUAL): logs in
 * to check the server is of that type and to read its version, then creates the connector's
 * top-level computer group (name, description) and the connector (password encrypted with the
 * tenant key), linked to its NSX manager when an NSX address is given (the stored record of that
 * address, its settings replaced when overwriteDSMSettingsOnNSX, or a new one with the
 * registration details the NSX commands produced). With startSync its computers are imported (a
 * first sync of the new group) and the manager nodes are told to (re)start its monitoring thread.
 */
public class VCenterConfigureAndImportCommand extends Command {

    private static final Log log = LogFactory.getLog(VCenterConfigureAndImportCommand.class);

    private final int serverType;
    private final String serverAddress;
    private final int serverPort;
    private final String userName;
    private final String password;
    private final String nsxAddress;
    private final int nsxPort;
    private final String nsxAccount;
    private final String nsxPassword;
    private final String nsxVersion;
    private final String name;
    private final String description;
    private final String nsxToken;
    private final String nsxServiceProfileID;
    private final boolean nsxNetworkFeatureAvailable;
    private final boolean overwriteDSMSettingsOnNSX;
    private final int nsxType;
    private final boolean startSync;
    private Integer virtualID;
    private Integer hostGroupID;

    public VCenterConfigureAndImportCommand(int serverType, String serverAddress, int serverPort, String userName, String password,
            String nsxAddress, int nsxPort, String nsxAccount, String nsxPassword, String nsxVersion, String name, String description,
            String nsxToken, String nsxServiceProfileID, Boolean nsxNetworkFeatureAvailable, boolean overwriteDSMSettingsOnNSX, Integer nsxType,
            Boolean startSync, ILimitedContext context) {
        super(context);
        this.serverType = serverType;
        // Null addresses become empty strings and are trimmed, so the emptiness checks below treat
        // blank input as missing.
        this.serverAddress = serverAddress == null ? "" : serverAddress.trim();
        this.serverPort = serverPort;
        this.userName = userName;
        this.password = password;
        this.nsxAddress = nsxAddress == null ? "" : nsxAddress.trim();
        this.nsxPort = nsxPort;
        this.nsxAccount = nsxAccount;
        this.nsxPassword = nsxPassword;
        this.nsxVersion = nsxVersion;
        this.name = name;
        this.description = description;
        this.nsxToken = nsxToken;
        this.nsxServiceProfileID = nsxServiceProfileID;
        // Null Booleans default to false, and a null NSX type defaults to 0.
        this.nsxNetworkFeatureAvailable = nsxNetworkFeatureAvailable != null && nsxNetworkFeatureAvailable.booleanValue();
        this.overwriteDSMSettingsOnNSX = overwriteDSMSettingsOnNSX;
        this.nsxType = nsxType == null ? 0 : nsxType.intValue();
        this.startSync = startSync != null && startSync.booleanValue();
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.MANAGE_VIRTUAL)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        // A blank address is refused before any connection attempt.
        if (serverAddress.isEmpty()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidServerAddress"));
        }
        String version;
        String build;
        try (VirtualConnection connection = new VirtualConnection(serverAddress, serverPort, userName, password, context)) {
            AboutInfo about = connection.getAboutInfo();
            String apiType = about == null ? null : about.getApiType();
            // Type 2 expects an ESX host agent; any other value is checked as a vCenter.
            String expected = serverType == 2 ? "HostAgent" : "VirtualCenter";
            // When the server reports no API type, the check is skipped and setup goes on.
            // Example: type 1 against a server reporting HostAgent fails here.
            if (apiType != null && !expected.equals(apiType)) {
                throw new InvalidVirtualTypeException(serverAddress + " is not a " + expected + " (" + apiType + ")", apiType);
            }
            version = VirtualUtilities.getVCenterVersion(connection);
            build = VirtualUtilities.getVCenterBuild(connection);
        }

        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            HostGroup group = new HostGroup();
            group.setName(name);
            group.setDescription(description == null ? "" : description);
            group.validate(transaction);
            group.save(transaction);

            Virtual virtual = new Virtual();
            virtual.setHostGroupID(group.getHostGroupID());
            virtual.setServerAddress(serverAddress);
            virtual.setServerPort(serverPort);
            virtual.setUserID(userName);
            // Stored encrypted with the key from ManagerGlobals, read inside the same transaction.
            virtual.setPassword(Crypt.encrypt(password, ManagerGlobals.getPrivateKey(transaction)));
            virtual.setVersion(version == null ? "" : version);
            virtual.setBuild(build == null ? "" : build);
            // Set to NSX_ID_NONE first, so a connector without an NSX address has no manager link.
            virtual.setNSXManagerID(NSXManager.NSX_ID_NONE);
            if (!nsxAddress.isEmpty()) {
                virtual.setNSXManagerID(saveNSXManager(transaction).getNSXManagerID());
            }
            virtual.save(transaction);
            // The connector's ID exists only after its save, so the group is saved a second time
            // to store the link back.
            group.setVirtualID(virtual.getVirtualID().intValue());
            group.save(transaction);
            virtual.auditCreated(transaction);
            group.auditCreated(transaction);
            context.commit(transaction);
            // Read after the commit, so they stay unset (or keep an earlier run's values) when any
            // step of the transaction fails.
            virtualID = virtual.getVirtualID();
            hostGroupID = group.getHostGroupID();
        } finally {
            // Undoes the records of this transaction when a step failed; it is also reached after
            // a successful commit.
            context.rollback(transaction);
        }

        if (startSync) {
            try {
                // Runs after the commit, so the sync sees the stored group and connector.
                VirtualSync.doLockedSync(hostGroupID, true, context);
            } catch (Exception ex) {
                // The connector stays; its computers come with the next sync.
                log.warn("First sync of vCenter " + serverAddress + " failed: " + ex.getMessage());
            }
            // Sent whether or not the sync succeeded, naming the new connector by its ID.
            ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_VIRTUAL_THREAD, null, String.valueOf(virtualID), context);
        }
    }

    private NSXManager saveNSXManager(TNTransaction transaction) throws Exception {
        NSXManager manager = NSXUtilities.getNSXManagerFromAddress(nsxAddress, transaction);
        // An existing manager for the address is reused unchanged unless overwriting is asked for;
        // the NSX values given to this command are then ignored.
        if (manager != null && !overwriteDSMSettingsOnNSX) {
            return manager;
        }
        // A new manager is keyed by the trimmed address; an existing one keeps its address.
        if (manager == null) {
            manager = new NSXManager();
            manager.setNSXAddress(nsxAddress);
        }
        manager.setNSXPort(nsxPort);
        manager.setNSXUserID(nsxAccount);
        manager.setNSXPassword(Crypt.encrypt(nsxPassword, ManagerGlobals.getPrivateKey(transaction)));
        manager.setNSXType(nsxType);
        manager.setNSXVersion(nsxVersion == null ? "" : nsxVersion);
        // Token and service profile are replaced only when given, so a null keeps the values an
        // existing manager already has.
        if (nsxToken != null) {
            manager.setCallbackToken(nsxToken);
        }
        if (nsxServiceProfileID != null) {
            manager.setNSXServiceProfileID(nsxServiceProfileID);
        }
        manager.setNSXNetworkFeatureAvailable(nsxNetworkFeatureAvailable);
        // Saved in the caller's transaction, so it is rolled back together with the connector if a
        // later step fails.
        manager.save(transaction);
        return manager;
    }

    /** The connector created by the last run. */
    public Integer getVirtualID() {
        return virtualID;
    }
}
