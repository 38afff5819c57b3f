/*
 * Runs a multi-page wizard that builds an SSL configuration for one host. The user chooses
 * interfaces, ports and IPs, then supplies a credential from an uploaded file, from the DSM's own
 * web console credential, or from a file or CAPI store on the agent. Each page is an inner class
 * kept in pageMap under its step number; its doNextOrFinish checks the bean's fields and returns
 * either the next page from that map or itself, so the page is redrawn with a message. Slow agent
 * work runs in the run() of a progress page started in the background. That run() writes its
 * outcome and the page to show next into the wizard cache under the constant keys, and the
 * progress page's doNextOrFinish reads them back afterwards. notPostback handles the first
 * request, while loadPostbackParameters rebuilds the page map and copies request parameters into
 * the fields on every later request.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.general.CredentialManager;
import com.dranotix.manager.core.protocol.exceptions.ProtocolAgentOperationException;
import com.dranotix.manager.core.protocol.session.AgentCommsTransportOverDB;
import com.dranotix.manager.core.protocol.session.CommandProtocolSession;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.manager.webclient.WizardPage;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.comms.IAgentCommsTransport;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.protocol.objects.NetworkDatabaseObjectFactory;
import com.pelsavio.ds.network.core.protocol.objects.NetworkSessionUtilities;
import com.pelsavio.ds.network.db.SSLCredential;
import com.pelsavio.ds.network.db.SSLHostConfiguration;
import com.pelsavio.ds.network.db.SSLHostConfigurationHostInterface;
import com.pelsavio.ds.network.db.SSLHostConfigurationPeer;
import com.pelsavio.ds.network.util.NetworkValidationUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;

/**
 * Holds all wizard state in plain fields shared by the inner page classes, which reach them
 * through SSLHostConfigurationWizardBean.this. Only the results of background threads pass through
 * the cache, under the key constants below.
 */
public class SSLHostConfigurationWizardBean extends WizardModelBean {

    // names for objects stored in the wizards cache
    private static final String ERRORICON = "ErrorIcon";
    private static final String ERRORSTRING = "ErrorString";
    private static final String ERRORSUMMARY = "ErrorSummary";
    private static final String FATALERROR = "FatalError";
    /**
     * Cache key for the page a background run() chooses to show next; the matching progress page's
     * doNextOrFinish returns whatever page is stored under this key.
     */
    private static final String NEXTPAGE = "NextPage";
    /**
     * Cache key for the SSLCredential database bean built after a push (or from local values when
     * the agent can't be reached); CredentialSummaryPage and SummaryPage throw ModelException when
     * it is missing.
     */
    private static final String SSLCREDENTIAL = "SSLCredential";
    /**
     * Cache key for the list of CapiSelectElement built by AgentSourceGetCAPIInfoPage.run;
     * AgentSourceSetCredentialPage.run and getCachedCapiCredentials both read it.
     */
    private static final String CAPICREDENTIALS = "CapiCredentials";
    /**
     * Cache key for the base64 credential text. It is filled either from the uploaded file or by
     * cacheDSMCredentials, so DSMSourceProcessingPage.run handles both sources the same way.
     */
    private static final String DSMCREDENTIALS = "DSMCredentials";
    /**
     * Cache key for the credential summary text. It is written right after SSLCREDENTIAL, because
     * generateCredentialSummary reads that entry.
     */
    private static final String CREDENTIALSUMMARY = "CredentialSummary";

    private String messageString;

    @Override
    protected Log getLog() {
        return log;
    }

    // state
    private int wizardMode = MODE_NEW;
    /**
     * Stays 0 when the request gives no sslHostConfigurationID; CredentialSummaryPage uses it only
     * to look up the configuration to audit.
     */
    private Integer sslHostConfigurationID = 0;
    /**
     * Taken from the hostID request parameter; every host, interface and configuration lookup
     * filters on it, and canWithHost checks it on every request.
     */
    private Integer hostID = null;
    /**
     * Prefilled with a unique default in new mode; PropertiesPage rejects it when blank after
     * trimming, and SummaryPage stores it as the configuration name through getCredentialName.
     */
    private String name = "";
    private String description = "";
    /**
     * When non-null, the credential pushes treat the operation as an update: isnew becomes false
     * and this ID is set on the credential sent to the agent.
     */
    private Integer sslCredentialID = null;
    /**
     * Type 1 means the ports string is checked and used; type 3 needs portListID; any other value
     * must pass NetworkValidationUtilities.isValidConnectionTypePortType.
     */
    private int portType = 1;
    /**
     * Comma-separated port text with every space removed when it is posted.
     */
    private String ports = "";
    private Integer portListID = null;
    /**
     * Loaded by loadPortLists, which postProcessRequest and generateSummary call, so it holds the
     * current lists on each redraw.
     */
    private List<PortList> portLists = null;
    /**
     * Filled as a side effect of loadHostInterfaces(TNSession), which is called on every postback
     * and again while saving.
     */
    private List<HostInterface> hostInterfaces = null;
    /**
     * Host interface IDs as strings, posted as the multi-valued hostinterfacelist parameter; they
     * are compared with String.valueOf(getHostInterfaceID()), so an ID like 7 must arrive as "7".
     */
    private List<String> checkedInterfaces = new LinkedList<String>();
    /**
     * 0 selects all interfaces; any other value saves only the checked interfaces, and
     * InterfacePage requires at least one of them when the value is 1.
     */
    private int interfaceRadio = 0;
    /**
     * 0 means all IPs; 1 makes IPPage require a valid specificIP, which SummaryPage then saves.
     */
    private int ipRadio = 0;
    private String specificIP = "";
    /**
     * One of the CREDENTIAL_SOURCE_ constants; CredentialSourcePage branches on it, and the Back
     * buttons of later pages use it to return to the page the user came from.
     */
    private int credentialSource = 0;
    private String dsmCredentialType = "PEM";
    private String dsmCredentialPassphrase = null;
    /**
     * "PEM", "P12" or "CAPI"; it decides which file path and passphrase fields
     * AgentSourceSetCredentialPage.run sends, and whether AgentSourceCredentialInfoPage first
     * fetches the CAPI list.
     */
    private String agentCredentialType = "PEM";
    private String agentCredentialFilePem = "";
    private String agentCredentialFileP12 = "";
    /**
     * Replaced by the agentCredentialPassphrasePemPassword parameter whenever that one is posted.
     */
    private String agentCredentialPassphrasePEM;
    private String agentCredentialPassphraseP12 = null;
    private String agentCredentialPassphraseCAPI = null;
    /**
     * Set from the capiSelectList parameter; AgentSourceSetCredentialPage.run matches it against
     * the value of each cached CapiSelectElement.
     */
    private String capiSelectListValue;

    //summary
    private String credentialSummary;

    /**
     * Assigned only through setErrorString, which swaps a null or empty text for the unknown-error
     * message.
     */
    private String errorString;
    private String summary;
    private String errorIcon = SEVERITY_ERROR.getImage();
    private String errorSummary = "";
    /**
     * Shown by the error pages through getFatalError; their hasNext reads the cached FATALERROR
     * entry instead.
     */
    private boolean isFatalError = true;
    /**
     * Recomputed on every postback from the space-stripped ports when portType is 1.
     */
    private boolean singlePortEntered;
    private String singlePortMessage;

    /**
     * The first uploaded file, captured only when the posted step is
     * STEP_DSMSOURCE_CREDENTIALINFO; DSMSourceCredentialInfoPage reads its bytes.
     */
    private FileItem dsmCredentialFileItem = null;
    private String dsmCredentialFilename = null;

    /**
     * Set in notPostback from whether the host is the local DSM, then carried between requests
     * through the showDSMCredential parameter.
     */
    private boolean showDSMCredentialOption = false;
    /**
     * Set in notPostback for Windows host platforms, then carried through the
     * showCAPICredentialOption parameter.
     */
    private boolean showCAPICredentialOption = false;

    /**
     * Step numbers 0 to 16 are both the keys of pageMap and the values the pages return from
     * getStep; isProgressStep and isErrorStep group them.
     */
    public static final int STEP_INTERFACE = 0;
    public static final int STEP_PORT = 1;
    public static final int STEP_IP = 2;
    public static final int STEP_CREDENTIALSOURCE = 3;
    public static final int STEP_DSMSOURCE_CREDENTIALINFO = 4;
    public static final int STEP_DSMSOURCE_PROCESSING = 5;
    public static final int STEP_DSMSOURCE_ERROR = 6;
    public static final int STEP_AGENTSOURCE_CREDENTIALINFO = 7;
    public static final int STEP_AGENTSOURCE_GET_CAPI_INFO = 8;
    public static final int STEP_AGENTSOURCE_GET_CAPI_INFO_ERROR = 9;
    public static final int STEP_AGENTSOURCE_CREDENTIALINFO_SPECIFIC = 10;
    public static final int STEP_AGENTSOURCE_SET_CREDENTIAL = 11;
    public static final int STEP_AGENTSOURCE_SET_CREDENTIAL_ERROR = 12;
    public static final int STEP_CREDENTIALSUMMARY = 13;
    public static final int STEP_PROPERTIES = 14;
    public static final int STEP_SUMMARY = 15;
    public static final int STEP_GENERICERROR = 16;

    /**
     * Filled by initializePageMap. Both notPostback and loadPostbackParameters call it, so the map
     * is rebuilt on every request.
     */
    protected Map<Integer, WizardPage> pageMap = new HashMap<Integer, WizardPage>();

    /**
     * New mode goes on from the credential to the properties and summary pages and saves a full
     * configuration.
     */
    public static final int MODE_NEW = 0;
    /**
     * Chosen when the request has credentialsOnly=true. The wizard then starts at the credential
     * source page and ends at CredentialSummaryPage, which saves only the credential.
     */
    public static final int MODE_NEWCREDENTIALS = 1;

    /**
     * DSM upload, agent-side credential, and the DSM's own web console credential, in that order;
     * the values must match what the credential source form posts.
     */
    public static final int CREDENTIAL_SOURCE_DSM = 0;
    public static final int CREDENTIAL_SOURCE_AGENT = 1;
    public static final int CREDENTIAL_SOURCE_DSMCREDENTIALS = 2;

    // these are settings for client side resizeable dialog
    public static final int DIALOG_DEFAULT_WIDTH = 750;
    /**
     * Paired with DIALOG_DEFAULT_WIDTH for the client-side dialog.
     */
    public static final int DIALOG_DEFAULT_HEIGHT = 485;

    // bean class to contain value/text for select element of CAPI credential choices
    public static class CapiSelectElement {
        private String name;
        private String value;
        /**
         * The name comes from the credential's details and the value from its identifier. The
         * value is what the CAPI select list posts back and what AgentSourceSetCredentialPage.run
         * matches on.
         */
        public CapiSelectElement(com.pelsavio.ds.network.core.protocol.objects.SSLCredential sslCredential) {
            this.name = sslCredential.getDetails();
            this.value = sslCredential.getIdentifier();
        }
        public String getName() {
            return this.name;
        }
        public String getValue() {
            return this.value;
        }
    }

    /**
     * First page in new mode. Its Back action returns the page itself and hasBack is false, so
     * nothing comes before it.
     */
    public class InterfacePage extends WizardPage {

        public InterfacePage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_INTERFACE;
        }

        @Override
        public WizardPage doBack() throws ModelException {
            return this;
        }

        /**
         * An empty or null checked list is rejected only when interfaceRadio is 1; with 0 (all
         * interfaces) the list is ignored.
         */
        @Override
        public WizardPage doNextOrFinish() throws ModelException {
            // at least one interface must be selected.
            if (SSLHostConfigurationWizardBean.this.getInterfaceRadio() == 1
                    && (SSLHostConfigurationWizardBean.this.getCheckedInterfaces() == null || SSLHostConfigurationWizardBean.this.getCheckedInterfaces().isEmpty())) {
                setMessage(ScreenBean.Severity.ERROR, rm.getString("error.sslHostConfigurationAtLeastOneInterface"));
                return this;
            }
            return pageMap.get(STEP_PORT);
        }

        @Override
        public boolean hasBack() {
            return false;
        }
    }

    public class PortPage extends WizardPage {

        public PortPage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_PORT;
        }

        @Override
        public WizardPage doBack() throws ModelException {
            return pageMap.get(STEP_INTERFACE);
        }

        /**
         * Checks the port type first, then the type-specific input, stopping at the first failure
         * so only one message shows.
         */
        @Override
        public WizardPage doNextOrFinish() throws ModelException {

            // validate type
            if (!NetworkValidationUtilities.isValidConnectionTypePortType(getPortType())) {
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_INVALID_PORT_TYPE.getString(locale));
                return this;
            }

            // validate port-list or port-string
            if (getPortType() == 1) {
                // The format check runs before the duplicate check, so "80,,443" reports invalid
                // ports, and only well-formed text such as "80,443,80" reaches the duplicate
                // error.
                if (!ValidationUtilities.isValidPortList(getPorts(), false)) {
                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_INVALID_PORTS.getString(locale));
                    return this;
                }
                if (!ValidationUtilities.isPortListFreeOfDuplicates(getPorts(), false)) {
                    setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_INVALID_PORTS_DUPLICATE.getString(locale));
                    return this;
                }
            } else if (getPortType() == 3 && getPortListID() == null) {
                // Type 3 needs a chosen list; the list itself is read again in IPPage for the
                // overlap check.
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_INVALID_PORT_LIST_NULL.getString(locale));
                return this;
            }
            // Any type that passes the first check but is neither 1 nor 3 reaches the IP page with
            // no further input check.
            return pageMap.get(STEP_IP);

        }
    }

    public class IPPage extends WizardPage {

        public IPPage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_IP;
        }

        @Override
        public WizardPage doBack() throws ModelException {
            return pageMap.get(STEP_PORT);
        }

        @Override
        public WizardPage doNextOrFinish() throws ModelException {

            // The IP check applies only when ipRadio is 1. An empty specificIP fails before
            // isValidIP is called, and any other text must pass isValidIP.
            if (SSLHostConfigurationWizardBean.this.getIPRadio() == 1 &&
                    (SSLHostConfigurationWizardBean.this.getSpecificIP().length() == 0 ||
                    !ValidationUtilities.isValidIP(SSLHostConfigurationWizardBean.this.getSpecificIP(), false, false))) {
                setMessage(ScreenBean.Severity.ERROR, rm.getString("error.sslHostConfigurationInvalidSpecificIP"));
                return this;
            }

            // check to see if an SSLHostConfiguration with this type, port, and ip already exists
            TNConnection connection = null;
            List<SSLHostConfiguration> sslHostConfigurations = null;
            try {
                // Opened only for the overlap check; the finally block closes it on every exit,
                // including the early returns that show a message.
                connection = context.beginConnection();

                // get existing SSLHostConfigurations for this host
                Criteria criteria = new Criteria();
                // Only this host's existing configurations are compared, so the same ports on
                // another host never count as an overlap.
                criteria.where("HostID", getHostID());
                sslHostConfigurations = SSLHostConfigurationPeer.doSelect(criteria, connection);

                // Type 1 compares the typed ports string, together with the checked interfaces and
                // the specific IP, against every existing configuration of the host.
                if (SSLHostConfigurationWizardBean.this.getPortType() == 1) {

                    // get ports we are adding
                    if (SSLHostConfiguration.isOverlap(sslHostConfigurations, getPorts(), getCheckedInterfaces(), getSpecificIP(), connection)) {
                        setMessage(ScreenBean.Severity.ERROR, rm.getString("error.invalidPortsOverlap"));
                        return this;
                    }

                } else if (SSLHostConfigurationWizardBean.this.getPortType() == 3) {

                    // get portList we are adding
                    PortList portList = null;
                    // Type 3 loads the chosen list and compares its items, rather than its ID,
                    // against the existing configurations.
                    portList = PortListPeer.retrieveByPK(getPortListID(), connection);
                    if (SSLHostConfiguration.isOverlap(sslHostConfigurations, portList.getShortItems(), getCheckedInterfaces(), getSpecificIP(), connection)) {
                        setMessage(ScreenBean.Severity.ERROR, rm.getString("error.invalidPortListOverlap"));
                        return this;
                    }

                }
                // No overlap was found, so the user goes on to choose a credential source.
                return pageMap.get(STEP_CREDENTIALSOURCE);
            } catch (SQLException e) {
                // Only SQL errors are wrapped here; the overlap messages above redisplay this page
                // instead.
                throw new ModelException("Error loading data", e);
            } finally {
                context.close(connection);
            }
        }
    }

    /**
     * Sends the user to one of three flows. Upload and agent sources go to their input pages; the
     * DSM web console source skips input and starts the processing thread at once.
     */
    public class CredentialSourcePage extends WizardPage {

        public CredentialSourcePage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_CREDENTIALSOURCE;
        }

        @Override
        public WizardPage doBack() throws ModelException {
            return pageMap.get(STEP_IP);
        }

        @Override
        public WizardPage doNextOrFinish() throws ModelException {

            // For CREDENTIAL_SOURCE_DSM the user must first upload a file on the next page.
            if (SSLHostConfigurationWizardBean.this.getCredentialSource() == CREDENTIAL_SOURCE_DSM) {
                return pageMap.get(STEP_DSMSOURCE_CREDENTIALINFO);
            } else if (SSLHostConfigurationWizardBean.this.getCredentialSource() == CREDENTIAL_SOURCE_AGENT) {
                return pageMap.get(STEP_AGENTSOURCE_CREDENTIALINFO);
            } else {

                // get the DSM credentials
                TNConnection connection = null;
                try {
                    connection = context.beginConnection();
                    // The DSM's own credential may be read only for a host that exists and is the
                    // local DSM; anything else throws, and the catch below turns that into the DSM
                    // error page.
                    Host host = HostPeer.retrieveByPK(getHostID(), connection);
                    if (host == null || !SSLHostConfigurationPeer.isLocalDSM(host, connection)) {
                        throw new ModelException("Invalid request failed due to security");
                    }
                    // Caches the credential text under the same key the upload path uses, so the
                    // processing thread needs no branch for this source.
                    cacheDSMCredentials(connection);
                } catch (Exception e) {
                    // Any failure, including the check just above, is logged and shown on the DSM
                    // error page instead of being thrown.
                    getLog().error("Error loading DSM credentials for SSL configuration.", e);
                    setErrorString(rm.format("sslHostConfigurationWizard.errorDSMSourceSetDSMCredentials", new Object[] {e.getMessage()}));
                    setErrorSummary(rm.getString("sslHostConfigurationWizard.errorDSMSourceSetDSMCredentialsSummary"));
                    // That page's Back action returns here because credentialSource is still
                    // CREDENTIAL_SOURCE_DSMCREDENTIALS.
                    return pageMap.get(STEP_DSMSOURCE_ERROR);
                } finally {
                    // Closed before the thread starts, so the background work opens its own
                    // connection.
                    context.close(connection);
                }

                // Spin off a thread to do the work
                WizardPage page = pageMap.get(STEP_DSMSOURCE_PROCESSING);
                // Marked as a daemon before start so the background work does not keep the process
                // alive when it shuts down.
                page.setDaemon(true);
                // Starts the page's run(), which pushes the credential while this request returns
                // the progress page straight away.
                page.start();

                // Show the progress monitor
                bean.onloadCustom("startProgressMonitor();");

                //and display the progress page
                return page;
            }
        }

        @Override
        public boolean hasBack() {
            // when user enters new credentials directly from Credentials list page, do not show Back button at all
            return SSLHostConfigurationWizardBean.this.getWizardMode() != MODE_NEWCREDENTIALS;
        }
    }

    /**
     * Takes an uploaded credential file and the passphrase typed for it, then starts the same
     * processing thread as the DSM web console source.
     */
    public class DSMSourceCredentialInfoPage extends WizardPage {

        public DSMSourceCredentialInfoPage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_DSMSOURCE_CREDENTIALINFO;
        }

        @Override
        public WizardPage doBack() throws ModelException {
            return pageMap.get(STEP_CREDENTIALSOURCE);
        }

        // after file is uploaded, read it into the cache and spawn off a process to get the credential from the AV-Agent
        // being sure not to lose the existing credential, if it exists (one was found for this host).
        @Override
        public WizardPage doNextOrFinish() throws ModelException {
            // The filename is set only when loadPostbackParameters found an uploaded file on this
            // step, so a missing or blank name means nothing was uploaded.
            if (getDSMCredentialFilename() == null || getDSMCredentialFilename().length() == 0) {
                setMessage(ScreenBean.Severity.ERROR, rm.getString("error.sslCredentialFileCanNotBeBlank"));
                return this;
            } else {
                try {
                    // Retrieve the file data
                    byte[] credentialBlobByteArray = getDSMCredentialFileItem().get();

                    // base64 encode without chunking lines and without a final line terminator
                    byte[] base64bytes = Base64.encodeBase64(credentialBlobByteArray, false);
                    // Base64 turns every 3 bytes into 4 characters, so a 1,000-byte file becomes
                    // 1,336 characters (334 groups of 4).
                    String credentialBlobString = new String(base64bytes, 0, base64bytes.length);

                    // Cache the credential
                    cache(DSMCREDENTIALS, credentialBlobString);
                } catch (Exception ex) {
                    // A read or encoding failure is thrown to the framework as a ModelException;
                    // it does not go to the error page.
                    getLog().error("Error loading data:", ex);
                    throw new ModelException("Error loading data", ex);
                }

                // start the next page in a thread
                WizardPage page = pageMap.get(STEP_DSMSOURCE_PROCESSING);
                // Same start-up sequence as CredentialSourcePage: daemon thread, run() in the
                // background, progress page returned.
                page.setDaemon(true);
                page.start();

                // Show the progress monitor
                bean.onloadCustom("startProgressMonitor();");

                //and display the progress page
                return page;
            }
        }
    }

    /**
     * Progress page for pushing a DSM-side credential. Next, Cancel and Back are hidden, so the
     * user waits for the progress monitor and then reaches doNextOrFinish.
     */
    public class DSMSourceProcessingPage extends WizardPage {

        public DSMSourceProcessingPage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_DSMSOURCE_PROCESSING;
        }

        @Override
        public WizardPage doBack() throws ModelException {
            return pageMap.get(STEP_DSMSOURCE_CREDENTIALINFO);
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public boolean hasCancel() {
            return false;
        }

        @Override
        public boolean hasBack() {
            return false;
        }

        /**
         * Valid only after run() has cached its results; it copies the error fields into the bean
         * for the next page to show and returns the page run() chose.
         */
        @Override
        public WizardPage doNextOrFinish() throws ModelException {

            // take values from cache and move to page variables
            setErrorIcon((String) load(ERRORICON, ""));
            setErrorString((String) load(ERRORSTRING, ""));
            setErrorSummary((String) load(ERRORSUMMARY, ""));
            setFatalError((Boolean) load(FATALERROR, Boolean.FALSE));
            setCredentialSummary((String) load(CREDENTIALSUMMARY));
            return (WizardPage) load(NEXTPAGE);
        }

        /**
         * Sends the cached credential to the agent with the chosen type and passphrase and stores
         * what comes back. Every outcome is written to the cache, not returned.
         */
        @Override
        public void run() {
            CommandProtocolSession protocolSession = null;
            TNConnection connection = null;
            Progress progress = null;
            try {
                // The progress object is tied to the wizard guid, and the finally block marks it
                // complete on every path, so the monitor always finishes.
                progress = ProgressPool.getInstance(guid);
                connection = context.beginConnection();

                // Retrieve credential object from cache
                String credentialBlobString = (String) load(DSMCREDENTIALS);

                // Retrieve information the user supplied from the client
                com.pelsavio.ds.network.core.protocol.objects.SSLCredential credentialToSend = new com.pelsavio.ds.network.core.protocol.objects.SSLCredential();
                // The type and passphrase come from the form, and the credential text comes from
                // the cache filled by the previous request.
                credentialToSend.setCredentialType(getDSMCredentialType());
                credentialToSend.setPassphrase(getDSMCredentialPassphrase());
                credentialToSend.setCredential(credentialBlobString);

                boolean isnew = true; // will become update if there is an existing credential being pushed to this host config and this is an update
                // An existing credential ID makes this an update of that credential instead of a
                // new one.
                if (SSLHostConfigurationWizardBean.this.getSSLCredentialID() != null) {
                    isnew = false;
                    credentialToSend.setId(getSSLCredentialID());
                }

                // get the other end
                Host host = HostPeer.retrieveByPK(getHostID(), connection);

                // can't talk to agent - create creds from local copies
                if (!host.canCommunicateWithAgent(context.getTenantInfo().getID())) {
                    // The agent can't be reached, so the database bean is built from the values
                    // that were going to be sent and nothing is pushed.
                    SSLCredential dbCredential = NetworkDatabaseObjectFactory.getSSLCredentialDBBean(credentialToSend, isnew, connection);

                    // set stuff to pass to next page.
                    cache(ERRORICON, SEVERITY_WARNING.getImage());
                    // The no-communication message is cached with a warning icon, not the error
                    // icon.
                    cache(ERRORSTRING, rm.getString("sslHostConfigurationWizard.errorNoDSMToAgentComms"));
                    cache(ERRORSUMMARY, rm.getString("sslHostConfigurationWizard.errorNoDSMToAgentCommsSummary"));
                    cache(SSLCREDENTIAL, dbCredential);
                    cache(CREDENTIALSUMMARY, generateCredentialSummary());
                    // Not fatal: DSMSourceErrorPage.hasNext reads this, so the user can still
                    // press Next and continue with the locally built credential.
                    cache(FATALERROR, Boolean.FALSE);
                    // The warning is shown on the DSM error page even though a usable credential
                    // was cached above.
                    cache(NEXTPAGE, pageMap.get(STEP_DSMSOURCE_ERROR)); // go to custom error page

                    // we are done, since the UI cached data is set, the next step in the wizard will handle the
                    // result and redirect as appropriate.
                    return;
                }

                // When the host allows direct manager-to-agent traffic the session talks to the
                // host itself; otherwise commands go through the database-backed transport.
                if (host.getAllowDSMToAgentComms()) {
                    protocolSession = new CommandProtocolSession(host, true, context);
                } else {
                    IAgentCommsTransport act = new AgentCommsTransportOverDB(host, context);
                    protocolSession = new CommandProtocolSession(act, context);
                }


                // push the credential
                com.pelsavio.ds.network.core.protocol.objects.SSLCredential credentialReceived = NetworkSessionUtilities.setSSLCredential(protocolSession, credentialToSend);

                // store the credential received back from the agent
                SSLCredential dbCredential = NetworkDatabaseObjectFactory.getSSLCredentialDBBean(credentialReceived, isnew, connection);

                // set stuff to pass to next page.
                cache(SSLCREDENTIAL, dbCredential);
                // Must come after the SSLCREDENTIAL entry is cached, because
                // generateCredentialSummary loads that entry to build the text.
                cache(CREDENTIALSUMMARY, generateCredentialSummary());
                // New mode continues to the properties page; credentials-only mode ends at the
                // credential summary.
                if (getWizardMode() == MODE_NEW) {
                    cache(NEXTPAGE, pageMap.get(STEP_PROPERTIES)); // Continue with Interface Setup
                } else {
                    cache(NEXTPAGE, pageMap.get(STEP_CREDENTIALSUMMARY)); // Just view the credential
                }

                // we are done, since the UI cached data is set, the next step in the wizard will handle the
                // result and redirect as appropriate.

            } catch (Exception ex) {
                // Every failure lands here, from the database lookup, the session or the push, and
                // is turned into a fatal error page.
                getLog().error("Exception caught pushing SSL credential to agent.", ex);

                // For agent operation errors the message text is built by appending the exception
                // message to a fixed key prefix; other errors put the message into a formatted
                // template.
                if (ex instanceof ProtocolAgentOperationException) {
                    cache(ERRORSTRING, rm.getString("all.agentEvents.descriptions.agentError" + ex.getMessage()));
                } else {
                    cache(ERRORSTRING, rm.format("sslHostConfigurationWizard.errorDSMSourceSetCredential", new Object[] {ex.getMessage()}));
                }
                cache(ERRORSUMMARY, rm.getString("sslHostConfigurationWizard.errorDSMSourceSetCredentialSummary"));
                cache(NEXTPAGE, pageMap.get(STEP_DSMSOURCE_ERROR)); // go to custom error page

                cache(ERRORICON, SEVERITY_ERROR.getImage());
                // A fatal result hides Next on the error page, so the user can only go Back and
                // try again.
                cache(FATALERROR, Boolean.TRUE);
            } finally {
                // Runs on every path, including the early return. The session exists only if it
                // was created, and completing the progress lets the monitor move to
                // doNextOrFinish.
                context.close(connection);
                if (protocolSession != null) {
                    protocolSession.disconnect();
                }
                if (progress != null) {
                    progress.setComplete();
                }
            }
        }
    }

    /**
     * Shows DSM-side failures or the non-fatal no-communication warning. Next is offered only when
     * the cached FATALERROR entry is false.
     */
    public class DSMSourceErrorPage extends WizardPage {

        public DSMSourceErrorPage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_DSMSOURCE_ERROR;
        }

        /**
         * Back returns to the credential source choice for the DSM web console source, which has
         * no upload page, and to the upload page for the upload source.
         */
        @Override
        public WizardPage doBack() throws ModelException {
            // on errors, the user canceled out of specifying the agent source or uploading the DSM credential,
            if (SSLHostConfigurationWizardBean.this.getCredentialSource() == CREDENTIAL_SOURCE_DSMCREDENTIALS) {
                return pageMap.get(STEP_CREDENTIALSOURCE);
            } else {
                return pageMap.get(STEP_DSMSOURCE_CREDENTIALINFO);
            }
        }

        /**
         * Reached only when Next is shown, that is after a non-fatal warning, and it goes on the
         * same way as a successful push.
         */
        @Override
        public WizardPage doNextOrFinish() throws ModelException {
            if (getWizardMode() == MODE_NEW) {
                return pageMap.get(STEP_PROPERTIES); // Continue with Interface Setup
            } else {
                return pageMap.get(STEP_CREDENTIALSUMMARY); // Just view the credential
            }
        }

        @Override
        public boolean hasNext() {
            // Defaults to false when nothing was cached, so a failure set directly on the bean by
            // CredentialSourcePage still offers Next unless an earlier run cached a fatal flag.
            boolean fatalError = (Boolean) load(FATALERROR, Boolean.FALSE);
            return !fatalError;
        }
    }

    /**
     * Branches on agentCredentialType. CAPI needs the list of credentials from the agent first;
     * PEM and P12 go straight to the file-path page.
     */
    public class AgentSourceCredentialInfoPage extends WizardPage {

        public AgentSourceCredentialInfoPage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_AGENTSOURCE_CREDENTIALINFO;
        }

        @Override
        public WizardPage doBack() throws ModelException {
            return pageMap.get(STEP_CREDENTIALSOURCE);
        }

        @Override
        public WizardPage doNextOrFinish() throws ModelException {
            // The CAPI list can only come from the agent, so it is fetched in the background
            // behind the progress monitor.
            if ("CAPI".equals(getAgentCredentialType())) {
                // get list of available CAPI credentials
                WizardPage page = pageMap.get(STEP_AGENTSOURCE_GET_CAPI_INFO);
                page.setDaemon(true);
                page.start();

                // Show the progress monitor
                SSLHostConfigurationWizardBean.this.onloadCustom("startProgressMonitor();");

                //and display the progress page
                return page;
            } else {
                // specify the file and passphrase
                return pageMap.get(STEP_AGENTSOURCE_CREDENTIALINFO_SPECIFIC);
            }
        }
    }

    /**
     * Progress page that asks the agent for its CAPI credentials. Next, Cancel and Back are hidden
     * while the list is fetched.
     */
    public class AgentSourceGetCAPIInfoPage extends WizardPage {

        public AgentSourceGetCAPIInfoPage(SSLHostConfigurationWizardBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_AGENTSOURCE_GET_CAPI_INFO;
        }

        @Override
        public WizardPage doBack() throws ModelException {
            // Back returns the page itself, so the background fetch can't be left halfway.
            return this;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public boolean hasCancel() {
            return false;
        }

        @Override
        public boolean hasBack() {
            return false;
        }

        /**
         * Unlike the credential push pages it copies no credential summary, because nothing is
         * stored at this step.
         */
        @Override
        public WizardPage doNextOrFinish() throws ModelException {
            // take values from cache and move to page variables
            setErrorIcon((String) load(ERRORICON, ""));
            setErrorString((String) load(ERRORSTRING, ""));
            setErrorSummary((String) load(ERRORSUMMARY, ""));
            setFatalError((Boolean) load(FATALERROR, Boolean.FALSE));
            return (WizardPage) load(NEXTPAGE);
        }

        /**
         * Connects to the agent, reads its CAPI credentials and caches them as select list
         * entries. Every outcome is written to the cache for doNextOrFinish.
         */
        @Override
        public void run() {
            CommandProtocolSession protocolSession = null;
            TNConnection connection = null;
            Progress progress = null;
            try {
                // The progress object is tied to the wizard guid and is marked complete in the
                // finally block on every path.
                progress = ProgressPool.getInstance(guid);
                connection = context.beginConnection();

                // get the other end
                Host host = HostPeer.retrieveByPK(getHostID(), connection);

                // can't talk to agent
                if (!host.canCommunicateWithAgent(context.getTenantInfo().getID())) {
                    // set stuff to pass to next page.
                    cache(ERRORICON, SEVERITY_ERROR.getImage());
                    // No credential list can be built without the agent, so this case is fatal
                    // here, while the push pages treat the same case as a warning.
                    cache(ERRORSTRING, rm.getString("sslHostConfigurationWizard.errorNoDSMToAgentComms"));
                    cache(ERRORSUMMARY, rm.getString("sslHostConfigurationWizard.errorNoDSMToAgentCommsCAPISummary"));
                    cache(FATALERROR, Boolean.TRUE);
                    // The error page's Back action returns to the credential type choice.
                    cache(NEXTPAGE, pageMap.get(STEP_AGENTSOURCE_GET_CAPI_INFO_ERROR)); // go to custom error page

                    // we are done, since the UI cached data is set, the next step in the wizard will handle the
                    // result and redirect as appropriate.
                    return;
                }

                if (host.getAllowDSMToAgentComms()) {
                    protocolSession = new CommandProtocolSession(host, true, context);
                } else {
                    IAgentCommsTransport act = new AgentCommsTransportOverDB(host, context);
                    protocolSession = new CommandProtocolSession(act, context);
                }

                // The session is connected before the query; the finally block disconnects it.
                protocolSession.connect();

                // get the list of CAPI credentials
                Collection<com.pelsavio.ds.network.core.protocol.objects.SSLCredential> capiCredentials = NetworkSessionUtilities.getSSLCredentialInfo(protocolSession);

                // An empty list ends the flow with a fatal error, because the next page would
                // offer nothing to choose.
                if (capiCredentials.isEmpty()) {
                    cache(ERRORSTRING, rm.getString("sslHostConfigurationWizard.errorAgentSourceGetCredentialInfoNoCAPICredentials"));
                    cache(ERRORSUMMARY, rm.getString("sslHostConfigurationWizard.errorAgentSourceGetCredentialInfoNoCAPICredentialsSummary"));
                    cache(NEXTPAGE, pageMap.get(STEP_AGENTSOURCE_GET_CAPI_INFO_ERROR)); // go to custom error page
                    cache(FATALERROR, Boolean.TRUE);
                    return;
                }

                // set list of CAPI credential choices into select list for the multi-select element
                List<CapiSelectElement> capiSelectList = new LinkedList<CapiSelectElement>();
                // One select element per returned credential, in the order the agent sent them.
                for (com.pelsavio.ds.network.core.protocol.objects.SSLCredential capiCredential : capiCredentials) {
                    capiSelectList.add(new CapiSelectElement(capiCredential));
                }
                // Cached so the next request can both render the choices and resolve the posted
                // choice back to a name and identifier.
                cache(CAPICREDENTIALS, capiSelectList);


                // go to the next page...
                cache(NEXTPAGE, pageMap.get(STEP_AGENTSOURCE_CREDENTIALINFO_SPECIFIC));

                // we are done, since the UI cached data is set, the next step in the wizard will handle the
                // result and redirect as appropriate.

            } catch (Exception ex) {
                // Any failure, including a failed connect, ends on the CAPI error page with the
                // fatal flag set.
                getLog().error("Exception caught getting SSL credential info from agent.", ex);

                if (ex instanceof ProtocolAgentOperationException) {
                    cache(ERRORSTRING, rm.getString("all.agentEvents.descriptions.agentError" + ex.getMessage()));
                } else {
                    cache(ERRORSTRING, rm.format("sslHostConfigurationWizard.errorAgentSourceGetCredentialInfo", new Object[] {ex.getMessage()}));
                }
                cache(ERRORSUMMARY, rm.getString("sslHostConfigurationWizard.errorAgentSourceGetCredentialInfoSummary"));
                cache(NEXTPAGE, pageMap.get(STEP_AGENTSOURCE_GET_CAPI_INFO_ERROR)); // go to custom error page

                cache(ERRORICON, SEVERITY_ERROR.getImage());
                cache(FATALERROR, Boolean.TRUE);
            } finally {
                // Runs on every path. The session is disconnected only if it was created, and
                // completing the progress ends the monitor.
                context.close(connection);
                if (protocolSession != null) {
                    protocolSession.disconnect();
                }
                if (progress != null) {
                    progress.setComplete();
                }
            }
        }
    }

    /**
     * Dead end except for Back: Next is hidden and doNextOrFinish returns this page, so the user
     * can only return to the credential type choice.
     */
    public class AgentSourceGetCAPIInfoErrorPage extends WizardPage {

        public AgentSourceGetCAPIInfoErrorPage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_AGENTSOURCE_GET_CAPI_INFO_ERROR;
        }

        @Override
        public WizardPage doBack() throws ModelException {
            return pageMap.get(STEP_AGENTSOURCE_CREDENTIALINFO);
        }

        @Override
        public WizardPage doNextOrFinish() throws ModelException {
            return this;
        }

        @Override
        public boolean hasNext() {
            return false;
        }
    }

    /**
     * Collects the agent-side file path for PEM or P12, or the chosen CAPI entry, then starts the
     * push thread.
     */
    public class AgentSourceCredentialInfoSpecificPage extends WizardPage {

        public AgentSourceCredentialInfoSpecificPage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_AGENTSOURCE_CREDENTIALINFO_SPECIFIC;
        }

        @Override
        public WizardPage doBack() throws ModelException {
            return pageMap.get(STEP_AGENTSOURCE_CREDENTIALINFO);
        }

        /**
         * Only PEM and P12 need a path. CAPI passes with no check here, and the choice is resolved
         * against the cached list in the background.
         */
        @Override
        public WizardPage doNextOrFinish() throws ModelException {


            // check params...
            if ("PEM".equals(getAgentCredentialType())) {
                // The path names a file on the agent side, not an upload, so only blankness is
                // checked here.
                if (getAgentCredentialFilePem() == null || getAgentCredentialFilePem().length() == 0) {
                    setMessage(ScreenBean.Severity.ERROR, rm.getString("error.sslAgentCredentialFilePathCanNotBeBlank"));
                    return this;
                }
            } else if ("P12".equals(getAgentCredentialType())) {
                // P12 uses its own path field and the same blank-path message as PEM.
                if (getAgentCredentialFileP12() == null || getAgentCredentialFileP12().length() == 0) {
                    setMessage(ScreenBean.Severity.ERROR, rm.getString("error.sslAgentCredentialFilePathCanNotBeBlank"));
                    return this;
                }
            }

            // spin off process on back-side to put-credential

            // Spin off a thread to do the work
            WizardPage page = pageMap.get(STEP_AGENTSOURCE_SET_CREDENTIAL);
            // Same start-up sequence as the other processing pages: daemon thread, run() in the
            // background, progress page returned.
            page.setDaemon(true);
            page.start();

            // Show the progress monitor
            bean.onloadCustom("startProgressMonitor();");

            //and display the progress page
            return page;
        }

    }

    /**
     * Progress page that pushes an agent-side credential. Next, Cancel and Back are hidden until
     * the background push completes.
     */
    public class AgentSourceSetCredentialPage extends WizardPage {

        public AgentSourceSetCredentialPage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_AGENTSOURCE_SET_CREDENTIAL;
        }

        @Override
        public WizardPage doBack() throws ModelException {
            // Back returns the page itself, so the push can't be left while it runs.
            return this;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public boolean hasCancel() {
            return false;
        }

        @Override
        public boolean hasBack() {
            return false;
        }

        @Override
        public WizardPage doNextOrFinish() throws ModelException {
            // take values from cache and move to page variables
            setErrorIcon((String) load(ERRORICON, ""));
            setErrorString((String) load(ERRORSTRING, ""));
            setErrorSummary((String) load(ERRORSUMMARY, ""));
            setFatalError((Boolean) load(FATALERROR, Boolean.FALSE));
            // Defaults to an empty summary when run() cached none, such as after a failure.
            setCredentialSummary((String) load(CREDENTIALSUMMARY, ""));
            return (WizardPage) load(NEXTPAGE);
        }

        /**
         * Builds the credential to send from the chosen type, pushes it to the agent and caches
         * the stored result and the next page. Every outcome goes to the cache.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            CommandProtocolSession protocolSession = null;
            TNConnection connection = null;
            Progress progress = null;
            try {
                // The progress object is tied to the wizard guid and is completed in the finally
                // block on every path.
                progress = ProgressPool.getInstance(guid);
                connection = context.beginConnection();

                com.pelsavio.ds.network.core.protocol.objects.SSLCredential credentialToSend = new com.pelsavio.ds.network.core.protocol.objects.SSLCredential();
                // For PEM and P12 the identifier is the agent-side file path and the passphrase
                // comes from that type's own field.
                credentialToSend.setCredentialType(getAgentCredentialType());
                if ("PEM".equals(getAgentCredentialType())) {
                    credentialToSend.setPassphrase(getAgentCredentialPassphrasePem());
                    credentialToSend.setIdentifier(getAgentCredentialFilePem());
                } else if ("P12".equals(getAgentCredentialType())) {
                    credentialToSend.setPassphrase(getAgentCredentialPassphraseP12());
                    credentialToSend.setIdentifier(getAgentCredentialFileP12());
                } else if ("CAPI".equals(getAgentCredentialType())) {
                    // Reads the list cached by AgentSourceGetCAPIInfoPage.run, so it depends on
                    // that step having run earlier in this wizard.
                    List<CapiSelectElement> capiCredentials = (List<CapiSelectElement>) load(CAPICREDENTIALS);
                    // The first entry whose value equals the posted choice supplies the name and
                    // identifier; when nothing matches, both stay unset on the credential.
                    for (CapiSelectElement capiCredential : capiCredentials) {
                      if (capiCredential.getValue().equals(getCapiSelectListValue())) {
                          credentialToSend.setName(capiCredential.getName());
                          credentialToSend.setIdentifier(capiCredential.getValue());
                          break;
                      }
                    }
                }

                boolean isnew = true; // will become update if there is an existing credential being pushed to this host config and this is an update
                // An existing credential ID makes the push an update of that credential.
                if (SSLHostConfigurationWizardBean.this.getSSLCredentialID() != null) {
                    isnew = false;
                    credentialToSend.setId(getSSLCredentialID());
                }

                // get the other end
                Host host = HostPeer.retrieveByPK(getHostID(), connection);

                // can't talk to agent - create creds from local copies
                if (!host.canCommunicateWithAgent(context.getTenantInfo().getID())) {
                    // The agent can't be reached, so the database bean is built from the values
                    // that were going to be sent.
                    SSLCredential dbCredential = NetworkDatabaseObjectFactory.getSSLCredentialDBBean(credentialToSend, isnew, connection);

                    // set stuff to pass to next page.
                    cache(ERRORICON, SEVERITY_WARNING.getImage());
                    cache(ERRORSTRING, rm.getString("sslHostConfigurationWizard.errorNoDSMToAgentComms"));
                    cache(ERRORSUMMARY, rm.getString("sslHostConfigurationWizard.errorNoDSMToAgentCommsSummary"));
                    cache(SSLCREDENTIAL, dbCredential);
                    cache(CREDENTIALSUMMARY, generateCredentialSummary());
                    // Not fatal: the set-credential error page offers Next, so the user can
                    // continue with the locally built credential.
                    cache(FATALERROR, Boolean.FALSE);
                    cache(NEXTPAGE, pageMap.get(STEP_AGENTSOURCE_SET_CREDENTIAL_ERROR)); // go to custom error page

                    // we are done, since the UI cached data is set, the next step in the wizard will handle the
                    // result and redirect as appropriate.
                    return;
                }

                // The transport choice is the same as in the other processing pages: a direct
                // session to the host, or commands over the database-backed transport.
                if (host.getAllowDSMToAgentComms()) {
                    protocolSession = new CommandProtocolSession(host, true, context);
                } else {
                    IAgentCommsTransport act = new AgentCommsTransportOverDB(host, context);
                    protocolSession = new CommandProtocolSession(act, context);
                }

                // Connected before the push; the finally block disconnects it.
                protocolSession.connect();

                // push the credential
                com.pelsavio.ds.network.core.protocol.objects.SSLCredential credentialReceived = NetworkSessionUtilities.setSSLCredential(protocolSession, credentialToSend);

                // store the credential received back from the agent
                SSLCredential dbCredential = NetworkDatabaseObjectFactory.getSSLCredentialDBBean(credentialReceived, isnew, connection);

                // set stuff to pass to next page.
                cache(SSLCREDENTIAL, dbCredential);
                // Cached after SSLCREDENTIAL because generateCredentialSummary reads that cache
                // entry.
                cache(CREDENTIALSUMMARY, generateCredentialSummary());
                // New mode continues to the properties page; credentials-only mode ends at the
                // credential summary.
                if (getWizardMode() == MODE_NEW) {
                    cache(NEXTPAGE, pageMap.get(STEP_PROPERTIES)); // Continue with Interface Setup
                } else {
                    cache(NEXTPAGE, pageMap.get(STEP_CREDENTIALSUMMARY)); // Just view the credential
                }

                // we are done, since the UI cached data is set, the next step in the wizard will handle the
                // result and redirect as appropriate.

            } catch (Exception ex) {
                // Any failure from lookup, connect or push becomes a fatal error with the error
                // icon.
                getLog().error("Exception caught pushing SSL credential to agent.", ex);

                if (ex instanceof ProtocolAgentOperationException) {
                    cache(ERRORSTRING, rm.getString("all.agentEvents.descriptions.agentError" + ex.getMessage()));
                } else {
                    cache(ERRORSTRING, rm.format("sslHostConfigurationWizard.errorAgentSourceGetCredentialInfo", new Object[] {ex.getMessage()}));
                }
                cache(ERRORSUMMARY, rm.getString("sslHostConfigurationWizard.errorAgentSourceGetCredentialInfoSummary"));
                cache(NEXTPAGE, pageMap.get(STEP_AGENTSOURCE_SET_CREDENTIAL_ERROR)); // go to custom error page

                cache(ERRORICON, SEVERITY_ERROR.getImage());
                cache(FATALERROR, Boolean.TRUE);
            } finally {
                // The cleanup is the same as in the other background runs: close the connection,
                // disconnect a session that was created, complete the progress.
                context.close(connection);
                if (protocolSession != null) {
                    protocolSession.disconnect();
                }
                if (progress != null) {
                    progress.setComplete();
                }
            }
        }
    }

    /**
     * Shows agent-side push failures or the no-communication warning. Next is offered only when
     * FATALERROR is false.
     */
    public class AgentSourceSetCredentialErrorPage extends WizardPage {

        public AgentSourceSetCredentialErrorPage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_AGENTSOURCE_SET_CREDENTIAL_ERROR;
        }

        /**
         * Back returns to the file path or CAPI choice so the user can correct it and push again.
         */
        @Override
        public WizardPage doBack() throws ModelException {
            return pageMap.get(STEP_AGENTSOURCE_CREDENTIALINFO_SPECIFIC);
        }

        @Override
        public WizardPage doNextOrFinish() throws ModelException {
            if (getWizardMode() == MODE_NEW) {
                return pageMap.get(STEP_PROPERTIES); // Continue with Interface Setup
            } else {
                return pageMap.get(STEP_CREDENTIALSUMMARY); // Just view the credential
            }
        }

        @Override
        public boolean hasNext() {
            // Defaults to false when no fatal flag has been cached.
            boolean fatalError = (Boolean) load(FATALERROR, Boolean.FALSE);
            return !fatalError;
        }
    }

    /**
     * Last page in credentials-only mode. Finish saves the cached credential by itself, with no
     * host configuration.
     */
    protected class CredentialSummaryPage extends WizardPage {

        public CredentialSummaryPage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_CREDENTIALSUMMARY;
        }

        /**
         * Back returns to the page that gathered this credential source's input: the source
         * choice, the upload page or the agent-side details page.
         */
        @Override
        public WizardPage doBack() throws ModelException {
            // on errors, the user canceled out of specifying the agent source or uploading the DSM credential,
            if (SSLHostConfigurationWizardBean.this.getCredentialSource() == CREDENTIAL_SOURCE_DSMCREDENTIALS) {
                return pageMap.get(STEP_CREDENTIALSOURCE);
            } else if (SSLHostConfigurationWizardBean.this.getCredentialSource() == CREDENTIAL_SOURCE_DSM) {
                return pageMap.get(STEP_DSMSOURCE_CREDENTIALINFO);
            } else {
                return pageMap.get(STEP_AGENTSOURCE_CREDENTIALINFO_SPECIFIC);
            }
        }

        /**
         * Saves the credential, audits the configuration, marks the host for update and commits,
         * all in one transaction; on success it closes the dialog and returns null.
         */
        @Override
        public WizardPage doNextOrFinish() throws ModelException {


            // save the credential and return to the credential screen
            TNTransaction connection = null;
            try {
                connection = context.beginTransaction();

                // The credential must have been cached by a successful push or by the
                // no-communication path.
                SSLCredential credInfo = (SSLCredential) load(SSLCREDENTIAL);
                if (credInfo == null) {
                    throw new ModelException("No Cached SSL Credential found in cache, cannot save SSL Credential Object.");
                }

                // A credential without a name gets one generated from its own contents and the
                // locale.
                if (credInfo.getName() == null) {
                    credInfo.setName(SSLCredential.generateName(credInfo, locale));
                }

                credInfo.save(connection);

                try {
                    // An audit failure is logged and swallowed so it can't undo the credential
                    // save. With no configuration ID the lookup uses 0.
                    SSLHostConfigurationPeer.retrieveByPK(getSslHostConfigurationID(), connection).auditUpdated(connection);
                } catch (Exception e) {
                    getLog().error("Unable to audit change in credential, continuing: ", e);
                }

                // Flags the host so that the job poked below after the commit picks up the change.
                HostPeer.requireUpdateOnHost(getHostID(), connection);

                // Commits before poking the scheduler, so the host job sees the saved data.
                context.commit(connection);

                pokeScheduler(JobScheduler.Type.HOST);


                // onload
                onloadPostOpener();
                // The opener page is refreshed and the dialog closed only on the success path.
                onloadClose();
            } catch (Exception e) {
                getLog().error("Unable to save: ", e);
                // Any failure redisplays this page with a generic message, and the finally block
                // rolls back.
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                return this;
            } finally {
                // Runs on every exit, after the commit as well; when commit was not reached it
                // discards the partial save.
                context.rollback(connection);
            }
            // A null page signals that the wizard is finished, matching the close requested above.
            return null;
        }

        @Override
        public boolean hasFinish() {
            return true;
        }
    }

    /**
     * Asks for the configuration name and description after the credential is in place, and builds
     * the summary text for the last page.
     */
    protected class PropertiesPage extends WizardPage {

        public PropertiesPage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_PROPERTIES;
        }

        /**
         * Back returns to the page that gathered this credential source's input, as on the
         * credential summary page.
         */
        @Override
        public WizardPage doBack() throws ModelException {

            // on errors, the user canceled out of specifying the agent source or uploading the DSM credential,
            if (SSLHostConfigurationWizardBean.this.getCredentialSource() == CREDENTIAL_SOURCE_DSMCREDENTIALS) {
                return pageMap.get(STEP_CREDENTIALSOURCE);
            } else if (SSLHostConfigurationWizardBean.this.getCredentialSource() == CREDENTIAL_SOURCE_DSM) {
                return pageMap.get(STEP_DSMSOURCE_CREDENTIALINFO);
            } else {
                return pageMap.get(STEP_AGENTSOURCE_CREDENTIALINFO_SPECIFIC);
            }
        }

        @Override
        public WizardPage doNextOrFinish() throws ModelException {

            // A name made only of spaces counts as blank. The summary is built now so SummaryPage
            // can show it without reloading anything.
            if (getName() != null && getName().trim().length() != 0) {
                setSummary(generateSummary());
                return pageMap.get(STEP_SUMMARY);
            } else {
                setMessage(ScreenBean.Severity.ERROR, rm.getString("error.sslHostConfigurationNameCanNotBeBlank"));
                return this;
            }
        }
    }

    /**
     * Final page in new mode. Finish saves the credential and the new host configuration together.
     */
    public class SummaryPage extends WizardPage {

        public SummaryPage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_SUMMARY;
        }

        @Override
        public WizardPage doBack() throws ModelException {
            return pageMap.get(STEP_PROPERTIES);
        }

        /**
         * Reads the cached credential, then saves it, the configuration and any interface links in
         * one transaction, restoring the credential's new flag if the save fails.
         */
        @Override
        public WizardPage doNextOrFinish() throws ModelException {

            // if everything checks out, return null to close the page.
            SSLCredential credInfo = (SSLCredential) load(SSLCREDENTIAL);
            if (credInfo == null) {
                throw new ModelException("No Cached SSL Credential found in cache, cannot create new SSL Host Configuration.");
            }

            // store old value of credential new state in case of problem and we want to allow user to go back.
            boolean oldNewState = credInfo.isNew();

            TNTransaction connection = null;
            try {
                // One transaction covers the credential, the configuration and the interface
                // links, so a failure anywhere leaves none of them saved.
                connection = context.beginTransaction();

                // Same naming rule as CredentialSummaryPage: a missing name is generated from the
                // credential.
                if (credInfo.getName() == null) {
                    credInfo.setName(SSLCredential.generateName(credInfo, locale));
                }

                // Saved first so its ID can be set on the configuration below.
                credInfo.save(connection);

                SSLHostConfiguration config = new SSLHostConfiguration();
                // New configurations are created enabled, for this wizard's host.
                config.setEnabled(true);
                config.setHostID(getHostID());

                // Uses the name field entered on the properties page.
                config.setName(getCredentialName());

                config.setDescription(getDescription());
                config.setMode(0);

                config.setPortType(getPortType());
                config.setPorts(getPorts());
                // Both the ports string and the list ID are stored whatever the type; portType
                // says which one applies.
                config.setPortListID(getPortListID());

                config.setSSLCredentialID(credInfo.getSSLCredentialID());

                List<HostInterface> configHostInterfaces = null;
                // Only 0 sets all interfaces; any other value saves per-interface links after the
                // configuration itself.
                if (SSLHostConfigurationWizardBean.this.getInterfaceRadio() == 0) {
                    config.setAllInterfaces(true);
                } else {
                    config.setAllInterfaces(false);
                }
                // With all IPs the specific IP is stored as an empty string whatever was typed.
                if (SSLHostConfigurationWizardBean.this.getIPRadio() == 0) {
                    config.setAllIPs(true);
                    config.setSpecificIP("");
                } else {
                    config.setAllIPs(false);
                    config.setSpecificIP(getSpecificIP());
                }

                // Validation runs before save. A ValidationException is caught below and its
                // message shown on this page.
                config.validate(connection);
                // After this save the configuration has the ID that the interface links below
                // need.
                config.save(connection);


                // if all interfaces are used, no host interfaces are saved,
                // otherwise save a host interface link for each selected interface.
                if (!config.getAllInterfaces()) {
                    // Interfaces are read again inside the transaction. This also replaces the
                    // hostInterfaces field.
                    configHostInterfaces = loadHostInterfaces(connection);
                    for (HostInterface hostInterface : configHostInterfaces) {
                        // Only interfaces whose ID, as a string, was checked get a link row; for
                        // example, checked "3" links the interface with ID 3.
                        if (getCheckedInterfaces().contains(String.valueOf(hostInterface.getHostInterfaceID()))) {
                            SSLHostConfigurationHostInterface hostConfigHostInterface = new SSLHostConfigurationHostInterface();
                            hostConfigHostInterface.setSSLHostConfigurationID(config.getSSLHostConfigurationID());
                            hostConfigHostInterface.setHostInterfaceID(hostInterface.getHostInterfaceID());
                            hostConfigHostInterface.save(connection);
                        }
                    }
                }

                // The configuration is audited after its interface links are saved, still inside
                // the transaction.
                config.auditCreated(connection);

                // Marks the host for update inside the transaction, so the flag is committed
                // together with the data.
                HostPeer.requireUpdateOnHost(getHostID(), connection);

                // commit the transaction
                context.commit(connection);

                // The scheduler is poked only after the commit.
                pokeScheduler(JobScheduler.Type.HOST);

                // onload
                onloadPostOpener();
                onloadClose();
            } catch (ValidationException ex) {
                // Validation messages are shown with the exception's text for the current locale.
                setMessageWithValidationException(ScreenBean.Severity.ERROR, ex);
                // The save may have cleared the credential's new flag while the rollback discarded
                // the row, so the old flag is restored for the next attempt.
                credInfo.setNew(oldNewState);
                return this;
            } catch (Exception e) {
                getLog().error("Unable to save: ", e);
                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                credInfo.setNew(oldNewState);
                return this;
            } finally {
                // Runs on every path. When the commit was not reached, this is what discards the
                // credential and configuration rows.
                context.rollback(connection);
            }
            return null;
        }

        @Override
        public boolean hasFinish() {
            return true;
        }
    }

    /**
     * Dead-end page for a host the wizard cannot serve. It hides Next and Back, and both actions
     * return the page itself; it is static and reads no wizard fields.
     */
    public static class GenericErrorPage extends WizardPage {

        public GenericErrorPage(WizardModelBean wmb, String guid, ResourceManager rm, UserContext context) {
            super(wmb, guid, rm, context);
        }

        @Override
        public int getStep() {
            return STEP_GENERICERROR;
        }

        @Override
        public WizardPage doBack() throws ModelException {
            return this;
        }

        @Override
        public WizardPage doNextOrFinish() throws ModelException {
            return this;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public boolean hasBack() {
            return false;
        }
    }

    /**
     * Method to initialize the pageMap.
     */
    private void initializePageMap() {

        // Each page goes in under its own getStep value, so the order of the calls doesn't matter.
        // The 17 pages cover every step from 0 to 16 exactly once.
        WizardPage page = null;
        page = new InterfacePage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new IPPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new PortPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new CredentialSourcePage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new DSMSourceCredentialInfoPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new DSMSourceProcessingPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new DSMSourceErrorPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new AgentSourceCredentialInfoPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new AgentSourceGetCAPIInfoPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new AgentSourceGetCAPIInfoErrorPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new AgentSourceCredentialInfoSpecificPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new AgentSourceSetCredentialPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new AgentSourceSetCredentialErrorPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);


        page = new CredentialSummaryPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new PropertiesPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new SummaryPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);

        page = new GenericErrorPage(this, getGuid(), rm, context);
        pageMap.put(page.getStep(), page);
    }

    /**
     * The framework resolves step numbers to pages through this map.
     */
    @Override
    public Map<Integer, WizardPage> getPageMap() {
        return pageMap;
    }

    /**
     * Method to do any processing specific for a given page, after form submission, but
     * before next command is processed.
     *
     * @param currentPage the current page
     * @return true the request should be handed down to the doNext or doFinish command
     *         false we have done custom processing and the onload of the page should
     *         be called, to redraw the page. Any error messages must be set prior to the
     *         call to this method
     */
    protected boolean postProcessRequest(WizardPage currentPage) throws ModelException {

        // Shows a pending message, if any, as an error before the page is drawn.
        if (messageString != null) {
            setMessage(ScreenBean.Severity.ERROR, messageString);
        }

        // make sure that both portLists and hostInterfaces are loaded for validation and display
        loadPortLists();
        // Both lists are reloaded on every postback so that validation and the page always see
        // current database rows.
        loadHostInterfaces();

        singlePortMessage = rm.getString("sslHostConfigurationWizard.singlePortMessage");

        // Always true, so every request goes on to the page's next or finish handling.
        return true;
    }

    /**
     * Handles the first request: it creates the GUID and pages, checks rights and the host, reads
     * the IDs and chooses the first page.
     */
    @Override
    protected WizardPage notPostback(WizardPage page) throws ModelException {

        TNConnection connection = null;
        try {
            try {
                // A fresh GUID ties this wizard's cache entries and progress objects to this
                // instance.
                setGuid(new GUIDGenerator().toString());
            } catch (Exception e) {
                throw new ModelException("Unable to generate GUID", e);
            }
            // Built after the GUID is set, because each page receives getGuid() when it is
            // constructed.
            initializePageMap();

            connection = context.beginConnection();

            hostID = getParameterAsInteger("hostID");

            // The rights check comes before any host data is read.
            if (!canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID)) {
                throw new Exception("Invalid request failed due to security");
            }

            Host host = HostPeer.retrieveByPK(hostID, connection);
            // When no host is found, the state and version checks are skipped and both show
            // options stay false.
            if (host != null) {
                // a host in state 120 that has child hosts is not supported
                if (host.getStateCode() == 120) {
                    Criteria criteria = new Criteria();
                    // Looks for hosts whose parent is this host; the existing comment explains why
                    // they block the wizard.
                    criteria.where("ParentHostID", hostID);
                    // Hidden hosts are included, so hidden children also block the wizard.
                    List<Host> virtualAgents = HostPeer.doSelectWithHidden(criteria, connection);
                    if (virtualAgents.size() > 0) {
                        setErrorString(rm.getString("sslHostConfigurationWizard.errorVirtualAgent"));
                        setErrorSummary(rm.getString("sslHostConfigurationWizard.errorVirtualAgentSummary"));
                        return pageMap.get(STEP_GENERICERROR);
                    }
                }

                // Hosts whose agent is older than the minimum version get the generic error page,
                // with that version in the summary.
                if (!host.agentVersionAtLeast(NetworkPluginConstants.agentVersionSupportingSSLPayloadInspection)) {
                    setErrorString(rm.getString("sslHostConfigurationWizard.errorVersion"));
                    setErrorSummary(rm.format("sslHostConfigurationWizard.errorVersionSummary", new Object[] {NetworkPluginConstants.agentVersionSupportingSSLPayloadInspection}));
                    return pageMap.get(STEP_GENERICERROR);
                }

                // now, if DSM is running on the Host and on our localhost
                // then give option to upload certificate from this filesystem
                showDSMCredentialOption = SSLHostConfigurationPeer.isLocalDSM(host, connection);

                // show CAPI credential option for windows platfroms:
                showCAPICredentialOption = StringUtilities.isWindowsHostPlatform(host.getAgentReportedHostType());
            }

            sslCredentialID = getParameterAsInteger("sslCredentialID");

            sslHostConfigurationID = getParameterAsInteger("sslHostConfigurationID");
            // A missing configuration ID becomes 0; CredentialSummaryPage passes that value to its
            // audit lookup.
            if (sslHostConfigurationID == null) {
                sslHostConfigurationID = 0;
            }

            // credentialsOnly=true skips the interface, port and IP pages and starts at the
            // credential source choice.
            if (getParameterAsString("credentialsOnly") != null && "true".equals(getParameterAsString("credentialsOnly"))) {
                wizardMode = MODE_NEWCREDENTIALS;
                return pageMap.get(STEP_CREDENTIALSOURCE);
            } else {
                // The default name is made unique among this host's configurations before the
                // first page shows it.
                name = SSLHostConfigurationPeer.getUniqueName(rm.getString("sslHostConfiguration.new.name"), hostID, connection);

                return pageMap.get(STEP_INTERFACE);
            }
        } catch (Exception e) {
            getLog().error("Error loading data:", e);
            // Every failure here, including the security check, reaches the framework as a
            // ModelException.
            throw new ModelException("Error loading data", e);
        } finally {
            // Closed on every path, including the early returns to the generic error page.
            context.close(connection);
        }
    }

    /**
     * Runs on every postback. It parses the request, rebuilds the pages and then copies each
     * posted parameter into its field.
     */
    @Override
    protected void loadPostbackParameters() throws ModelException {
        try {
            // Parsed first, so the step, file items and parameters used below are available.
            parseParameters();

            initializePageMap();


            // Reset so that checkboxes the user cleared don't stay selected from earlier values.
            checkedInterfaces = new LinkedList<String>();

            // Local holders for the separate password fields; they are applied only after all
            // parameters have been read.
            String dsmCredentialPassphrasePassword = null;
            String agentCredentialPassphrasePasswordPEM = null;
            String agentCredentialPassphrasePasswordP12 = null;
            String agentCredentialPassphraseCAPIPassword = null;

            // if fileItems contains any fileItems, take first one and store filename and fileitem
            if (getStep() == STEP_DSMSOURCE_CREDENTIALINFO) {
                List<FileItem> files = getFileItems();
                // Only the first uploaded file is kept; any others are ignored.
                if (files.size() > 0) {
                    dsmCredentialFileItem = files.get(0);
                    dsmCredentialFilename = files.get(0).getName();
                }
            }

            // Each field changes only when its parameter was posted; otherwise it keeps its
            // current value.
            if (isParameterNull("wizardMode") == false) {
                wizardMode = getParameterAsInt("wizardMode");
            }
            if (isParameterNull("sslHostConfigurationID") == false) {
                sslHostConfigurationID = getParameterAsInteger("sslHostConfigurationID");
            }

            if (isParameterNull("hostID") == false) {
                hostID = getParameterAsInteger("hostID");
            }

            if (isParameterNull("portType") == false) {
                portType = getParameterAsInt("portType");
            }
            if (isParameterNull("ports") == false) {
                // Removes every space, so " 80, 443 " becomes "80,443" before validation and
                // storage.
                ports = getParameterAsString("ports").replaceAll(" ", "");
            }
            if (isParameterNull("portListID") == false) {
                portListID = getParameterAsInteger("portListID");
            }
            if (isParameterNull("credentialSource") == false) {
                credentialSource = getParameterAsInt("credentialSource");
            }

            if (isParameterNull("dsmCredentialType") == false) {
                dsmCredentialType = getParameterAsString("dsmCredentialType");
            }

            if (isParameterNull("dsmCredentialPassphrase") == false) {
                dsmCredentialPassphrase = getParameterAsString("dsmCredentialPassphrase");
            }
            if (isParameterNull("dsmCredentialPassphrasePassword") == false) {
                dsmCredentialPassphrasePassword = getParameterAsString("dsmCredentialPassphrasePassword");
            }
            if (isParameterNull("agentCredentialPassphrasePem") == false) {
                agentCredentialPassphrasePEM = getParameterAsString("agentCredentialPassphrasePem");
            }
            if (isParameterNull("agentCredentialPassphrasePemPassword") == false) {
                agentCredentialPassphrasePasswordPEM = getParameterAsString("agentCredentialPassphrasePemPassword");
            }
            if (isParameterNull("agentCredentialPassphraseP12") == false) {
                agentCredentialPassphraseP12 = getParameterAsString("agentCredentialPassphraseP12");
            }
            if (isParameterNull("agentCredentialPassphraseP12Password") == false) {
                agentCredentialPassphrasePasswordP12 = getParameterAsString("agentCredentialPassphraseP12Password");
            }
            if (isParameterNull("agentCredentialPassphraseCAPI") == false) {
                agentCredentialPassphraseCAPI = getParameterAsString("agentCredentialPassphraseCAPI");
            }
            if (isParameterNull("agentCredentialPassphraseCAPIPassword") == false) {
                agentCredentialPassphraseCAPIPassword = getParameterAsString("agentCredentialPassphraseCAPIPassword");
            }

            if (isParameterNull("agentCredentialType") == false) {
                agentCredentialType = getParameterAsString("agentCredentialType");
            }

            if (isParameterNull("name") == false) {
                name = getParameterAsString("name");
            }
            if (isParameterNull("description") == false) {
                description = getParameterAsString("description");
            }
            if (isParameterNull("interfaceRadio") == false) {
                interfaceRadio = getParameterAsInt("interfaceRadio");
            }
            if (isParameterNull("ipRadio") == false) {
                ipRadio = getParameterAsInt("ipRadio");
            }
            if (isParameterNull("specificIP") == false) {
                specificIP = getParameterAsString("specificIP");
            }
            if (isParameterNull("agentCredentialFilePem") == false) {
                agentCredentialFilePem = getParameterAsString("agentCredentialFilePem");
            }
            if (isParameterNull("agentCredentialFileP12") == false) {
                agentCredentialFileP12 = getParameterAsString("agentCredentialFileP12");
            }
            if (isParameterNull("sslCredentialID") == false) {
                sslCredentialID = getParameterAsInteger("sslCredentialID");
            }
            if (isParameterNull("summary") == false) {
                summary = getParameterAsString("summary");
            }
            if (isParameterNull("credentialSummary") == false) {
                credentialSummary = getParameterAsString("credentialSummary");
            }

            if (isParameterNull("capiSelectList") == false) {
                // The posted select list is named capiSelectList, while the field holds only the
                // chosen value.
                capiSelectListValue = getParameterAsString("capiSelectList");
            }

            if (isParameterNull("showDSMCredential") == false) {
                showDSMCredentialOption = getParameterAsBoolean("showDSMCredential");
            }
            if (isParameterNull("showCAPICredentialOption") == false) {
                showCAPICredentialOption = getParameterAsBoolean("showCAPICredentialOption");
            }

            // put selected items into checkedInterfaces
            checkedInterfaces = new ArrayList<String>();
            // The checkbox list uses the same ID as getHostInterfaceListId; when nothing is
            // checked the array is null and the list stays empty.
            String[] checkedInterfacesArray = getParameterValues(getHostInterfaceListId());
            if (checkedInterfacesArray != null) {
                for (String s : checkedInterfacesArray) {
                    checkedInterfaces.add(s);
                }
            }


            // the passphrase has a separate password field; if it was posted, its value takes precedence
            if (dsmCredentialPassphrasePassword != null) {
                dsmCredentialPassphrase = dsmCredentialPassphrasePassword;
            }
            if (agentCredentialPassphrasePasswordPEM != null) {
                agentCredentialPassphrasePEM = agentCredentialPassphrasePasswordPEM;
            }
            if (agentCredentialPassphrasePasswordP12 != null) {
                agentCredentialPassphraseP12 = agentCredentialPassphrasePasswordP12;
            }
            if (agentCredentialPassphraseCAPIPassword != null) {
                agentCredentialPassphraseCAPI = agentCredentialPassphraseCAPIPassword;
            }

            // The rights check runs on every postback, using the hostID just read from the
            // request.
            if (!canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID)) {
                throw new Exception("Invalid request failed due to security");
            }

            // Uses the space-stripped ports, so " 443 " is tested as "443".
            singlePortEntered = portType == 1 && ValidationUtilities.isValidPort(ports);
        } catch (Exception e) {
            // Any parse or security failure reaches the framework as a ModelException.
            getLog().error("Error loading data:", e);
            throw new ModelException("Error loading data", e);
        }
    }


    /**
     * Method to determine whether the page for the step should express processing data via progress monitor
     *
     * @param step the wizard step number
     * @return true is desired progress action is processing
     * false if page does not expect processing
     */
    public boolean isProgressStep(int step) {

        // These are exactly the three steps whose pages do their work in run() behind the progress
        // monitor.
        if (step == STEP_AGENTSOURCE_GET_CAPI_INFO || step == STEP_AGENTSOURCE_SET_CREDENTIAL || step == STEP_DSMSOURCE_PROCESSING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method to determine whether the page for the step should express an error condition based on data
     *
     * @param step the wizard step number
     * @return true if the step is an error page
     * false otherwise
     */
    public boolean isErrorStep(int step) {

        // These are the three source-specific error steps plus the generic dead-end step.
        if (step == STEP_DSMSOURCE_ERROR || step == STEP_AGENTSOURCE_GET_CAPI_INFO_ERROR || step == STEP_AGENTSOURCE_SET_CREDENTIAL_ERROR || step == STEP_GENERICERROR) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads every port list, ordered by its Name column, into portLists on its own short
     * connection.
     */
    private void loadPortLists() throws ModelException {
        TNConnection con = null;
        try {
            con = context.beginConnection();
            Criteria crit = new Criteria();
            crit.orderBy("portlists", PortList.getSchemaTableStatic().get("Name"), true);
            portLists = PortListPeer.doSelect(crit, con);

        } catch (Exception e) {
            throw new ModelException("Error loading data", e);
        } finally {
            context.close(con);
        }
    }

    /**
     * Opens and closes its own connection for the shared overload, which also fills the
     * hostInterfaces field.
     */
    protected void loadHostInterfaces() throws ModelException {
        TNConnection con = null;
        try {
            con = context.beginConnection();
            loadHostInterfaces(con);
        } catch (Exception e) {
            throw new ModelException("Error loading data", e);
        } finally {
            context.close(con);
        }
    }

    /**
     * Reads the current host's interfaces on the caller's connection or transaction, fills their
     * summary fields, stores the list in hostInterfaces and returns it.
     */
    protected List<HostInterface> loadHostInterfaces(TNSession con) throws SQLException {
        Criteria crit = new Criteria();
        crit.clear();
        crit.where("HostID", hostID);
        hostInterfaces = HostInterfacePeer.doSelect(crit, con);

        HostInterfacePeer.populateSummaryFields(hostInterfaces, null, con);

        return hostInterfaces;
    }


    public Integer getSslHostConfigurationID() {
        return sslHostConfigurationID;
    }

    public String getDescription() {
        return description;
    }

    public Integer getHostID() {
        return hostID;
    }

    /*
     * Returns the name of the SSL host configuration.
     */
    public String getCredentialName() {
        return name;
    }

    public Integer getPortListID() {
        return portListID;
    }

    public String getPorts() {
        return ports;
    }

    public int getPortType() {
        return portType;
    }

    public List<PortList> getPortLists() {
        return portLists;
    }

    /**
     * Text for the progress monitor on the three background steps; any other step gets null.
     */
    public String getProgressString() {
        if (getStep() == STEP_DSMSOURCE_PROCESSING) {
            return rm.getString("sslHostConfigurationWizard.stepDSMSourceProcessing");
        } else if (getStep() == STEP_AGENTSOURCE_GET_CAPI_INFO) {
            return rm.getString("sslHostConfigurationWizard.stepAgentSourceGetInfo");
        } else if (getStep() == STEP_AGENTSOURCE_SET_CREDENTIAL) {
            return rm.getString("sslHostConfigurationWizard.stepAgentSourceProcessing");
        }
        return null;
    }

    @Override
    public String getTitleIcon() {
        return getAssetPath("images/icons/certificate.svg").getEffectivePath();
    }

    public int getCredentialSource() {
        return credentialSource;
    }

    public String getDsmCredentialType() {
        return dsmCredentialType;
    }

    public int getWizardMode() {
        return wizardMode;
    }

    public String getErrorString() {
        return errorString;
    }

    /**
     * For example, an empty text becomes the unknown-error message, so the error page never shows
     * a blank explanation.
     */
    protected void setErrorString(String es) {
        if (es == null || es.length() == 0) {
            es = rm.getString("sslHostConfigurationWizard.errorUnknown");
        }
        errorString = es;
    }

    public String getErrorSummary() {
        return errorSummary;
    }

    /**
     * Same fallback as setErrorString, with the unknown-error summary.
     */
    protected void setErrorSummary(String es) {
        if (es == null || es.length() == 0) {
            es = rm.getString("sslHostConfigurationWizard.errorUnknownSummary");
        }
        errorSummary = es;
    }

    public String getErrorIcon() {
        return errorIcon;
    }

    protected void setErrorIcon(String i) {
        errorIcon = i;
    }

    public boolean getFatalError() {
        return isFatalError;
    }

    protected void setFatalError(boolean fatal) {
        isFatalError = fatal;
    }

    public String getAgentCredentialType() {
        return agentCredentialType;
    }

    public String getSummary() {
        return summary;
    }

    protected void setSummary(String s) {
        summary = s;
    }

    public String getCredentialSummary() {
        return credentialSummary;
    }

    protected void setCredentialSummary(String cs) {
        credentialSummary = cs;
    }

    /**
     * Returns an empty string when no credential is cached yet; otherwise the summary produced by
     * SSLCredential for the cached bean.
     */
    protected String generateCredentialSummary() {
        StringBuilder result = new StringBuilder();
        SSLCredential credInfo = (SSLCredential) load(SSLCREDENTIAL);
        if (credInfo != null) {
            result.append(SSLCredential.generateSummary(credInfo, rm));
        }

        return result.toString();
    }

    /**
     * Builds the text shown on SummaryPage, one labelled line each for name, description, ports or
     * port list, interfaces and IPs, then a blank line and the credential summary.
     */
    protected String generateSummary() throws ModelException {
        StringBuilder result = new StringBuilder();
        result.append(rm.getString("sslHostConfigurationProperties.name"));
        result.append(" ").append(name).append("\n");
        result.append(rm.getString("sslHostConfigurationProperties.description"));
        result.append(" ").append(description).append("\n");

        // Any type other than 1 is shown by port list name; if no list matches portListID, the
        // label is followed by nothing.
        if (portType != 1) {
            result.append(rm.getString("sslHostConfiguration.definedPortList"));
            // Reloaded so the name comes from the current list rows.
            loadPortLists();
            for (final PortList portList : portLists) {
                if (portList.getPortListID().equals(portListID)) {
                    result.append(" ").append(portList.getName()).append("\n");
                    break;
                }
            }
        } else {
            result.append(rm.getString("sslHostConfiguration.ports"));
            result.append(" ").append(ports).append("\n");
        }

        result.append(rm.getString("sslHostConfigurationProperties.interfaces"));

        if (getInterfaceRadio() == 0) {
            result.append(" ").append(rm.getString("sslHostConfigurationProperties.allinterfaces"));
        } else {
            // Reloaded, so the names shown are the current ones; each checked interface takes its
            // own tab-indented line.
            loadHostInterfaces();

            for (final HostInterface hostInterface : hostInterfaces) {
                if (getCheckedInterfaces().contains(String.valueOf(hostInterface.getHostInterfaceID()))) {
                    result.append("\n\t").append(hostInterface.getName());
                }
            }
        }
        result.append("\n").append(rm.getString("sslHostConfigurationProperties.ips"));
        // 0 shows the all-IPs label; otherwise the typed specific IP is shown.
        if (getIPRadio() == 0) {
            result.append(" ").append(rm.getString("sslHostConfigurationProperties.allips"));
        } else {
            result.append(" ").append(getSpecificIP());
        }
        // Two newlines leave a blank line between the configuration details and the credential
        // summary.
        result.append("\n");
        result.append("\n");
        result.append(generateCredentialSummary());

        return result.toString();
    }

    public List<HostInterface> getHostInterfaces() {
        return hostInterfaces;
    }

    public int getInterfaceRadio() {
        return interfaceRadio;
    }

    public List<String> getCheckedInterfaces() {
        return checkedInterfaces;
    }

    public int getIPRadio() {
        return ipRadio;
    }

    public String getSpecificIP() {
        return specificIP;
    }

    public String[] getCheckedInterfacesArray() {
        // The array is sized to the list, so toArray fills it and returns the same array.
        String[] arr = new String[checkedInterfaces.size()];
        return checkedInterfaces.toArray(arr);
    }

    /**
     * Method to return the identifier used for displaying the host interface list
     *
     * @return the String with the value that specifies the list
     */
    public String getHostInterfaceListId() {
        // The same ID names the posted checkbox parameter that loadPostbackParameters reads.
        return "hostinterfacelist";
    }


    protected String getDSMCredentialFilename() {
        return dsmCredentialFilename;
    }


    protected FileItem getDSMCredentialFileItem() {
        return dsmCredentialFileItem;
    }

    protected String getDSMCredentialType() {
        return dsmCredentialType;
    }

    public String getDSMCredentialPassphrase() {
        return dsmCredentialPassphrase;
    }

    public Integer getSSLCredentialID() {
        return sslCredentialID;
    }


    public boolean getSinglePortEntered() {
        return singlePortEntered;
    }

    public String getSinglePortMessage() {
        return singlePortMessage;
    }

    /**
     * Sets the message of a validation exception on the model, with given severity
     *
     * @param s  the severity of the message that should be set.
     * @param ex the validation exception containing the error.
     */
    protected void setMessageWithValidationException(ScreenBean.Severity s, ValidationException ex) {
        // Uses the exception's message for the current locale, not the plain getMessage.
        super.setMessage(s, ex.getMessage(locale));
    }


    public String getAgentCredentialFilePem() {
        return agentCredentialFilePem;
    }

    public String getAgentCredentialPassphrasePem() {
        return agentCredentialPassphrasePEM;
    }


    public String getAgentCredentialFileP12() {
        return agentCredentialFileP12;
    }

    public String getAgentCredentialPassphraseP12() {
        return agentCredentialPassphraseP12;
    }


    public String getAgentCredentialPassphraseCAPI() {
        return agentCredentialPassphraseCAPI;
    }

    public String getCapiSelectListValue() {
        return capiSelectListValue;
    }

    @SuppressWarnings("unchecked")
    public List<CapiSelectElement> getCachedCapiCredentials() {
        // Reads the cache entry directly through Security, using the GUID, a dot and the key as
        // its name.
        List<CapiSelectElement> list = (List<CapiSelectElement>) Security.getCachedObject(context, getGuid() + '.' + CAPICREDENTIALS);
        if (list != null) {
            return list;
        }
        // Returns an empty list when nothing is cached, so the page can loop over it without a
        // null check.
        return new LinkedList<CapiSelectElement>();
    }

    public boolean isShowDSMCredentialOption() {
        return showDSMCredentialOption;
    }

    protected void cacheDSMCredentials(TNSession session) throws Exception {
        // Fetches the DSM web console credential text on the given session and caches it under the
        // same key as an uploaded file.
        cache(DSMCREDENTIALS, CredentialManager.getDSMWebConsoleCredentialBlobString(session));
    }

    public boolean isShowCAPICredentialOption() {
        return showCAPICredentialOption;
    }

    public static int getWidth(ResourceManager rm) {
        // The wizard width for this wizard's namespace and name, in the given resource manager's
        // locale.
        return new CommonBean.Width(rm.getLocale()).wizardWidth(NetworkPluginConstants.NAMESPACE, "sslHostConfigurationWizard");
    }
}
