/*
 * Loads a host group and the directory attached to it for a properties dialog, then on postback
 * validates the edited connection fields and either saves them or runs a synchronization.
 * processRequest first resolves the host group, either from hostGroupID or from the directory's
 * own host group, and checks view rights. It then loads the fields, decrypting the stored
 * password. On postback it requires the manage-directories right, reads the form, checks the
 * address, rejects an address that resolves to the same IP as another directory bound to a host
 * group, checks the port, and handles SAVE or SYNCHRONIZE_NOW. It ends by re-reading the
 * directory's read-only attributes; the getters feed the page, masking the password.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.NamingUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Directory;
import com.dranotix.manager.core.db.DirectoryPeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.DirectorySynchronizeJob;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

/**
 * This will display host-group/directory properties and allow the user to edit them.
 */
public class DirectoryPropertiesBean extends ScreenBean {
    /**
     * Replaced during loading by the directory ID held on the host group, so SAVE and the final
     * reload act on the group's directory, not on the request parameter.
     */
    private Integer directoryID = 0;
    private Integer hostGroupID = 0;
    private String name = "";
    private String description = "";
    private String serverAddress = "";
    private String serverPortString = "";
    /**
     * Replaced by the stored port on load and by the parsed form value on postback; -1 marks form
     * text that did not parse as an integer.
     */
    private int serverPort = 389;
    /**
     * Index of the access method, 0 to 4, used to mark the selected option and pick label keys; a
     * missing or unparseable postback value becomes 1.
     */
    private Integer accessMethod = 0;
    private String userName = "";
    /**
     * Holds the decrypted plaintext while the bean runs; the page only ever receives the mask from
     * getPassword.
     */
    private String password = "";
    private String namingContext = "";
    private Integer directoryType = 0;
    private String searchFilter ="";
    private String hostNameAttribute ="";
    private String hostDescriptionAttribute ="";

    /**
     * Last directory record read; isCertificateMode and isAccessSecure read it and answer false
     * while it is null.
     */
    private Directory directory = null;


    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

    /**
     * Sent to the page in place of a stored password; a submitted value equal to it means the user
     * left the field alone.
     */
    private static final String DUMMY_PASSWORD = "********";


    /**
     * this is called when the screen is loaded.
     *
     * @see com.dranotix.manager.webclient.ScreenBean#processRequest()
     * @return success
     */
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        directoryID = getParameterAsInteger("directoryID");
        // Both values are provisional: the block below recomputes hostGroupID and then directoryID
        // from the host group.
        hostGroupID = getParameterAsInteger("hostGroupID");

        // current data load
        TNConnection connection = null;
        try {
            connection = context.beginConnection();

            // the directoryID is only used to find the host group when no hostGroupID is given
            if (isParameterNull("hostGroupID") && !isParameterNull("directoryID")){
                // Used only to reach the directory's own host group when the request names no
                // group.
                directory = DirectoryPeer.retrieveByPK(getParameterAsInteger("directoryID"), connection);
                hostGroupID = directory.getHostGroupID();
            } else {
              hostGroupID = getParameterAsInteger("hostGroupID");
            }

            // Runs before any host group data is read; AuthenticationException is rethrown
            // unchanged below rather than wrapped in ModelException.
            checkUserCanViewHostGroup(hostGroupID);

            HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, connection);

            // Whatever directoryID the request carried is overwritten here, so a group always
            // shows and edits its own directory.
            directoryID = hostGroup.getDirectoryID();

            directory = DirectoryPeer.retrieveByPK(directoryID, connection);
            serverAddress = directory.getServerAddress();
            serverPort = directory.getServerPort();
            serverPortString = Integer.toString(serverPort);
            accessMethod = directory.getAccessMethod();
            userName = directory.getUserID();
            try {
                // When decryption fails the field keeps its prior value, "" on a fresh bean, so
                // getPassword then sends an empty string instead of the mask.
                password = Crypt.decrypt(
                    directory.getPassword(),
                    ManagerGlobals.getPrivateKey(connection)
                    );
            } catch (Exception ex) {
                // a password that cannot be decrypted is left as it was
            }


            name = hostGroup.getName();
            description = hostGroup.getDescription();
            namingContext = directory.getNamingContext();
            directoryType = directory.getDirectoryType();
            searchFilter = directory.getSearchFilter();
            hostNameAttribute = directory.getHostNameAttribute();
            hostDescriptionAttribute = directory.getHostDescriptionAttribute();

        } catch (AuthenticationException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            // The load connection is closed before postback handling; each later step opens and
            // closes its own connection or transaction.
            context.close(connection);
            connection = null;
        }

        // The values just loaded act as defaults; postback overwrites the form-backed ones, while
        // the naming context, type, filter and attribute fields stay as loaded.
        if (isPostback()) {

            // check rights
            if (!can(Rights.Right.MANAGE_DIRECTORIES)) {
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                // Returning true with a message re-renders the page with the loaded values and
                // writes nothing.
                return true;
            }


            name = getParameterAsString("name");
            description = getParameterAsString("description");
            serverAddress = getParameterAsString("serverAddress");
            serverPortString = getParameterAsString("serverPort");
            userName = getParameterAsString("userName");

            String userPass = getParameterAsString("userPass");
            // For example, an untouched field submits "********", so password keeps the decrypted
            // value and SAVE re-encrypts that same value.
            if (!userPass.equals(DUMMY_PASSWORD)) {
                password = userPass;
            }

            try {
                accessMethod = getParameterAsInteger("accessMethod");
            } catch (NumberFormatException ex) {
                accessMethod = null;
            }
            // The fallback 1 is neither 0 nor 2, so needUserNameAndPassword treats it as requiring
            // credentials.
            if (accessMethod == null) {
                accessMethod = 1;
            }
            try {
                // For example "abc" becomes -1; the port is checked only after the address and
                // duplicate checks.
                serverPort = Integer.parseInt(serverPortString);
            } catch (NumberFormatException ex) {
                serverPort = -1;
            }

            // The address is checked before it is resolved in the duplicate check below.
            if (serverAddress == null || !ValidationUtilities.isValidHostnameOrIP(serverAddress, true)) {
                setMessage(ScreenBean.Severity.ERROR, rm.getString("error.invalidServerAddress"));
                return true;
            }

            // IP Duplication check
            try{
              // Compares resolved addresses, so a hostname and a literal IP for the same machine
              // count as a duplicate. Any exception here, including failure to resolve the new
              // address, skips the check and processing continues.
              connection = context.beginConnection();
              InetAddress addr1 = InetAddress.getByName(serverAddress);
              List<Directory> directoryList = DirectoryPeer.doSelect(new Criteria(), connection);
              for (Directory d : directoryList) {
                // Directories with host group ID 0, and the directory being edited, are skipped;
                // entries whose address cannot be resolved are skipped one by one.
                if(d.getHostGroupID() != 0 && !d.getDirectoryID().equals(directoryID)) {
                  InetAddress addr2;
                  try {
                    addr2 = InetAddress.getByName(d.getServerAddress());
                  } catch (Exception ex) {
                    continue;
                  }
                  // InetAddress.equals compares the IP addresses, not the host names.
                  if(addr1.equals(addr2)) {
                    setMessage(ScreenBean.Severity.ERROR, rm.getString("error.directoryAddressInUse"));
                    return true;
                  }
                }
              }
            }catch (Exception ex){
              // ignore.
            }finally {
              context.close(connection);
              connection = null;
            }

            if (!ValidationUtilities.isValidPort(serverPort)) {
                setMessage(ScreenBean.Severity.ERROR, rm.getString("error.invalidPortNumber"));
                return true;
            }


            // main processing begins here

            if (isCommand("SAVE")) {
                // Directory and host group updates share one transaction; the rollback in finally
                // discards the work if commit is not reached.
                TNTransaction transaction = null;
                try {
                    transaction = context.beginTransaction();

                    // update the directory
                    directory = DirectoryPeer.retrieveByPK(directoryID, transaction);

                    directory.setHostGroupID(hostGroupID);
                    directory.setServerAddress(serverAddress);
                    directory.setServerPort(serverPort);
                    directory.setAccessMethod(accessMethod);
                    directory.setUserID(userName);
                    // The password is re-encrypted on every save, even when the form kept the
                    // mask.
                    directory.setPassword(Crypt.encrypt(password, ManagerGlobals.getPrivateKey(transaction)));


                    HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, transaction);
                    hostGroup.setName(name);
                    hostGroup.setDescription(description);
                    // Saving also clears the group's parent and re-links the group to this
                    // directory.
                    hostGroup.setParentHostGroup(null);
                    hostGroup.setDirectoryID(directoryID);

                    // Both records are validated before either is saved, so a ValidationException
                    // leaves nothing written; each save is followed by its audit entry.
                    directory.validate();
                    hostGroup.validate(transaction);

                    directory.save(transaction);
                    directory.auditUpdated(transaction);

                    hostGroup.save(transaction);
                    hostGroup.auditUpdated(transaction);

                    context.commit(transaction);

                    // Runs only after commit; a "CLOSE" argument closes the dialog, otherwise it
                    // stays open with the changed flag cleared.
                    onloadPostOpener();

                    if ("CLOSE".equals(getArgumentsAsString())) {
                        onloadClose();
                    } else {
                        setChanged(false);
                    }

                } catch (ValidationException ex) {
                    setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
                } catch (Exception e) {
                    // A constraint violation is shown as a warning instead of being logged as a
                    // failure.
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        setMessage(ScreenBean.Severity.WARNING, rm.getString("error.scheduledTaskNameInUse"));
                    } else {
                        log.error("Unable to save: ", e);
                        setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                    }
                } finally {
                    context.rollback(transaction);
                }

            } else if (isCommand("SYNCHRONIZE_NOW")) {
                TNTransaction transaction = null;
                try {
                    // The request event is saved through a separate connection that is closed
                    // before the sync transaction starts.
                    connection = context.beginConnection();
                    final HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, connection);
                    // The directory is looked up again from the host group, not from the
                    // directoryID field.
                    directory = DirectoryPeer.retrieveByPK( hostGroup.getDirectoryID(), connection ); 
                    SystemEventPeer.saveEvent(
                            SystemEvent.Type.DIRECTORY_SYNC_REQUESTED,
                            Directory.class, directory.getDirectoryID(),
                            hostGroup.getName(),
                            new Resource(CoreNamespace.CNS,
                                    "all.systemEvents.descriptions.directorySyncRequested",
                                    new Object[]{hostGroup.getName()}),
                            connection);
                    context.close(connection);
                    connection = null;

                    transaction = context.beginTransaction();
                    // The finished event is saved in the same transaction as the sync, so it is
                    // committed only together with the sync results.
                    final DirectorySynchronizeJob d = new DirectorySynchronizeJob(hostGroup.getHostGroupID(), context);
                    d.syncDirectory(transaction);
                    SystemEventPeer.saveEvent(
                            SystemEvent.Type.DIRECTORY_SYNC_FINISHED,
                            Directory.class, directory.getDirectoryID(),
                            hostGroup.getName(),
                            new Resource(CoreNamespace.CNS,
                                    "all.systemEvents.descriptions.directorySyncSuccess",
                                    new Object[]{hostGroup.getName()}),
                            transaction);
                    context.commit(transaction);
                    // The broadcast and the opener refresh happen only after a successful commit.
                    ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);
                    setMessage(ScreenBean.Severity.CHECK, rm.getString("all.directory.synchronizeComplete"));
                    onloadCustom("window.opener.refreshRightSide();");
                    onloadPostOpener();
                } catch (Exception ex) {
                    String errorMessage = rm.getString("error.unableToSynchronizeDirectory");
                    // A certificate subject mismatch adds a hint about the address not matching
                    // the certificate.
                    if (NamingUtilities.isExceptionRelatedToCertificateSubjectNotMatch(ex)) {
                        String additionalInfo = rm.getString("error.unableToEstablishDirectoryConnection.IPNotMatchCertificate");
                        errorMessage = errorMessage + " " + additionalInfo;
                    }
                    setMessage(ScreenBean.Severity.ERROR, errorMessage);
                } finally {
                    // The connection may already be null here if it was closed above; the
                    // transaction is rolled back whether or not it was committed.
                    context.close(connection);
                    connection = null;
                    context.rollback(transaction);
                }
            }

        }

        // current data load
        try {
            // Runs after every request, so the page shows the stored naming context, type, filter
            // and attributes after a save or sync, while the form-backed fields keep their
            // submitted values even when a check failed.
            connection = context.beginConnection();
            directory = DirectoryPeer.retrieveByPK(directoryID, connection);
            namingContext = directory.getNamingContext();
            directoryType = directory.getDirectoryType();
            searchFilter = directory.getSearchFilter();
            hostNameAttribute = directory.getHostNameAttribute();
            hostDescriptionAttribute = directory.getHostDescriptionAttribute();
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(connection);
            connection = null;
        }

        return true;
    }


    @Override
    public String getTitle() {
        // After a postback this shows the submitted name, not the stored one.
        return rm.format("directoryProperties.title", new Object[]{name});
    }

    public Integer getDirectoryID() {
        return directoryID;
    }

    public Integer getHostGroupID() {
        return hostGroupID;
    }

    /**
     * Builds five options, 0 to 4, labelled by key "all.directory.accessMethod." plus the index;
     * only the option equal to accessMethod is marked selected, and a null value selects none.
     */
    public String getAccessMethodSelectOptions() {
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            html.append("<option value=\"" + String.valueOf(i) + "\" " +
                        ((accessMethod != null && accessMethod.intValue() == i) ? "selected=\"true\"":"") +
                        ">" + rm.getString("all.directory.accessMethod." + i) +
                        "</option>");
        }
        return html.toString();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getServerPort() {
        return serverPortString;
    }

    public Integer getAccessMethod() {
        return accessMethod;
    }

    public String getAccessMethodString() {
        // Uses the same label key as the option list; accessMethod must not be null.
        return rm.getString("all.directory.accessMethod." + accessMethod.intValue());
    }

    /**
     * Methods 0 and 2 need no credentials; every other value, including the postback fallback 1,
     * does.
     */
    public boolean needUserNameAndPassword() {
        if(accessMethod.intValue() == 0) {
            return false;
        }
        if(accessMethod.intValue() == 2) {
            return false;
        }
        return true;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        // An empty password yields an empty field; any other value is replaced by the mask so the
        // plaintext never reaches the page.
        return password.length() == 0 ? "" : DUMMY_PASSWORD;
    }

    /**
     * @return the namingContext
     */
    public String getNamingContext() {
        return namingContext;
    }

    /**
     * @return the directoryType
     */
    public Integer getDirectoryType() {
        return directoryType;
    }

    public String getDirectoryTypeString() {
        // The label key is "all.directory.directoryType." followed by the type number.
        return rm.getString("all.directory.directoryType." + directoryType.intValue());
    }

    /**
     * @return the searchFilter
     */
    public String getSearchFilter() {
        return searchFilter;
    }

    /**
     * @return the hostNameAttribute
     */
    public String getHostNameAttribute() {
        return hostNameAttribute;
    }

    /**
     * @return the hostUniqueAttribute
     */
    public String getHostUniqueAttribute() {
        // Not a stored field: the attribute is taken from Directory.hostUniqueAttributeArray,
        // indexed by the unboxed directoryType.
        return Directory.hostUniqueAttributeArray [directoryType];
    }

    /**
     * @return the hostDescriptionAttribute
     */
    public String getHostDescriptionAttribute() {
        return hostDescriptionAttribute;
    }

    public boolean isCertificateMode() {
        if(directory != null) {
            return directory.isCertificateMode();
        }
        return false;
    }

    public boolean isAccessSecure() {
        if(directory != null) {
            return directory.isAccessSecure();
        }
        return false;
    }

    public boolean canEdit() {
        // The same right that postback requires before any change is made.
        return can(Rights.Right.MANAGE_DIRECTORIES);
    }
  
}
