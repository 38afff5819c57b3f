/*
 * Drives a six-step web wizard (steps 0 to 5) that registers an LDAP directory server as a new
 * top-level host group and imports its hosts. processRequest reads the posted form into the bean's
 * fields, validates them and moves the step, and tidy then sets the buttons for whatever step
 * results. The slow work runs on two daemon threads: ConnectThread probes the server, and
 * ImportThread writes the host group, the directory and the hosts in one transaction. Each thread
 * reports back only by caching values under the wizard's GUID and completing a Progress. The bean
 * reads those values with load when the next postback arrives at the matching progress step.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.commoncore.util.NamingUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Directory;
import com.dranotix.manager.core.db.DirectoryPeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.scheduledtasks.CoreScheduledTaskType;
import com.dranotix.manager.core.util.CertificateDecoder;
import com.dranotix.manager.core.util.DirectoryUtilities;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds the wizard's form state between postbacks and exposes it through the getters the page uses
 * to render each step.
 */
public class DirectoryWizardBean extends WizardModelBean {

    /**
     * Keys under which the worker threads cache their results and processRequest loads them; both
     * sides must use the same key for a value to pass between them.
     */
    private static final String ERRORMESSAGE                        = "ErrorMessage";
    private static final String SERVERCERTIFICATE                   = "ServerCertificate";
    private static final String DIRECTORYTYPE                       = "DirectoryType";
    private static final String SEARCHFILTER                        = "SearchFilter";
    private static final String HOSTNAMEATTRIBUTE                   = "HostNameAttribute";
    private static final String HOSTDESCRIPTIONATTRIBUTE            = "HostDescriptionAttribute";
    private static final String HOSTGROUPID                         = "HostGroupID";
    private static final String HOSTINFOLIST                        = "HostInfoList";

    /**
     * Per-host import outcomes, taken from the ImportThread cache at step 3 and read by the
     * summary getters.
     */
    private List<HostInfo> hostInfoList = new ArrayList<HostInfo>();

    /**
     * The host group created by the import. It stays 0 until step 3 loads it, and is then used at
     * step 4 for the sync task script and for the deletion on BACK.
     */
    private Integer hostGroupID = 0;
    // server info fields
    private String name = "";
    /**
     * Passed through the form and returned by isNameEdited; the bean itself does not act on it.
     */
    private boolean nameEdited = false;
    private String description = "";
    private String serverAddress = "";
    /**
     * The port text as typed. serverPort holds its parsed value, or -1 when the text is not a
     * number, and is 389 before any postback.
     */
    private String serverPortString = "";
    private int serverPort = 389;
    /**
     * Connection method, 0 to 4. It starts at 4, but a postback with a missing or unparsable value
     * falls back to 1.
     */
    private Integer accessMethod = 4;
    private String serverAcct = "";
    private String serverPass = "";
    private String namingContext = "";
    /**
     * One RDN list per existing directory naming context, rebuilt on every request so the page can
     * compare against it.
     */
    private List<List<Rdn>> namingContextRDNs = new ArrayList<List<Rdn>>();
    /**
     * Index 0 or 1 into the Directory default arrays; ConnectThread picks the value from the
     * server's supported controls.
     */
    private Integer directoryType = 0;
    private String searchFilter = "";
    private String hostNameAttribute = "";
    private String hostDescriptionAttribute = "";

    /**
     * Posted checkbox value, handed back to the page by getSyncTaskFlag.
     */
    private boolean syncTaskFlag = true;

    /**
     * Set only while step 1 offers a certificate for acceptance, and nulled once that certificate
     * is trusted. Whether it is null decides the step 1 buttons.
     */
    private X509Certificate serverCertificate = null; // Used only transiently!

    // other fields
    private String customNextOnclick = "";

    /**
     * Outcome for one imported host: its name, STATUS_SUCCESS or STATUS_FAILURE, and the exception
     * message when it failed.
     */
    public static class HostInfo {
        public String name = "";
        public int status = 0;
        public String details = "";

        public String getName() {
            return name;
        }
        
        public int getStatus() {
            return status;
        }

        public String getDetails() {
            return details;
        }
    }

    // Dimensions
    public static final int DIALOG_DEFAULT_WIDTH = 750;
    public static final int DIALOG_DEFAULT_HEIGHT = 485;

    // Status
    public static final int STATUS_SUCCESS = 0;
    /**
     * getSummaryString counts every entry whose status is not STATUS_FAILURE as imported.
     */
    public static final int STATUS_FAILURE = 1;

    /**
     * Handles one request. After the rights and licence gates, a first visit starts at step 0 with
     * a fresh GUID, while a postback reads every form field and then acts on BACK or NEXTORFINISH
     * for the current step. Every path returns true except the licence failure, which throws.
     */
    @Override
    public boolean processRequest() throws ModelException {

        // Without the right, only an error message is set and no wizard state is touched.
        if (!can(Rights.Right.MANAGE_DIRECTORIES)) {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }
        if( ManagerGlobals.isActiveDirectoryDisabled() ) {
            throw new ModelException("Invalid action. Not licensed to integrate with directories.");
        }

        // cache naming context rdns
        TNConnection connection = null;
        // Rebuilt from scratch each request from the directories with a non-zero HostGroupID. Any
        // failure, such as a naming context that will not parse, is swallowed and leaves the list
        // holding only the contexts parsed so far.
        try {
            connection = context.beginConnection();
            namingContextRDNs = new ArrayList<List<Rdn>>();
            List<Directory> dirList;
            dirList = DirectoryPeer.doSelect(new Criteria(new Where("HostGroupID", Where.Operator.NOT_EQUAL, Types.Type.INTEGER, Integer.valueOf(0))), connection);
            for (Directory dir : dirList) {
                namingContextRDNs.add(new LdapName(dir.getNamingContext()).getRdns());
            }
        } catch (Exception e) {
            // ignore
        } finally {
            context.close(connection);
        }

        if (isPostback()) {
            parseParameters();

            hostGroupID = getParameterAsInteger("hostGroupID");
            name = getParameterAsString("name");
            nameEdited = getParameterAsBoolean("nameEdited");
            description = getParameterAsString("description");
            serverAddress = getParameterAsString("serverAddrexx");
            serverPortString = getParameterAsString("serverPort");
            serverAcct = getParameterAsString("serverAcct");
            serverPass = getParameterAsString("serverPass");
            try {
                // A non-numeric value is caught here; like a missing value, it then becomes 1
                // below.
                accessMethod = getParameterAsInteger("accessMethod");
            } catch (NumberFormatException nfe) {
                accessMethod = null;
            }
            if (accessMethod == null) {
                accessMethod = 1;
            }
            // A value chosen in the menu wins; the free-text input is used only when the menu
            // value is empty.
            namingContext = getParameterAsString("namingContextMenu");
            if (namingContext == null || namingContext.length() == 0) {
                namingContext = getParameterAsString("namingContextInput");
            }
            directoryType = getParameterAsInteger("directoryType");
            // when searchFilter, hostNameAttribute or hostDescriptionAttribute is not submitted, read the hidden value instead

            if (!isParameterNull("searchFilter")) {
                searchFilter = getParameterAsString("searchFilter");
            }
            else {
                searchFilter = getParameterAsString("searchFilterHidden");
            }

            if (!isParameterNull("hostNameAttribute")) {
                hostNameAttribute = getParameterAsString("hostNameAttribute");
            }
            else {
                hostNameAttribute = getParameterAsString("hostNameAttributeHidden");
            }

            if (!isParameterNull("hostDescriptionAttribute")) {
                hostDescriptionAttribute = getParameterAsString("hostDescriptionAttribute");
            }
            else {
                hostDescriptionAttribute = getParameterAsString("hostDescriptionAttributeHidden");
            }

            syncTaskFlag = getParameterAsBoolean("syncTaskFlag");

            try {
                // Parsed once here so that later steps work with the number. For example, "abc"
                // gives -1, which is left for ValidationUtilities.isValidPort to judge at step 0.
                serverPort = Integer.parseInt(serverPortString);
            } catch( NumberFormatException e ) {
                serverPort = -1;
            }

            // From step 2, both this back() and the one below run, which takes the wizard past the
            // connect progress step to step 0. From step 4 the imported host group is deleted
            // first, and the two back() calls then land on step 2. Any other step goes back once.
            if (isCommand("BACK")) {
                if (getStep() == 2) {
                    back();
                }
                if (getStep() == 4) {
                    if (hostGroupID != null) {
                        TNTransaction transaction = null;
                        try {
                            // The rollback in finally undoes the delete if commit was not reached.
                            // Errors only set a message, and the wizard still goes back.
                            transaction = context.beginTransaction();
                            DirectoryConversionBean.deleteDirectory(transaction, hostGroupID);
                            context.commit(transaction);
                        } catch (ValidationException e) {
                            setMessage(ScreenBean.Severity.ERROR, e.getMessage(locale));
                        } catch (Exception e) {
                            log.error("Error unable to delete: ", e);
                            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
                        } finally {
                            context.rollback(transaction);
                        }
                    }
                    back();
                }
                back();
            }

            if (isCommand("NEXTORFINISH")) {
                // Step 0: the settings must pass validation before the probe starts. On failure
                // the wizard stays at step 0 and shows the message.
                if (getStep() == 0) {
                    try {
                        validateDirectoryServerSetting();
                    } catch (ValidationException e) {
                        return tidy(e.getMessage(locale));
                    }

                    startConnectThread();
                    next();
                } else if (getStep() == 1) {
                    // Step 1 is posted once the connect thread's progress completes. Its Progress
                    // is released before its cached results are read.
                    ProgressPool.deregister(getGuid());
                    String errorMessage = (String) load(ERRORMESSAGE);
                    // A connection failure sends the wizard back to step 0 showing the thread's
                    // message.
                    if (errorMessage != null) {
                        setStep(0);
                        return tidy(errorMessage);
                    }

                    // User accepted the certificate. Add it as trusted and
                    // retry the connection.
                    if (getParameterAsString("serverCertificate").length() > 0) {
                        // The form only marks that the user accepted the certificate the connect
                        // thread cached. It is made trusted and the connection is retried, and the
                        // wizard stays on step 1.
                        serverCertificate = (X509Certificate) load(SERVERCERTIFICATE);
                        if (serverCertificate != null) {
                            DSMTrustManager.addCertificate(serverCertificate, true, context);
                        }
                        serverCertificate = null; // Lose cached instance
                        startConnectThread();
                        return tidy(null);
                    }

                    // cached certificate from ConnectThread returned while connecting to the Host
                    serverCertificate = (X509Certificate) load(SERVERCERTIFICATE);
                    // A cached certificate means the handshake was refused. The wizard stays on
                    // step 1, and because the field is now non-null, tidy enables the buttons so
                    // the user can accept the certificate.
                    if (serverCertificate != null) {
                        return tidy(null);
                    }
                    // With no error and no certificate, the directory type, default filter and
                    // attributes the thread derived overwrite the posted values.
                    directoryType = (Integer) load(DIRECTORYTYPE);
                    searchFilter = (String) load(SEARCHFILTER);
                    hostNameAttribute = (String) load(HOSTNAMEATTRIBUTE);
                    hostDescriptionAttribute = (String) load(HOSTDESCRIPTIONATTRIBUTE);

                    next();
                } else if (getStep() == 2) {
                    // validation
                    if (directoryType == null || (directoryType.intValue() < 0) || (directoryType.intValue() >= 2)) {
                        // Validation stops at the first failure. The filter must be non-empty and
                        // wrapped in parentheses: "(objectClass=computer)" passes, while
                        // "objectClass=computer" fails.
                        return tidy(rm.getString("error.invalidDirectoryType"));
                    } else if (searchFilter.length() == 0) {
                        return tidy(rm.getString("error.searchFilterCanNotBeBlank"));
                    } else if (!searchFilter.startsWith("(") || !searchFilter.endsWith(")")) {
                        return tidy(rm.getString("error.invalidSearchFilter"));
                    } else if (hostNameAttribute.length() == 0) {
                        return tidy(rm.getString("error.hostNameAttributeCanNotBeBlank"));
                    } else {
                        try {
                            // attempt to get 1 node matching the search filter
                            NamingUtilities.ResultNode node = NamingUtilities.getOneNode(serverAddress, serverPort, namingContext, accessMethod, serverAcct, serverPass, searchFilter, true, context);
                            if (node == null) {
                                return tidy(rm.getString("error.noHostsFound"));
                            } else {
                                // if node is found, verify the host name and description attributes                            
                                if (hostNameAttribute.length() > 0 && !NamingUtilities.isValidAttribute(serverAddress, serverPort, namingContext, accessMethod, serverAcct, serverPass, node, hostNameAttribute, true, context)) {
                                    return tidy(rm.getString("error.invalidHostNameAttribute"));
                                }
                                if (hostDescriptionAttribute.length() > 0 && !NamingUtilities.isValidAttribute(serverAddress, serverPort, namingContext, accessMethod, serverAcct, serverPass, node, hostDescriptionAttribute, true, context)) {
                                    return tidy(rm.getString("error.invalidHostDescriptionAttribute"));
                                }
                            }
                        } catch (Exception e) {
                            return tidy(rm.getString("error.noHostsFound"));
                        }
                    }

                    // The import starts, and the wizard moves to step 3, only when every check
                    // above has passed.
                    startImportThread();
                    next();
                } else if (getStep() == 3) {
                    // Step 3 follows the import progress. An import error returns the wizard to
                    // step 0, because the thread rolled its work back.
                    ProgressPool.deregister(getGuid());
                    String errorMessage = (String) load(ERRORMESSAGE);
                    if (errorMessage != null) {
                        setStep(0);
                        return tidy(errorMessage);
                    }

                    // The new group id and the per-host outcomes are what steps 4 and 5 display
                    // and act on.
                    hostGroupID = (Integer) load(HOSTGROUPID);
                    hostInfoList = (List<HostInfo>) load(HOSTINFOLIST);

                    // The opener window is refreshed so that it reflects the new group, and the
                    // host job scheduler is then poked for this tenant.
                    onloadPostOpenerScreenFrame();
                    onloadRefreshOpenerMenu();
                    onloadPostOpener();

                    Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());

                    next();
                } else if (getStep() == 4) {
                    // Builds the script the next button runs to open a new directory
                    // synchronization task for the group. For group 17 it reads
                    // doNewScheduledTask(<task type value>,17);.
                    customNextOnclick = "doNewScheduledTask(" +
                        CoreScheduledTaskType.Type.DIRECTORY_SYNCHRONIZATION.intValue() + "," + hostGroupID.toString() + ");";

                    next();
                } else if (getStep() == 5) {
                    // Step 5 only closes the dialog.
                    onloadClose();
                }
            } // isCommand("NEXTORFINISH")

        } else {
            // First visit: start at step 0 under a new GUID, which keys the Progress and the cache
            // shared with the worker threads, and show the default port 389.
            setStep(0);
            try {
                setGuid((new GUIDGenerator()).toString());
            } catch (Exception ex) {
                throw new ModelException("Unable to generate GUID", ex);
            }
            serverPortString = Integer.toString(389);
        }

        return tidy(null);
    }

    /**
     * Sets the optional error message and the button state for the current step, after any step
     * change. It always returns true, so callers can return its result directly.
     */
    private boolean tidy(String msg) throws ModelException {
        if (msg != null) {
            setMessage(ScreenBean.Severity.ERROR, msg);
        }

        if (getStep() == 0) {
            setButtonState(0, 1, 1);
        } else if (getStep() == 1) {
            // While a probe runs, including the rerun after a certificate is accepted,
            // serverCertificate is null and every button gets 0. An offered certificate gets the
            // same state as step 0.
            if (serverCertificate == null) {
                setButtonState(0, 0, 0);
            } else {
                setButtonState(0, 1, 1);
            }
        } else if (getStep() == 2) {
            setButtonState(1, 3, 1);
        } else if (getStep() == 3) {
            setButtonState(0, 0, 0);
        } else if (getStep() == 4) {
            setButtonState(0, 1, 0);
        } else if (getStep() == 5) {
            setButtonStateClose();
        }

        return true;
    }

    public Integer getHostGroupID() {
        return hostGroupID;
    }

    /**
     * Builds five options with values 0 to 4, each labelled from the resource bundle, and marks
     * the current method as selected. A null method selects none.
     */
    public String getAccessMethodSelectOptions() {
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            html.append("<option value=\"" + String.valueOf(i) + "\" "
                    + ((accessMethod != null && accessMethod.intValue() == i) ? "selected=\"true\"" : "") 
                    + "title=\"" + rm.getString("all.directory.accessMethod." + i) + "\">" + rm.getString("all.directory.accessMethod." + i)
                    + "</option>"
            );
        }
        return html.toString();
    }

    public String getName() {
        return name;
    }

    public boolean isNameEdited() {
        return nameEdited;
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
        // Throws if accessMethod is null; the postback fallback to 1 keeps it set.
        return rm.getString("all.directory.accessMethod." + accessMethod.intValue());
    }

    /**
     * Decides whether the user name and password are required by the step 0 validation. Every
     * method other than 0 and 2 needs them.
     */
    public boolean needUserNameAndPassword() {
        // access methods 0 and 2 need no user name or password
        if (accessMethod.intValue() == 0) {
            return false;
        }
        else if ((accessMethod.intValue() == 2)) {
            return false;
        } else {
            return true;
        }
    }

    public String getUserName() {
        return serverAcct;
    }

    public String getPassword() {
        return serverPass;
    }

    public String getNamingContext() {
        return namingContext;
    }

    /**
     * At step 2 with an address set, reads the naming contexts from the server's RootDSE and emits
     * one HTML-encoded option for each. As a side effect, an empty namingContext is filled from
     * the root node before matching. Any failure, or a missing namingContexts attribute, yields an
     * empty string. At every other step the current value is emitted as the only, selected option.
     */
    public String getNamingContextSelectOptions() {
        if (getStep() == 2 && serverAddress != null && serverAddress.length() != 0) {
            try {
                // attempt to retrieve naming contexts from the RootDSE
                NamingUtilities.ResultNode root = NamingUtilities.getRootNode(serverAddress, serverPort, accessMethod, serverAcct, serverPass, true, context);
                List<Object> contextList = NamingUtilities.getAttributeValues(root.getResult(), "namingContexts");
                if (contextList == null) {
                    return "";
                }
                if (namingContext == null || namingContext.length() == 0) {
                    // The attribute-name string is passed as it stands, with "" as the default.
                    namingContext = root.getAttributeAsString("defaultNamingContext;rootDomainNamingContext", "");
                }
                StringBuilder html = new StringBuilder();
                for (Object o : contextList) {
                    String c = (String)o;
                    String encodedValue = EncodingUtilities.encodeHTML(c);
                    // The selection is made by comparing the raw value, while the encoded value is
                    // what gets emitted.
                    html.append("<option value=\"" + encodedValue + "\" title=\"" + encodedValue + "\" " + (namingContext.equals(c) ? "selected=\"true\"" : "") + ">" + encodedValue + "</option>");
                }
                return html.toString();
            } catch (Exception ex) {
                log.info("Error unable to get naming contexts from root node: ", ex);
                return "";
            }
        } else {
            String encodedNamingContext = EncodingUtilities.encodeHTML(namingContext);
            return "<option value=\"" + encodedNamingContext + "\" title=\"" + encodedNamingContext + "\" " + "selected=\"true\"" + ">" + encodedNamingContext + "</option>";
        }
    }

    public List<List<Rdn>> getNamingContextRDNs() {
        return namingContextRDNs;
    }

    public Integer getDirectoryType() {
        return directoryType;
    }

    /**
     * Two options, 0 and 1, matching the range the step 2 validation accepts.
     */
    public String getDirectoryTypeSelectOptions() {
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            html.append("<option value=\"" + String.valueOf(i) + "\" "
                    + ((directoryType != null && directoryType.intValue() == i) ? "selected=\"true\"" : "") + ">" + rm.getString("all.directory.directoryType." + i)
                    + "</option>"
            );
        }
        return html.toString();
    }


    public String getSearchFilter() {
        return searchFilter;
    }

    public String getHostNameAttribute() {
        return hostNameAttribute;
    }

    public String getHostUniqueAttribute() {
        // Unboxes directoryType to index the defaults array, so the type must be 0 or 1.
        return Directory.hostUniqueAttributeArray[directoryType];
    }

    public String getHostDescriptionAttribute() {
        return hostDescriptionAttribute;
    }

    public Boolean getSyncTaskFlag() {
        return syncTaskFlag;
    }

    /**
     * Returns the certificate's encoded bytes in Base64 for the form. With no certificate, or on
     * any error, it returns an empty string.
     */
    public String getServerCertificate() {
        try {
            return new String(Base64.encodeBase64(serverCertificate.getEncoded()));
        } catch (Exception e) {
            return "";
        }
    }
    

    /**
     * The decoder is given the field as it stands, which is null outside the acceptance point of
     * step 1.
     */
    public CertificateDecoder getServerCertificateDecoder() {
        return new CertificateDecoder(serverCertificate, rm, context);
    }

    /**
     * Counts every entry not marked STATUS_FAILURE. With five hosts of which two failed, the
     * message gets {3, 5}.
     */
    public String getSummaryString() {
        int count = 0;
        for (HostInfo info : hostInfoList) {
            if (info.status != STATUS_FAILURE) {
                count ++;
            }
        }
        return rm.format("directoryWizard.step4.summary", new Object[] { count, hostInfoList.size() });
    }

    /**
     * Builds a text block whose heading depends on how many hosts failed (none, one or several).
     * After the heading come a tab-indented line per failure, with its details in parentheses, and
     * then a blank line.
     */
    public String getSummary() {
        String summary = "";
        ArrayList<HostInfo> failure = getInfoList(STATUS_FAILURE);
        switch( failure.size() ) {
            case 0:
                summary = summary + rm.getString("directoryWizard.step4.failure0") + "\n\n";
                break;
            case 1:
                summary = summary + rm.getString("directoryWizard.step4.failure1") + "\n\n";
                for( HostInfo info : failure ) {
                    summary = summary + "\t" + info.name + "   (" + info.details + ")" + "\n";
                }
                summary = summary + "\n";
                break;
            default:
                summary = summary + rm.format("directoryWizard.step4.failure", new Object[] { failure.size() }) + "\n\n";
                for( HostInfo info : failure ) {
                    summary = summary + "\t" + info.name + "   (" + info.details + ")" + "\n";
                }
                summary = summary + "\n";
                break;
        }
        return summary;
    }

    /**
     * Filters hostInfoList by status; a status of -1 returns every entry.
     */
    private ArrayList<HostInfo> getInfoList(int status) {
        ArrayList<HostInfo> list = new ArrayList<HostInfo>();
        for(HostInfo info : hostInfoList) {
            if( (info.status == status) || (status == -1) ) {
                list.add(info);
            }
        }
        return list;
    }

    public String getCustomNextOnclick() {
        return customNextOnclick;
    }

    /**
     * Hands the probe a snapshot of the connection settings and the wizard GUID. The daemon flag
     * keeps the thread from holding the JVM open, and the onload script starts the page's progress
     * polling.
     */
    public void startConnectThread() {
        ConnectThread thread = new ConnectThread(accessMethod, serverAddress, serverPort, serverAcct, serverPass, getGuid(), rm, context);
        thread.setDaemon(true);
        thread.start();
        onloadCustom("startConnectProgressMonitor();");
    }

    /**
     * Probes the server's RootDSE off the request thread. It reports one of three results: an
     * error message, a certificate awaiting acceptance, or the detected directory type with its
     * default filter and attributes.
     */
    public static class ConnectThread extends WizardThread {
        private Integer accessMethod = null;
        private String serverAddress = null;
        private int serverPort = 0;
        private String serverAcct = null;
        private String serverPass = null;

        /**
         * Passed parameters except GUID, rm, and context are used only locally within this thread.
         * GUID, rm, and context are used for communications with this thread.
         */
        public ConnectThread(Integer accessMethod, String serverAddress, int serverPort, String serverAcct, String serverPass, String guid, ResourceManager rm, UserContext context) {
            super(guid, rm, context);
            this.accessMethod = accessMethod;
            this.serverAddress = serverAddress;
            this.serverPort = serverPort;
            this.serverAcct = serverAcct;
            this.serverPass = serverPass;
        }

        /**
         * Every exit, including the early returns, passes through the finally block. That block
         * caches all six results, nulls included, and completes the progress.
         */
        public void run() {
            TNConnection connection = null;
            

            Progress progress = null;
            String  _errorMessage = null;
            X509Certificate _serverCertificate = null;
            Integer _directoryType = 0;
            String _searchFilter = null;
            String _hostNameAttribute = null;
            String _hostDescriptionAttribute = null;

            try {
                progress = ProgressPool.getInstance(guid);

                try {
                    // read the RootDSE
                    NamingUtilities.ResultNode root = NamingUtilities.getRootNode(serverAddress, serverPort, accessMethod, serverAcct, serverPass, true, context);
                    // Any supportedControl value that begins with the given prefix makes the
                    // directory type 1; otherwise it stays 0.
                    List<Object> supportedControlList = root.getAttributeAsArray("supportedControl");
                    // infer directory type from supported controls
                    if (supportedControlList != null) {
                        for (Object o : supportedControlList) {
                            if (o instanceof String && ((String)o).startsWith("1.2.840.113556.")) {
                                _directoryType = 1;
                            }
                        }
                    }

                    // assume these values based on the directory type derived above
                    _searchFilter = Directory.searchFilterArray[_directoryType];
                    _hostNameAttribute = Directory.hostNameAttributeArray[_directoryType];
                    _hostDescriptionAttribute = Directory.hostDescriptionAttributeArray[_directoryType];
                } catch (Exception ex) {
                    String reason = "";
                    CommonBean.log.error("Unable to connect to the computer " + serverAddress + " on port " + serverPort + ":" + ex.toString(), ex);

                    // The reason text is chosen from the exception, or from the
                    // CommunicationException's root cause, and inserted into the final message.
                    // Cases that match nothing leave it empty.
                    Throwable rootCause = null;
                    // check for unknownHostException (server hostname does not resolve)
                    if (ex instanceof CommunicationException) {
                        rootCause = ((CommunicationException)ex).getRootCause();
                        if (rootCause instanceof UnknownHostException) {
                            reason = rm.getString("error.unknownHostException");
                        }
                        else if (rootCause instanceof ConnectException) {
                            reason = rm.getString("error.connectException");
                        }
                        else if (rootCause instanceof SSLHandshakeException) {
                            reason = rm.getString("error.sslHandshakeException");
                            // An untrusted certificate shows up as a message beginning
                            // CERTIFICATE= followed by Base64. The decoded certificate is returned
                            // with no error message, so step 1 offers it for acceptance instead of
                            // failing.
                            if (rootCause.getCause() instanceof CertificateException) {
                                String certificateString = rootCause.getCause().getMessage();
                                final String unexpectedCertificateException = "Unexpected certificateException: ";
                                if (certificateString == null) {
                                    CommonBean.log.error(unexpectedCertificateException, rootCause.getCause());
                                }
                                else if (certificateString.startsWith("CERTIFICATE=")) {
                                    certificateString = certificateString.substring("CERTIFICATE=".length());
                                    // Instantiate X509Certificate on receipt!
                                    _serverCertificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
                                    return;
                                }
                                else if (ManagerGlobals.isFIPSMode() && certificateString.contains("No issuer certificate for certificate")) {
                                    // In FIPS mode, a missing-issuer message triggers a separate
                                    // fetch of the certificate. If that fetch returns null, the
                                    // connection error is reported instead.
                                    _serverCertificate = NamingUtilities.getCertificateByOpenSSL(serverAddress, serverPort, accessMethod, context);
                                    if( _serverCertificate != null ) {
                                        return;
                                    }
                                }
                                else if (NamingUtilities.isCertificateSubjectNotMatch(certificateString)) {
                                    // add a hint when the certificate subject does not match the address
                                    reason += ". " + rm.getString("error.unableToEstablishDirectoryConnection.IPNotMatchCertificate");
                                }
                                else {
                                    CommonBean.log.error(unexpectedCertificateException, rootCause.getCause());
                                }
                            }
                        }
                        else if ((rootCause instanceof IOException) && accessMethod.intValue() == 4) {
                               // An IO root cause gets its own message only for access method 4;
                               // otherwise the reason stays empty.
                               reason = rm.getString("error.connectExceptionStartTLS");
                        }
                    }
                    else if (ex instanceof SSLHandshakeException) {
                        // A handshake error that is not wrapped in a CommunicationException is
                        // handled the same way, but without the subject-mismatch hint.
                        reason = rm.getString("error.sslHandshakeException");
                        if (ex.getCause() instanceof CertificateException) {
                            String certificateString = ex.getCause().getMessage();
                            if (certificateString != null && certificateString.startsWith("CERTIFICATE=")) {
                                certificateString = certificateString.substring("CERTIFICATE=".length());
                                // Instantiate X509Certificate on receipt!
                                _serverCertificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
                                return;
                            }
                            else if (certificateString != null && ManagerGlobals.isFIPSMode() && certificateString.contains("No issuer certificate for certificate")) {
                                _serverCertificate = NamingUtilities.getCertificateByOpenSSL(serverAddress, serverPort, accessMethod, context);
                                if( _serverCertificate != null ) {
                                    return;
                                }
                            }
                            CommonBean.log.error("Unexpected certificateException: ", ex.getCause());
                        }
                    }
                    else if (ex instanceof AuthenticationException) {
                        reason = rm.getString("error.authenticationException");
                    }
                    // The reason is the last format argument, after the address and the port.
                    _errorMessage = rm.format("error.unableToEstablishDirectoryConnection", new Object[] {serverAddress, serverPort, reason});
                    return;
                }

            } finally {
                
                context.close(connection);

                // These caches are the thread's only output; processRequest loads them by the same
                // keys at step 1.
                cache(ERRORMESSAGE, _errorMessage);
                cache(SERVERCERTIFICATE, _serverCertificate);
                cache(DIRECTORYTYPE, _directoryType);
                cache(SEARCHFILTER, _searchFilter);
                cache(HOSTNAMEATTRIBUTE, _hostNameAttribute);
                cache(HOSTDESCRIPTIONATTRIBUTE, _hostDescriptionAttribute);
                // progress is null if ProgressPool.getInstance threw, and in that case no
                // completion is signalled.
                if (progress != null) {
                    progress.setComplete();
                }
            }
        }
    }

    /**
     * Passes a snapshot of all the posted settings, so later changes to the bean's fields cannot
     * affect the running import.
     */
    public void startImportThread() {
        ImportThread thread = new ImportThread(directoryType, namingContext, accessMethod, serverAddress, serverPort, serverAcct, serverPass, name, 
                description, searchFilter, hostNameAttribute, hostDescriptionAttribute, getGuid(), rm, context);
        thread.setDaemon(true);
        thread.start();
        onloadCustom("startImportProgressMonitor();");
    }

    /**
     * Creates the host group and its directory record, then imports every host the search filter
     * matches, all in one transaction that is committed only at the end.
     */
    public static class ImportThread extends WizardThread {
        private Integer directoryType = null;
        private String namingContext = null;
        private Integer accessMethod = null;
        private String serverAddress = null;
        private int serverPort = 0;
        private String serverAcct = null;
        private String serverPass = null;
        private String name = null;
        private String description = null;
        private String searchFilter = null;
        private String hostNameAttribute = null;
        private String hostDescriptionAttribute = null;

        /**
         * Passed parameters except GUID, rm, and context are used only locally within this thread.
         * GUID, rm, and context are used for communications with this thread.
         */
        public ImportThread(Integer directoryType, String namingContext, Integer accessMethod, String serverAddress, int serverPort, String serverAcct, String serverPass,
                String name, String description, String searchFilter, String hostNameAttribute, String hostDescriptionAttribute, String guid, ResourceManager rm, UserContext context) {

            super(guid, rm, context);
            this.directoryType = directoryType;
            this.namingContext = namingContext;
            this.accessMethod = accessMethod;
            this.serverAddress = serverAddress;
            this.serverPort = serverPort;
            this.serverAcct = serverAcct;
            this.serverPass = serverPass;
            this.name = name;
            this.description = description;
            this.searchFilter = searchFilter;
            this.hostNameAttribute = hostNameAttribute;
            this.hostDescriptionAttribute = hostDescriptionAttribute;
        }

        /**
         * A ValidationException yields its localized message, and any other failure a generic one.
         * In either case nothing is committed, and step 3 ignores the other cached values once it
         * finds an error message.
         */
        public void run() {
            TNTransaction transaction = null;
            Progress progress = null;

            String _errorMessage = null;
            Integer _hostGroupID = null;
            List<HostInfo> _hostInfoList = null;

            try {
                progress = ProgressPool.getInstance(guid);
                transaction = context.beginTransaction();

                // create a host group entry in the db
                HostGroup hostGroup = new HostGroup();

                hostGroup.setName(name);
                hostGroup.setDescription(description);
                // the new group is created at the top level
                hostGroup.setParentHostGroup(null);

                // Validated before saving, so a bad name surfaces as a ValidationException
                // message.
                hostGroup.validate(transaction);
                hostGroup.save(transaction);

                hostGroup.auditCreated(transaction);

                _hostGroupID = hostGroup.getHostGroupID();

                // create a directory entry in the db
                Directory directory = new Directory();

                directory.setHostGroupID(_hostGroupID);
                directory.setServerAddress(serverAddress);
                directory.setServerPort(serverPort);
                directory.setAccessMethod(accessMethod);
                directory.setUserID(serverAcct);
                // The password is stored encrypted with ManagerGlobals' private key rather than as
                // entered.
                directory.setPassword(Crypt.encrypt(serverPass, ManagerGlobals.getPrivateKey(transaction)));
                directory.setNamingContext(namingContext);
                directory.setDirectoryType(directoryType);
                directory.setSearchFilter(searchFilter);
                directory.setHostNameAttribute(hostNameAttribute);
                // The unique attribute is not chosen by the user; it comes from the defaults for
                // the directory type.
                directory.setHostUniqueAttribute(Directory.hostUniqueAttributeArray[directoryType]);
                directory.setHostDescriptionAttribute(hostDescriptionAttribute);
                
                directory.setCertificateMode(directory.isAccessSecure()); //If the access is secured, then certificate mode must be true
                
                directory.validate();
                directory.save(transaction);

                directory.auditCreated(transaction);

                Integer directoryID = directory.getDirectoryID();

                // The group is saved a second time because the directory id exists only after the
                // directory has been saved.
                hostGroup.setDirectoryID(directoryID);
                hostGroup.save(transaction);

                // iterate through search results for each host node
                _hostInfoList = new ArrayList<HostInfo>();
                // Each attribute setting may name several attributes separated by ';'. For
                // example, "cn;dNSHostName" asks the search to return both.
                List<String> hostNameAttributesList = Arrays.asList(directory.getHostNameAttribute().split(";"));
                List<String> hostUniqueAttributesList = Arrays.asList(directory.getHostUniqueAttribute().split(";"));
                List<String> hostDescriptionAttributesList = Arrays.asList(directory.getHostDescriptionAttribute().split(";"));
                ArrayList<String> attributesToReturn = new ArrayList<String>();
                attributesToReturn.addAll(hostNameAttributesList);
                attributesToReturn.addAll(hostUniqueAttributesList);
                attributesToReturn.addAll(hostDescriptionAttributesList);
                InitialLdapContext ldapContext = NamingUtilities.getLDAPContext(directory.getServerAddress(), directory.getServerPort(), namingContext, accessMethod, serverAcct, serverPass, true, context);
                Set<NamingUtilities.ResultNode> hostNodeSet;
                try {
                    hostNodeSet = NamingUtilities.getNodes(ldapContext, searchFilter, attributesToReturn.toArray(new String[0]));
                } finally {
                    // The LDAP context is closed even when the search throws.
                    ldapContext.close();
                }
                DirectoryUtilities.GroupNode root = DirectoryUtilities.createGroupNode(hostGroup, null);
                for (NamingUtilities.ResultNode hostNode : hostNodeSet) {
                    // The RDN is the fallback name both when the attribute is absent and when
                    // reading it throws.
                    String hostname = hostNode.getRDN();
                    try {
                        hostname = hostNode.getAttributeAsString(hostNameAttribute, hostNode.getRDN());
                        DirectoryUtilities.addHost(transaction, root, hostNode, hostname, directory);

                        HostInfo info = new HostInfo();
                        info.name = hostname;
                        info.status = STATUS_SUCCESS;
                        info.details = "";
                        _hostInfoList.add(info);
                    } catch (Exception ex) {
                        // A failing host is recorded with its exception message and the loop goes
                        // on, so one bad entry does not abort the import.
                        CommonBean.log.error("Error unable to add host: ", ex);
                        HostInfo info = new HostInfo();
                        info.name = hostname;
                        info.status = STATUS_FAILURE;
                        info.details = ex.getMessage();
                        _hostInfoList.add(info);
                    }
                }

                // The commit covers the group, the directory and every host added; the broadcast
                // follows only after the commit succeeds.
                context.commit(transaction);

                ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE, context);

            } catch (ValidationException ex) {
                _errorMessage = ex.getMessage(locale);
            } catch (Exception e) {
                // ValidationException wasn't thrown in the try block .. so print out a message
                CommonBean.log.error("Error unable to add host: ", e);
                _errorMessage = PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale);
            } finally {
                // undo anything that was not committed
                context.rollback(transaction);

                // Cached whether or not the import succeeded; step 3 checks the error first.
                cache(ERRORMESSAGE, _errorMessage);
                cache(HOSTGROUPID, _hostGroupID);
                cache(HOSTINFOLIST, _hostInfoList);

                if (progress != null) {
                    progress.setComplete();
                }
            }
        }
    }

    /**
     * Validate directory server settings.
     * Throws ValidationException on validation errors
     */
    public void validateDirectoryServerSetting() throws ValidationException {
        // test that the server address is not blank and is a valid IP address or hostname
        if (serverAddress == null || !ValidationUtilities.isValidHostnameOrIP(serverAddress, true)) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidServerAddress"));
        }
        else {
            TNConnection connection = null;
            // reject an address already used by another configured directory
            try {
                connection = context.beginConnection();
                // The new address and each existing one are resolved and compared as InetAddress
                // values, so a host name and its IP count as the same server. Entries whose
                // address fails to resolve are skipped. If the new address itself fails to
                // resolve, the error is only logged and the check passes.
                InetAddress localAddress = InetAddress.getByName(serverAddress);
                List<Directory> directoryList = DirectoryPeer.doSelect(new Criteria(), connection);
                for (Directory d: directoryList) {
                    // Entries with HostGroupID 0 are skipped, the same filter the naming context
                    // cache uses.
                    if (d.getHostGroupID() == 0) {
                        continue;
                    }
                    InetAddress directoryAddress;
                    try {
                        directoryAddress = InetAddress.getByName(d.getServerAddress());
                    } catch (Exception ex) {
                        continue;
                    }
                    if (localAddress.equals(directoryAddress)) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.directoryAddressInUse"));
                    }
                }
            } catch (ValidationException ve) {
                // Rethrown so that the in-use error is not swallowed by the general catch below.
                throw ve;
            } catch (Exception e) {
                // other lookup failures are only logged
                log.warn(e);
            } finally {
                context.close(connection);
                connection = null;
            }
        }

        // ensure the name field is not blank
        if (name.length() == 0) {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }

        // ensure the name is valid
        if (!ValidationUtilities.isValidName(name)) {
            // Any invalid name is reported with the too-long message, with 254 as its limit.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }

        // ensure the description is valid
        if (!ValidationUtilities.isValidDescription(description)) {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { ValidationUtilities.MAX_DESCRIPTION_LENGTH }));
        }

        // test that the access method is valid
        if (accessMethod == null || accessMethod.intValue() < 0 || accessMethod.intValue() >= 5) {
            // The same 0 to 4 range that getAccessMethodSelectOptions offers.
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidAccessMethod"));
        }

        // test that the port is in the valid range
        if (!ValidationUtilities.isValidPort(serverPort)) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidPortNumber"));
        }

        if (needUserNameAndPassword()) {
            // check that the username is not blank
            if (serverAcct.trim().length() == 0) {
                // The value was trimmed, so a name or password made only of spaces counts as
                // blank.
                throw new ValidationException(PlatformResources.ERROR_USERNAME_CAN_NOT_BE_BLANK);
            }

            // check that the password is not blank
            if (serverPass.trim().length() == 0) {
                throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
            }
        }

    }

    /**
     * Returns the fixed dialog height rather than a computed one.
     */
    public static int getHeight() {
        return DIALOG_DEFAULT_HEIGHT;
    }

    public static int getContentHeight() {
        // Fixed content area height, smaller than the 485 dialog height.
        int contentHeight = 420;
        return contentHeight;
    }
}
