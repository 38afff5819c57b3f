/*
 * Runs a multi-step web wizard that takes an uploaded file of one chosen type, previews what
 * importing it would change, then applies the import and reports the result. Import types are
 * looked up in a static, namespace-aware registry of ImportProvider objects, which decide who may
 * import and which persistent class the XML path targets; the built-in types are registered in a
 * static initializer. processRequest handles each request by step: step 0 parses the upload and
 * starts PreviewThread, step 1 loads the preview results, step 2 starts ApplyThread, step 3 loads
 * the apply results and step 4 closes the dialog. The threads and the bean exchange the parsed
 * file, the summaries and the flags through cache() and load() under the constant keys, and each
 * thread marks its Progress complete so the page's monitor can move on.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.images.ImageUtilities;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.resources.ResourceUtilities;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.commoncore.util.KeystoreUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.SecurityUpdateStoreCommand;
import com.dranotix.manager.core.db.AllPersistentObjects;
import com.dranotix.manager.core.db.DetectionExpression;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.IPList;
import com.dranotix.manager.core.db.PerformanceProfile;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.SSLCertificate;
import com.dranotix.manager.core.db.SSLCertificatePeer;
import com.dranotix.manager.core.db.ScanCachePolicyObject;
import com.dranotix.manager.core.db.Schedule;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.db.VulnerabilityShieldUpdatePeer;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.db.general.XMLImporter;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.LogoUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.core.virtualization.vmware.NSXRequest;
import com.dranotix.manager.core.vs.SecurityUpdateApplier;
import com.dranotix.manager.core.vs.SecurityUpdateUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.crypto.PrivateKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.vs.ChangeInformationSet;
import com.pelsavio.ds.utils.exceptions.ImportDocumentUpdateException;
import com.pelsavio.ds.utils.exceptions.ImportException;
import com.pelsavio.ds.utils.exceptions.ImportFormatException;
import com.pelsavio.ds.utils.exceptions.ImportInsertException;
import com.pelsavio.ds.utils.exceptions.ImportSingleObjectException;
import com.pelsavio.ds.utils.exceptions.ImportVersionException;
import com.pelsavio.ds.utils.io.ImportDocument;
import com.pelsavio.ds.utils.io.XPathHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * This is the class that runs the import wizard. Each type that can be imported is handled by a registered
 * {@link ImportProvider}; the classes of objects that can be imported from XML come from
 * {@link XMLImporter#getAllImportableObjects()}.
 * 
 * @see com.dranotix.manager.core.db.general.XMLImporter
 * @see ImportProvider
 * @see #registerImportProvider(Namespace, ImportProvider)
 * @see #deregisterAllImportProviders(Namespace)
 */

public class ImportWizardBean extends WizardModelBean {
    /**
     * Keys under which the bean and its threads exchange data through cache() and load().
     * IMPORTOBJECT holds the uploaded content, and its value changes shape along the way:
     * Properties, raw bytes or a parsed Document after step 0, and for XML types the merge
     * document as a String once PreviewThread has run. NOFINISH, SUMMARY and the detect-only keys
     * carry each thread's results back to the bean, and PERFORMANCEPROFILEID carries the new
     * profile ID to step 3.
     */
    public final static String NOFINISH = "NoFinish";
    public final static String SUMMARY = "Summary";
    public final static String POSTIMPORTSUMMARY = "PostImportSummary";
    public final static String IMPORTOBJECT = "Object";
    public final static String OFFERDETECTONLY = "OfferDetectOnly";
    public final static String DETECTONLYSTRING = "DetectOnlyString";
    public final static String PERFORMANCEPROFILEID = "PerformanceProfileID";

    public static final String SCREEN_SETTING_KEY = "importWizard.";

    /**
     * Type strings for the built-in importers that have no XML class. processRequest,
     * PreviewThread and ApplyThread test type against these constants to pick their special
     * branches, so each constant must match the forType given to its registered provider.
     */
    private final static String VULNERABILITY_SHIELD = "VulnerabilityShield";
    private final static String PERFORMANCE_PROFILE = "PerformanceProfile";
    private final static String LOGO = "Logo";
    private final static String CERTIFICATE = "Certificate";
    private final static String PROXY = "Proxy";
    private final static String SYSLOG_CONFIGURATION = "SyslogConfiguration";
    private final static String AZURE_SSO_CERTIFICATE = "AzureSSOCertificate";

    /**
     * Describes a registered importer.
     */
    public static abstract class ImportProvider {
        /**
         * forType is the key in providersByType and must be unique across all namespaces. forClass
         * is what the XML pipeline imports; when it is null, generateImportMergeDocument and
         * importDocument log a warning and return an empty string, so a provider with a null class
         * needs its own branch in the threads.
         */
        private final String forType;
        private final Class<?> forClass;
        private final SystemEventType systemEventType;
        private final Resource importTitle;
        private final Resource importDetails;
        private final Resource importInfo;

        /**
         * Creates a new import provider. The {@code forType} string identifiers this importer uniquely; only one importer
         * may be registered for a type; a second attempt to register an importer for the same type will fail.
         * 
         * @param forType Which type the importer wants to import. Must be unique.
         * @param forClass Class of the objects imported from XML. May be {@code null}.
         * @param systemEventType System event created for logging of import. May be {@code null}.
         * @param importTitle Title of the import. Used on the first screen of the import wizard.
         * @param importDetails Details about the types of objects imported. Used on the first screen of the import
         *        wizard.
         * @param importInfo Information about how objects imported interact with existing ones. Used on the first screen
         *        of the import wizard.
         */
        protected ImportProvider(String forType, Class<?> forClass, SystemEventType systemEventType, Resource importTitle, Resource importDetails, Resource importInfo) {
            super();

            this.forType = forType;
            this.forClass = forClass;
            this.systemEventType = systemEventType;
            this.importTitle = importTitle;
            this.importDetails = importDetails;
            this.importInfo = importInfo;
        }

        /**
         * Gets which type the importer wants to import.
         * 
         * @return The type.
         */
        public String getForType() {
            return forType;
        }

        /**
         * Gets which class can be imported.
         * 
         * @return The class; may be {@code null} if something else is given.
         */
        public Class<?> getForClass() {
            return forClass;
        }

        /**
         * Gets the system event type to create when importing.
         * 
         * @return The system event type; may be {@code null} if no system event is generated upon import.
         */
        public SystemEventType getSystemEventType() {
            return systemEventType;
        }

        /**
         * Gets the title of the import, to be used on the first screen of the import wizard.
         * 
         * @param locale Locale to use for rendering the string.
         * @return The title.
         */
        public String getImportTitleString(Locale locale) {
            return importTitle.getString(locale);
        }

        /**
         * Gets the details the importer wants to display about the objects to be imported.
         * 
         * @param locale Locale to use for rendering the string.
         * @return The details.
         */
        public String getImportDetailsString(Locale locale) {
            return importDetails.getString(locale);
        }

        /**
         * Gets information about how the imported objects interact with existing objects, and other information that
         * needs to be communicated to the administrator trying to import these objects.
         * 
         * @param locale Locale to use for rendering the string.
         * @return The information string.
         */
        public String getImportInfoString(Locale locale) {
            return importInfo.getString(locale);
        }

        /**
         * Gets the job scheduler to poke after import.
         * 
         * @return The type to poke; may be {@code null} if no poking is necessary.
         */
        public JobScheduler.Type getJobSchedulerType() {
            // Only the Host provider overrides this, returning HOST. ApplyThread.importDocument
            // pokes the scheduler through the bean after a successful XML import whenever the
            // value is non-null; non-XML types never reach that code.
            return null;
        }

        /**
         * Checks if the user in the specified context can import these objects.
         * 
         * @param context Context of user attempting to import these objects.
         * @return {@code true} if the user may import these objects, {@code false} if not.
         */
        public abstract boolean can(Context context);
    }

    /**
     * Describes an importer that requires one right to be able to perform the import.
     */
    public static class SingleRightImportProvider extends ImportProvider {
        /**
         * The one right that can() checks. It is applied to the user's context as it stands at the
         * moment of the check, and validateRight calls can() again on every request.
         */
        private final Rights requiredRight;

        /**
         * Creates a new import provider that requires a single right.
         * 
         * @param forType Which type the importer wants to import. Must be unique.
         * @param forClass Class of the objects imported from XML. May be {@code null}.
         * @param systemEventType System event created for logging of import. May be {@code null}.
         * @param importTitle the resource object for obtaining the title string for the first screen in the import wizard
         * @param importDetails the resource object for obtaining details about the object types that can be imported with
         *        this import wizard
         * @param importInfo the resource object for obtaining information about how the imported objects interact with
         *        existing ones
         * @param requiredRight Right the user needs to perform the import.
         */
        public SingleRightImportProvider(String forType, Class<?> forClass, SystemEventType systemEventType, Resource importTitle, Resource importDetails, Resource importInfo, Rights requiredRight) {
            super(forType, forClass, systemEventType, importTitle, importDetails, importInfo);

            this.requiredRight = requiredRight;
        }

        @Override
        public boolean can(Context context) {
            // The whole permission decision for such providers. validateRight may still add
            // qualified rights for specific types on top of this result.
            return Security.can(context, this.requiredRight);
        }
    }

    /**
     * Two views of the same providers. registeredProviders groups them by the plugin namespace so
     * that a plugin can remove all of its own at once, while providersByType gives the wizard a
     * lookup by type string. Both are changed only while holding the lock on providersByType, so
     * the two stay consistent with each other.
     */
    private static ThingsByNamespace<ImportProvider> registeredProviders = new ThingsByNamespace<ImportProvider>();
    private static Map<String, ImportProvider> providersByType = Collections.synchronizedMap(new HashMap<String, ImportProvider>());

    /**
     * Registers a plugin consisting of an import provider. The object specified by {@code importProvider} will be used to
     * import the type specified by {@link ImportProvider#getForType()}.
     * 
     * @param namespace Namespace of plugin registering the import provider.
     * @param importProvider Importer plugin.
     */
    public static void registerImportProvider(Namespace namespace, ImportProvider importProvider) {
        // The lock is the synchronized map itself, which is also the lock its own get() and put()
        // calls use. The duplicate check and both inserts therefore form one atomic step with
        // respect to other registrations.
        synchronized (providersByType) {
            // The check comes before any change, so a rejected registration leaves both maps
            // untouched. This also covers the built-in types: a plugin that registers "Host", for
            // example, fails here because the static initializer already holds that key.
            if (providersByType.containsKey(importProvider.getForType()))
                throw new IllegalArgumentException("An import wizard plugin for type " + importProvider.getForType() + " is already registered.");

            // The provider is filed under its namespace as well, so deregisterAllImportProviders
            // can find it later without scanning every type.
            registeredProviders.addTo(namespace, importProvider);
            providersByType.put(importProvider.getForType(), importProvider);

        }
    }

    /**
     * Deregisters all plugins for types that auto-registered from a certain namespace.
     * 
     * @param namespace Namespace whose types will be deregistered.
     */
    public static void deregisterAllImportProviders(Namespace namespace) {
        synchronized (providersByType) {
            // The type keys are removed first, while the namespace list still names them; clearing
            // the namespace list first would leave providersByType with entries that nothing could
            // remove anymore.
            for (ImportProvider importProvider : registeredProviders.getAllFrom(namespace))
                providersByType.remove(importProvider.getForType());

            registeredProviders.removeAllFrom(namespace);
        }
    }

    /**
     * Per-wizard state. type is the import type taken from the request and checked against
     * providersByType. summary holds the text shown on the preview and result steps. filePath is
     * the uploaded file name, or the text field's value when no name came with the upload. The
     * boolean flags mirror what the threads publish or what the form posts back.
     */
    private String type = "";
    private String summary = "";
    private String filePath = "";
    private boolean apply = true;
    private boolean detectOnly = false;
    private boolean noFinish = false;
    private boolean offerDetectOnly = false;
    private String detectOnlyString = "";
    /**
     * Passed to SSLCertificate and DSMTrustManager for the CERTIFICATE type. The initial load
     * resets it to 2 for a T0 context and 1 otherwise, and a posted "certificatePurpose" parameter
     * overrides it.
     */
    private int certificatePurpose = 1;
    /**
     * Chosen parent profile for security profile imports. It is reread on each postback and may be
     * null; when set, generateImportMergeDocument passes it as the ParentSecurityProfileID
     * override.
     */
    private Integer parentProfileID = null;
    /**
     * Treeview of the security profiles the user may see. It is built only when
     * isForSecurityProfile() is true and stays null for every other type.
     */
    private TreeviewItem policyTreeRoot = null;

    public static final int DIALOG_DEFAULT_HEIGHT = 485;
    public static final int DIALOG_DEFAULT_WIDTH = 750;

    static {
        // import providers for the types built into the manager

        ImportProvider hostImportProvider = new SingleRightImportProvider("Host", Host.class, SystemEvent.Type.HOSTS_IMPORTED, new Resource(CoreNamespace.CNS,
                "importWizard.typeHost.title"), new Resource(CoreNamespace.CNS, "importWizard.typeHost.details"),
                new Resource(CoreNamespace.CNS, "importWizard.typeHost.info"), Rights.Right.HOST_IMPORT) {
            // Host is the only built-in provider that names a job scheduler, so hosts added or
            // updated by an import cause the HOST scheduler to be poked.
            @Override
            public JobScheduler.Type getJobSchedulerType() {
                return JobScheduler.Type.HOST;
            }
        };
        // Every built-in provider is registered under the core namespace. A duplicate type here
        // would throw IllegalArgumentException from the static initializer, and the class would
        // then fail to initialise.
        registerImportProvider(CoreNamespace.CNS, hostImportProvider);

        ImportProvider ipListImportProvider = new SingleRightImportProvider("IPList", IPList.class, SystemEvent.Type.IP_LIST_IMPORTED, new Resource(CoreNamespace.CNS,
                "importWizard.typeIPList.title"), new Resource(CoreNamespace.CNS, "importWizard.typeIPList.details"),
                new Resource(CoreNamespace.CNS, "importWizard.typeIPList.info"), Rights.Right.IP_LIST_CREATE);
        registerImportProvider(CoreNamespace.CNS, ipListImportProvider);

        ImportProvider portListImportProvider = new SingleRightImportProvider("PortList", PortList.class, SystemEvent.Type.PORT_LIST_IMPORTED, new Resource(CoreNamespace.CNS,
                "importWizard.typePortList.title"), new Resource(CoreNamespace.CNS, "importWizard.typePortList.details"),
                new Resource(CoreNamespace.CNS, "importWizard.typePortList.info"), Rights.Right.PORT_LIST_CREATE);
        registerImportProvider(CoreNamespace.CNS, portListImportProvider);

        ImportProvider scheduleImportProvider = new SingleRightImportProvider("Schedule", Schedule.class, SystemEvent.Type.SCHEDULE_IMPORTED, new Resource(CoreNamespace.CNS,
                "importWizard.typeSchedule.title"), new Resource(CoreNamespace.CNS, "importWizard.typeSchedule.details"),
                new Resource(CoreNamespace.CNS, "importWizard.typeSchedule.info"), Rights.Right.SCHEDULE_CREATE);

        registerImportProvider(CoreNamespace.CNS, scheduleImportProvider);

        ImportProvider proxyImportProvider = new SingleRightImportProvider(PROXY, Proxy.class, SystemEvent.Type.PROXY_IMPORTED, new Resource(CoreNamespace.CNS,
                "importWizard.typeProxy.title"), new Resource(CoreNamespace.CNS, "importWizard.typeProxy.details"), new Resource(CoreNamespace.CNS,
                "importWizard.typeProxy.info"), Rights.Right.PROXY_CREATE);
        registerImportProvider(CoreNamespace.CNS, proxyImportProvider);

        ImportProvider syslogConfigurationImportProvider = new SingleRightImportProvider(SYSLOG_CONFIGURATION, SyslogConfiguration.class, SystemEvent.Type.SYSLOG_CONFIGURATION_IMPORTED,
                new Resource(CoreNamespace.CNS, "importWizard.typeSyslogConfiguration.title"), new Resource(CoreNamespace.CNS, "importWizard.typeSyslogConfiguration.details"),
                new Resource(CoreNamespace.CNS, "importWizard.typeSyslogConfiguration.info"), Rights.Right.SYSLOG_CONFIGURATION_CREATE);
        registerImportProvider(CoreNamespace.CNS, syslogConfigurationImportProvider);

        ImportProvider securityProfileImportProvider = new SingleRightImportProvider("SecurityProfile", SecurityProfile.class, SystemEvent.Type.SECURITY_PROFILES_IMPORTED,
                new Resource(CoreNamespace.CNS, "importWizard.typeSecurityProfile.title"), new Resource(CoreNamespace.CNS, "importWizard.typeSecurityProfile.details"),
                new Resource(CoreNamespace.CNS, "importWizard.typeSecurityProfile.info"), Rights.Right.SECURITY_OBJECT_IMPORT);
        registerImportProvider(CoreNamespace.CNS, securityProfileImportProvider);

        ImportProvider scanCachePolicyImportProvider = new SingleRightImportProvider("ScanCachePolicyObject", ScanCachePolicyObject.class, SystemEvent.Type.SCAN_CACHE_IMPORTED,
                new Resource(CoreNamespace.CNS, "importWizard.scanCachePolicyObject.title"), new Resource(CoreNamespace.CNS, "importWizard.scanCachePolicyObject.details"), new Resource(
                        CoreNamespace.CNS, "importWizard.scanCachePolicyObject.info"), Rights.Right.MANAGE_SCAN_CACHE);
        registerImportProvider(CoreNamespace.CNS, scanCachePolicyImportProvider);

        // The detection expression type passes null as its system event type, so importDocument
        // records no system event for it.
        ImportProvider dectionExpressionImportProvider = new SingleRightImportProvider("DetectionExpression", DetectionExpression.class, null, new Resource(CoreNamespace.CNS,
                "importWizard.typeDetectionExpression.title"), new Resource(CoreNamespace.CNS, "importWizard.typeDetectionExpression.details"), new Resource(CoreNamespace.CNS,
                "importWizard.typeDetectionExpression.info"), Rights.Right.SECURITY_OBJECT_IMPORT);
        registerImportProvider(CoreNamespace.CNS, dectionExpressionImportProvider);

        // This is a plain ImportProvider with its own can(), because it needs a right and also a
        // T0 context, which SingleRightImportProvider cannot express. Its class is null: the
        // import goes through the properties branch of the threads, not through XMLImporter.
        ImportProvider performanceProfileImportProvider = new ImportProvider(PERFORMANCE_PROFILE, null, null, new Resource(CoreNamespace.CNS,
                "importWizard.typePerformanceProfile.title"), new Resource(CoreNamespace.CNS, "importWizard.typePerformanceProfile.details"), new Resource(CoreNamespace.CNS,
                "importWizard.typePerformanceProfile.info")) {
            @Override
            public boolean can(Context aContext) {
                // Both conditions must hold. A tenant context fails here even when it has
                // MANAGE_NODES.
                if (!Security.can(aContext, Rights.Right.MANAGE_NODES))
                    return false;

                if (!aContext.isT0())
                    return false;

                return true;
            }
        };
        registerImportProvider(CoreNamespace.CNS, performanceProfileImportProvider);

        ImportProvider vulnerabilityShieldImportProvider = new ImportProvider(VULNERABILITY_SHIELD, null, null, new Resource(CoreNamespace.CNS,
                "importWizard.typeVulnerabilityShield.title"), new Resource(CoreNamespace.CNS, "importWizard.typeVulnerabilityShield.details"), new Resource(CoreNamespace.CNS,
                "importWizard.typeVulnerabilityShield.info")) {
            @Override
            public boolean can(Context aContext) {
                // Besides the right, the context must be able to update at least one protection
                // module according to ManagerGlobals; either check failing denies the import.
                if (!Security.can(aContext, Rights.Right.MANAGE_UPDATE_COMPONENTS))
                    return false;
                if (!ManagerGlobals.canUpdateAnyProtectionModule(aContext)) {
                    return false;
                }

                return true;
            }
        };
        registerImportProvider(CoreNamespace.CNS, vulnerabilityShieldImportProvider);

        ImportProvider logoImportProvider = new ImportProvider(LOGO, null, null, new Resource(CoreNamespace.CNS, "importWizard.typeLogo.title"), new Resource(CoreNamespace.CNS,
                "importWizard.typeLogo.details"), new Resource(CoreNamespace.CNS, "importWizard.typeLogo.info")) {
            @Override
            public boolean can(Context aContext) {
                // Like the performance profile, a logo import needs a T0 context in addition to
                // SETTINGS_UPDATE.
                if (!Security.can(aContext, Rights.Right.SETTINGS_UPDATE))
                    return false;

                if (!aContext.isT0())
                    return false;

                return true;
            }
        };
        registerImportProvider(CoreNamespace.CNS, logoImportProvider);

        // No XML class is given: the certificate is read as PEM bytes and handled by its own
        // branch in both threads.
        ImportProvider certificateImportProvider = new SingleRightImportProvider(CERTIFICATE, null, null, new Resource(CoreNamespace.CNS, "importWizard.typeCertificate.title"), new Resource(
                CoreNamespace.CNS, "importWizard.typeCertificate.details"), new Resource(CoreNamespace.CNS, "importWizard.typeCertificate.info"), Rights.Right.SSL_CERTIFICATE_CREATE);
        registerImportProvider(CoreNamespace.CNS, certificateImportProvider);

        // A second type key for the same ScanCachePolicyObject class, with the same resources and
        // right, so a request with either "ScanCachePolicyObject" or "ScanCachePolicyObjects"
        // reaches the same import.
        ImportProvider scanCachePolicyObjectImportProvider = new SingleRightImportProvider("ScanCachePolicyObjects", ScanCachePolicyObject.class,
                SystemEvent.Type.SCAN_CACHE_IMPORTED, new Resource(CoreNamespace.CNS, "importWizard.scanCachePolicyObject.title"), new Resource(CoreNamespace.CNS,
                        "importWizard.scanCachePolicyObject.details"), new Resource(CoreNamespace.CNS, "importWizard.scanCachePolicyObject.info"), Rights.Right.MANAGE_SCAN_CACHE);
        registerImportProvider(CoreNamespace.CNS, scanCachePolicyObjectImportProvider);

        // Like CERTIFICATE this type needs SSL_CERTIFICATE_CREATE and has no XML class.
        // ApplyThread stores its PEM text as a system setting instead of adding it to the trust
        // store.
        ImportProvider azuressocertificateImportProvider = new SingleRightImportProvider(AZURE_SSO_CERTIFICATE, null, null,
                new Resource(CoreNamespace.CNS, "importWizard.typeAzureSSOCertificate.title"), new Resource(CoreNamespace.CNS, "importWizard.typeAzureSSOCertificate.details"), new Resource(
                        CoreNamespace.CNS, "importWizard.typeAzureSSOCertificate.info"), Rights.Right.SSL_CERTIFICATE_CREATE);
        registerImportProvider(CoreNamespace.CNS, azuressocertificateImportProvider);

    }

    /**
     * Decides whether the user may import the current type. A registered provider's can() result
     * counts first; "Host" and "SecurityProfile" also need their qualified update right, because
     * an XML import can update existing objects as well as add new ones.
     */
    private boolean validateRight() {
        boolean hasRight = false;
        ImportProvider importProvider = providersByType.get(type);
        if (importProvider != null) {
            hasRight = importProvider.can(this.context);
            // This can() is the bean's own check, against the qualified right, and not the
            // provider's can().
            if (type.equals("Host") && !can(Rights.QualifiedRight.HOST_UPDATE)) {
                hasRight = false;
            }
            if (type.equals("SecurityProfile") && !can(Rights.QualifiedRight.SECURITY_PROFILE_UPDATE)) {
                hasRight = false;
            }
        } else {
            // An unknown type does not fail this check; it falls back to SECURITY_OBJECT_IMPORT.
            // The XML path later finds no provider and logs a warning instead of importing.
            hasRight = can(Rights.Right.SECURITY_OBJECT_IMPORT);
        }

        if (!hasRight) {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            // On refusal the error message is set and the button state is reduced before
            // processRequest returns true. The rest of the request, including any file handling,
            // is then skipped.
            setButtonState(0, 0, 1);
        }
        return hasRight;
    }

    @Override
    public boolean processRequest() throws AuthenticationException {
        // A type sent with the request replaces the stored one. When the parameter is absent, the
        // type kept from an earlier request is used.
        if (!isParameterNull("type")) {
            type = getParameterAsString("type"); // to determine which object type is being imported
        }
        // An empty type only happens when no request has ever named one, and that case is rejected
        // with AuthenticationException at the end of this method.
        if (!type.isEmpty()) { // an empty type is invalid access
            if (!validateRight()) {
                return true;
            }

            // Reloaded on every request, so the apply flag follows the current system setting.
            // ApplyThread receives the value read on the request that starts it.
            apply = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.dsruAutoApplyNewDSRUs, context);

            // Postbacks carry the wizard's navigation commands. A first load instead resets the
            // step and creates a fresh GUID in the else branch below.
            if (isPostback()) // steps 0 to 4
            {
                parseParameters();

                if (log.isDebugEnabled()) {
                    log.debug("ImportWizardBean step " + getStep() + " " + new Date().toString());
                }

                FileItem fileItem = null;
                String pathFromField = "";
                // Only the first uploaded file is used. Its name, as the browser sent it, becomes
                // filePath, which ApplyThread later reduces to a bare file name for the security
                // update.
                List<FileItem> files = getFileItems();
                if (files.size() > 0) {
                    fileItem = files.get(0);
                    filePath = fileItem.getName(); // from file
                }
                if (!isParameterNull("filePath")) {
                    pathFromField = getParameterAsString("filePath"); // from text box
                }
                if (!isParameterNull("detectOnly")) {
                    detectOnly = getParameterAsBoolean("detectOnly");
                }
                if (!isParameterNull("certificatePurpose")) {
                    certificatePurpose = getParameterAsInt("certificatePurpose");
                }

                // Read on every postback without a null check, so a form that does not send the
                // field clears any earlier choice back to null.
                parentProfileID = getParameterAsInteger("parentProfileID");

                // The uploaded file name wins; the text box value is used only when no name came
                // with the upload.
                if ((filePath == null) || (filePath.length() == 0))
                    filePath = pathFromField;

                // Back is only handled from step 2, the confirmation step, which returns to file
                // selection. From any other step the command changes nothing.
                if (isCommand("BACK"))
                {
                    if (getStep() == 2) {
                        setStep(0);
                    }
                } else if (isCommand("NEXTORFINISH")) // on steps 0, 1, 2, 3, and 4
                {
                    // Nothing happens at step 0 without an uploaded file; the page is shown again
                    // at step 0. Each type is cached in the form its later branches expect.
                    if (getStep() == 0) {
                        if (fileItem != null) {
                            try {
                                // Performance profiles are uploaded as Java properties.
                                // PreviewThread and ApplyThread both read the NAME key from this
                                // object.
                                if (type.equals(PERFORMANCE_PROFILE)) // load properties file
                                {
                                    Properties importPropertiesFile = new Properties();
                                    try (InputStream in = fileItem.getInputStream()) {
                                        importPropertiesFile.load(in);
                                    }
                                    cache(IMPORTOBJECT, importPropertiesFile);
                                } else if (type.equals(LOGO)) {
                                    // validate size and image type
                                    if (fileItem.getSize() > 1024 * 1024) {
                                        // Reached when the upload is larger than 1024 * 1024
                                        // bytes, which is 1,048,576 bytes. Returning here still
                                        // runs the finally block, so the upload is deleted.
                                        setMessage(ScreenBean.Severity.ERROR, rm.getString("error.import.invalidImportFileLogoSize"));
                                        return true;
                                    }
                                    byte[] bytes;
                                    try (InputStream in = fileItem.getInputStream()) {
                                        bytes = IOUtils.toByteArray(in);
                                    }
                                    // Certain image type codes are rejected by throwing
                                    // IOException. The catch below turns that into the same
                                    // invalid-format message that any other parsing failure gets.
                                    int imageType = ImageUtilities.getImageType(bytes);
                                    if (imageType == 0 || imageType == 2)
                                        throw new IOException();
                                    cache(IMPORTOBJECT, bytes);
                                    // A logo has no preview. It is applied at once, and setStep(2)
                                    // together with the next() below skips the confirmation step.
                                    // The preview thread is not started for a logo.
                                    startApplyThread(); // logo is applied right away, skipping the preview step
                                    setStep(2);
                                } else if (type.equals(VULNERABILITY_SHIELD)) {
                                    // Security update and certificate files are cached as raw
                                    // bytes; decryption and PEM parsing happen later in the
                                    // threads.
                                    cache(IMPORTOBJECT, fileItem.get());
                                } else if (type.equals(CERTIFICATE)) {
                                    cache(IMPORTOBJECT, fileItem.get());
                                } else if (type.equals(AZURE_SSO_CERTIFICATE)) {
                                    cache(IMPORTOBJECT, fileItem.get());
                                } else // Import XML file
                                {
                                    // parse import file into XML objects
                                    Document importXmlDoc = StringUtilities.parseXmlFile(fileItem.getInputStream(), false);
                                    // XML files are parsed now, so a malformed document fails on
                                    // the upload step with the format error rather than in the
                                    // background thread.
                                    cache(IMPORTOBJECT, importXmlDoc);
                                }

                                // build the preview in the background
                                if (!type.equals(LOGO))
                                    startPreviewThread();
                                // The preview thread has already been started, so the following
                                // step only shows the progress monitor until the preview is
                                // published.
                                next();
                            } catch (Exception ex) {
                                // Any failure in this block, whether IO, parsing or a logo type
                                // check, produces one generic format error and keeps the wizard on
                                // step 0.
                                setMessage(ScreenBean.Severity.ERROR, rm.getString("error.import.invalidImportFileFormat"));
                                return true;
                            } finally {
                                // we must delete the file item here because getInputStream
                                // is used above
                                fileItem.delete();
                            }
                        }
                    } else if (getStep() == 1) {
                        // The preview is finished, so its progress entry is released and the
                        // values PreviewThread published in its finally block are copied into the
                        // bean for display.
                        ProgressPool.deregister(getGuid());
                        noFinish = (Boolean) load(NOFINISH);
                        summary = (String) load(SUMMARY);
                        offerDetectOnly = (Boolean) load(OFFERDETECTONLY);
                        detectOnlyString = (String) load(DETECTONLYSTRING);
                        next();
                    } else if (getStep() == 2) {
                        // Confirmed by the user: the import itself runs in the background, and the
                        // following step shows its progress.
                        startApplyThread();
                        next();
                    } else if (getStep() == 3) // fourth step (failed or success/summary)
                    {
                        // The apply thread is finished. Each type is checked for the data step 3
                        // needs before its results are shown; a missing item ends the wizard with
                        // a generic error and reduced buttons.
                        ProgressPool.deregister(getGuid());
                        if (type.equals(PERFORMANCE_PROFILE)) {
                            // ApplyThread caches the new profile ID, and it is posted to the
                            // opener page so that page can react to the new profile.
                            Integer id = (Integer) load(PERFORMANCEPROFILEID);
                            onloadPostOpener("PERFORMANCE_PROFILE_IMPORTED", String.valueOf(id));
                        } else if (type.equals(LOGO)) {
                            onloadCustom("doApplicationRefresh()");
                        } else if (type.equals(VULNERABILITY_SHIELD)) {
                            byte[] bytes = (byte[]) load(IMPORTOBJECT);
                            if (bytes == null) {
                                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_UNABLE_TO_COMPLETE_WIZARD.getString(locale));
                                setButtonState(0, 0, 1);
                                return true;
                            }
                        } else if (type.equals(CERTIFICATE) || type.equals(AZURE_SSO_CERTIFICATE)) {
                            byte[] bytes = (byte[]) load(IMPORTOBJECT);
                            if (bytes == null) {
                                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_UNABLE_TO_COMPLETE_WIZARD.getString(locale));
                                setButtonState(0, 0, 1);
                                return true;
                            }
                            try {
                                // The bytes are parsed as PEM again only to confirm they still
                                // form a certificate; the parsed result is discarded.
                                KeyUtilities.certFromPEM(new String(bytes));
                            } catch (Exception ex) {
                                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_UNABLE_TO_COMPLETE_WIZARD.getString(locale));
                                setButtonState(0, 0, 1);
                                return true;
                            }
                        } else {
                            // A String here because PreviewThread replaced the parsed Document
                            // with the merge document's string form. The post-import summary
                            // exists only if generateImportMergeSummary ran.
                            String importDocString = (String) load(IMPORTOBJECT);
                            if (importDocString == null) {
                                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_UNABLE_TO_COMPLETE_WIZARD.getString(locale));
                                setButtonState(0, 0, 1);
                                return true;
                            }
                            String postImportSummary = (String) load(POSTIMPORTSUMMARY);
                            if (postImportSummary == null) {
                                setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_UNABLE_TO_COMPLETE_WIZARD.getString(locale));
                                setButtonState(0, 0, 1);
                                return true;
                            }
                        }
                        // The results ApplyThread published in its finally block.
                        noFinish = (Boolean) load(NOFINISH);
                        summary = (String) load(SUMMARY);
                        next();
                    } else if (getStep() == 4) // last step: refresh the opener and close
                    {
                        // Last step: the opener's menu and page are refreshed and the dialog
                        // closes. For a proxy the opener's parent page is posted as well.
                        onloadRefreshOpenerMenu();
                        onloadPostOpener();
                        if (type.equals(PROXY)) {
                            onloadPostOpenerParent();
                        }
                        onloadClose();
                    }
                }
            } else // initial load (get parameters from query string)
            {
                // First load: the wizard starts at step 0, and the GUID set here is what the
                // threads later use for their Progress entries.
                setStep(0);
                type = getParameterAsString("type"); // to determine which object type is being imported
                // A T0 context defaults to purpose 2 and any other context to purpose 1, until the
                // form posts another value.
                certificatePurpose = context.isT0() ? 2 : 1;
                setGuid(new GUIDGenerator().toString()); // create a new guid
            }

            // Runs on every request for the security profile type, whether postback or first load,
            // so the profile tree and the duplicate renaming are redone each time.
            if (isForSecurityProfile()) {

                TNConnection connection = null;

                try {
                    connection = context.beginConnection();

                    Criteria criteria = new Criteria();
                    // Only profiles the user may view are loaded, so renaming and the tree cover
                    // just that set.
                    Security.appendToCriteriaSecurityProfileViewRestrictions(context, criteria, "securityprofiles", "SecurityProfileID");
                    criteria.orderBy("securityprofiles", "SecurityProfileID", Types.INTEGER, true);

                    List<SecurityProfile> securityProfiles = SecurityProfilePeer.doSelect(criteria, connection);

                    // Repeats until a full pass renames nothing. Each pass renames at most one
                    // profile, then starts over with a fresh map.
                    boolean changed = true; // force iteration the first time

                    while (changed) {
                        changed = false;
                        // Maps each name seen so far to the parent ID of the profile that last
                        // used it, so duplicates are judged against the parent of that profile.
                        Map<String, Integer> securityProfileMap = new HashMap<String, Integer>(); // recreated on each pass

                        for (SecurityProfile securityProfile : securityProfiles) {
                            String name = securityProfile.getName();

                            if (securityProfileMap.keySet().contains(name) &&
                                (VirtualPeer.isNSXPolicySync(connection) || 
                                ObjectUtils.equals(securityProfile.getParentSecurityProfileID(), securityProfileMap.get(name)))) {
                                // we want to eventually change only one name at a time, so recheck profiles right away
                                name = SecurityProfilePeer.getUniqueName(name, connection);

                                // A name is treated as a duplicate when policy sync is on for any
                                // virtual, or when the earlier profile with that name has the same
                                // parent; ObjectUtils.equals counts two null parents as equal.
                                // Example: profiles 4 and 9, both named "Web" under parent 2, are
                                // scanned in that order; 9 gets a unique name, is saved and
                                // audited, and the scan restarts.
                                securityProfile.setName(name);
                                securityProfile.save(connection);
                                securityProfile.auditUpdated(connection);

                                changed = true;
                                // The break ends the pass after one rename, so getUniqueName is
                                // asked again with the renamed profile already saved.
                                break;
                            }

                            // Also reached for a repeated name whose parent differs while sync is
                            // off; the entry then holds the later profile's parent.
                            securityProfileMap.put(name, securityProfile.getParentSecurityProfileID());
                        }
                    }

                    Map<Integer, TreeviewItem> itemMap = new HashMap<Integer, TreeviewItem>();
                    // The tree is built from the same in-memory list, so it shows the names as
                    // renamed above.
                    policyTreeRoot = SecurityProfileChainUtils.getTreeview(itemMap, securityProfiles, true, locale);
                } catch (Throwable th) {
                    // Errors here leave the wizard open with noFinish set and the formatted error
                    // as its message. The connection is closed in finally in either case.
                    noFinish = true;
                    log.error(th.getMessage(), th);
                    setMessage(ScreenBean.Severity.ERROR, formatImportExceptionMessage(rm, locale, th));
                } finally {
                    context.close(connection);
                }

                // A second connection loads every virtual and every security profile with empty
                // criteria, so this sync sees all profiles and not just the ones the user may
                // view.
                connection = null;
                List<Virtual> virtuals = null;
                List<SecurityProfile> securityProfiles = null;
                try {
                    connection = context.beginConnection();
                    virtuals = VirtualPeer.doSelect(new Criteria(), connection);
                    securityProfiles = SecurityProfilePeer.doSelect(new Criteria(), connection);
                } catch (Exception ex) {
                    log.error("Error trying to delete security policy from all NSXs.", ex);
                } finally {
                    context.close(connection);
                }

                if (virtuals != null) {
                    for (Virtual virtual : virtuals) {
                        // Only virtuals for which both checks return true are synced. A failure is
                        // logged for that virtual alone and the loop goes on to the next.
                        if (virtual.isNSXV() && virtual.isNSXPolicySync()) {
                            try {
                                NSXRequest nsxRequest = new NSXRequest(virtual, context);
                                nsxRequest.nsxSyncProfilesToProfileConfigurations(securityProfiles, virtual.isNSXPolicySync(), context);
                            } catch (Exception ex) {
                                log.error("Unable to sync security policies with NSX: " + virtual.getName(), ex);
                            }
                        }
                    }
                }
            }

            // Chooses the buttons for the current step. Steps 2 and 4 also depend on noFinish, so
            // an empty or failed preview or apply gets a different set than a successful one.
            if (getStep() == 0) {
                setButtonState(0, 1, 1);
            } else if (getStep() == 1) {
                setButtonState(0, 0, 1);
            } else if (getStep() == 2 && noFinish) {
                setButtonState(1, 0, 1);
            } else if (getStep() == 2) {
                setButtonState(1, 1, 1);
            } else if (getStep() == 3) {
                setButtonState(0, 0, 0);
            } else if (getStep() == 4 && noFinish) {
                setButtonState(0, 2, 1);
            } else if (getStep() == 4) {
                setButtonStateClose();
            }

            return true;
        } else {
            // Reached only when the type is still empty, meaning no request has named an import
            // type.
            throw new AuthenticationException("Invalid access.");
        }
    }

    public String getSummary() {
        return summary;
    }

    public String getType() {
        return type;
    }

    /**
     * Gets details for the specified object type.
     * 
     * @return The details for a string.
     */
    public String getImportDetailsString() {
        // An unregistered type still renders: the error resource is formatted with the raw type
        // string. The string is sanitised only for the log line.
        ImportProvider importProvider = providersByType.get(type);
        if (importProvider == null) {
            log.error("Unsupported object type: " + StringUtilities.sanitizeUserInputForLog(type));
            return rm.format("importWizard.typeError.details", new Object[] { type });
        }

        return importProvider.getImportDetailsString(locale);
    }

    /**
     * Gets information for the specified object type.
     * 
     * @return The information for a string.
     */
    public String getImportInfoString() {
        ImportProvider importProvider = providersByType.get(type);
        if (importProvider == null) {
            log.error("Unsupported object type: " + StringUtilities.sanitizeUserInputForLog(type));
            return rm.format("importWizard.typeError.info", new Object[] { type });
        }

        return importProvider.getImportInfoString(locale);
    }

    /**
     * Gets a title for the import type.
     * 
     * @return The title.
     */
    public String getImportTitleString() {
        ImportProvider importProvider = providersByType.get(type);
        if (importProvider == null) {
            log.error("Unsupported object type: " + StringUtilities.sanitizeUserInputForLog(type));
            return rm.format("importWizard.typeError.title", new Object[] { type });
        }

        return importProvider.getImportTitleString(locale);
    }

    /**
     * Formats the given throwable into something readable about an exception occurred while generating imports.
     * 
     * @param rmLoc Resource manager to use for generating the string.
     * @param localeLoc Locale to use for generating the string.
     * @param th Exception to display.
     * @return The error to display in the wizard.
     */
    public static String formatImportExceptionMessage(ResourceManager rmLoc, Locale localeLoc, Throwable th) {
        // Builds a localised failure header and then one message line. ImportException subtypes
        // choose the message resource, and when the cause is an SQLException one more detail line
        // is added.
        String summary = ""; // NOSONAR
        if (th instanceof ImportException) {
            summary = rmLoc.getString("importWizard.summaryFailure") + "\n\n";
            Object[] args = ((ImportException) th).getMessageArgs();
            Resource formatString = new Resource(CoreNamespace.CNS, "error.import.generalImportException");
            // For format and version errors the exception's own message is used as the resource
            // key. The other subtypes map to fixed keys, and any other ImportException uses the
            // general key.
            if (th instanceof ImportFormatException)
                formatString = new Resource(CoreNamespace.CNS, th.getMessage());
            else if (th instanceof ImportVersionException)
                formatString = new Resource(CoreNamespace.CNS, th.getMessage());
            else if (th instanceof ImportSingleObjectException)
                formatString = new Resource(CoreNamespace.CNS, "error.import.objectFromXMLException");
            else if (th instanceof ImportInsertException)
                formatString = new Resource(CoreNamespace.CNS, "error.import.objectInsertException");
            else if (th instanceof ImportDocumentUpdateException)
                formatString = new Resource(CoreNamespace.CNS, "error.import.documentUpdateException");

            // Resources with arguments are formatted, and those without are looked up plainly.
            // Example: ImportInsertException with args {"Host"} produces the header, a blank line,
            // then the insert message filled with "Host".
            if (args == null)
                summary += formatString.getString(localeLoc);
            else
                summary += formatString.format(localeLoc, args);

            // The first classifier that matches picks the detail text. For example, an integrity
            // constraint violation cause appends a newline and the exception details line with the
            // integrity text; a cause that matches none gets the unknown text.
            Throwable cause = th.getCause();
            if (cause != null && cause instanceof SQLException) {
                SQLException sqlException = (SQLException) cause;
                if (ExceptionUtilities.isConnectionException(sqlException))
                    summary += "\n" + rmLoc.format("error.import.exceptionDetails", new Object[] { rmLoc.getString("importWizard.sqlExceptionConnection") });
                else if (ExceptionUtilities.isInsufficientResources(sqlException))
                    summary += "\n" + rmLoc.format("error.import.exceptionDetails", new Object[] { rmLoc.getString("importWizard.sqlExceptionResources") });
                else if (ExceptionUtilities.isIntegrityConstraintViolation(sqlException))
                    summary += "\n" + rmLoc.format("error.import.exceptionDetails", new Object[] { rmLoc.getString("importWizard.sqlExceptionIntegrity") });
                else if (ExceptionUtilities.isInvalidTransactionInitiation(sqlException))
                    summary += "\n" + rmLoc.format("error.import.exceptionDetails", new Object[] { rmLoc.getString("importWizard.sqlExceptionTransactionInit") });
                else if (ExceptionUtilities.isInvalidTransactionState(sqlException))
                    summary += "\n" + rmLoc.format("error.import.exceptionDetails", new Object[] { rmLoc.getString("importWizard.sqlExceptionTransactionState") });
                else if (ExceptionUtilities.isInvalidTransactionTermination(sqlException))
                    summary += "\n" + rmLoc.format("error.import.exceptionDetails", new Object[] { rmLoc.getString("importWizard.sqlExceptionTransactionTermination") });
                else if (ExceptionUtilities.isSyntaxError(sqlException))
                    summary += "\n" + rmLoc.format("error.import.exceptionDetails", new Object[] { rmLoc.getString("importWizard.sqlExceptionSyntax") });
                else
                    summary += "\n" + rmLoc.format("error.import.exceptionDetails", new Object[] { rmLoc.getString("importWizard.sqlExceptionUnknown") });
            }
        } else {
            // Any non-import throwable, such as a parser or IO error, gets the header plus the
            // generic unable-to-process-file message, whatever it contains.
            summary = rmLoc.getString("importWizard.summaryFailure") + "\n\n";
            summary += PlatformResources.ERROR_FALLBACK_UNABLE_TO_PROCESS_FILE.getString(localeLoc);
        }
        return summary;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public String getTitle() {
        // The security update type has its own wizard title; every other type uses the title
        // supplied by WizardModelBean.
        if (type.equals(VULNERABILITY_SHIELD))
            return rm.getString("importWizard.vsuTitle");
        else
            return super.getTitle();
    }

    public String getProgress1String() {
        if (type.equals(VULNERABILITY_SHIELD))
            return rm.getString("importWizard.parsingVSU");
        else
            return rm.getString("importWizard.parsingDoc");
    }

    public String getProgress3String() {
        if (type.equals(VULNERABILITY_SHIELD)) {
            // The progress text depends on the apply setting loaded from the system settings,
            // which also decides whether ApplyThread applies the update or only stores it.
            if (apply)
                return rm.getString("importWizard.importingAndApplyingVSU");
            else
                return rm.getString("importWizard.importingVSU");
        }

        return rm.getString("importWizard.importingIntoDSM");
    }

    public boolean isApply() {
        return apply;
    }

    public boolean isDetectOnly() {
        return detectOnly;
    }

    /**
     * Written with the literal first so that a null type gives false instead of an exception.
     */
    public boolean isForSecurityProfile() {
        return "SecurityProfile".equals(type);
    }

    public void setDetectOnly(boolean detectOnly) {
        this.detectOnly = detectOnly;
    }

    public boolean isOfferDetectOnly() {
        return offerDetectOnly;
    }

    public void setOfferDetectOnly(boolean offerDetectOnly) {
        this.offerDetectOnly = offerDetectOnly;
    }

    public String getDetectOnlyString() {
        return detectOnlyString;
    }

    public void setDetectOnlyString(String detectOnlyString) {
        this.detectOnlyString = detectOnlyString;
    }

    /**
     * Static so that callers can size the dialog from a ResourceManager alone, without a bean
     * instance.
     */
    public static int getWidth(ResourceManager rmLoc) {
        return new CommonBean.Width(rmLoc.getLocale()).wizardWidth(CoreNamespace.CNS, "importWizard");
    }

    public TreeviewItem getTreeRoot() {
        return policyTreeRoot;
    }

    public Integer getParentProfileID() {
        return parentProfileID;
    }

    /**
     * True only for CERTIFICATE, not for AZURE_SSO_CERTIFICATE, even though both upload PEM files.
     */
    public boolean isCertificateType() {
        return type.equals(CERTIFICATE);
    }

    public int getCertificatePurpose() {
        return certificatePurpose;
    }

    /**
     * The thread gets the bean, the current type and the shared provider map. It publishes its
     * results through the cache, where step 1 of processRequest reads them.
     */
    public void startPreviewThread() {
        PreviewThread thread = new PreviewThread(this, type, providersByType, getGuid(), rm, context);
        // Daemon threads do not keep the JVM from exiting.
        thread.setDaemon(true); // may remove monitor early if closed = true, so it will be deregistered once re-loaded
        thread.start();

        // Tells the page to start polling the preview's progress when it loads, so the user sees
        // the preview being built.
        onloadCustom("startPreviewProgressMonitor();");
    }

    /**
     * Thread for the Preview Wizard step
     */
    public static class PreviewThread extends WizardThread {
        /**
         * The bean is kept so the thread can read the certificate purpose, parent profile, apply
         * flag and detect-only string. The provider map is the bean's static map.
         */
        private ImportWizardBean bean = null;
        private String type = null;
        private Map<String, ImportProvider> providersByType = null;

        public PreviewThread(ImportWizardBean bean, String type, Map<String, ImportProvider> providersByType, String guid, ResourceManager rm, UserContext context) {
            super(guid, rm, context);

            this.bean = bean;
            this.type = type;
            this.providersByType = providersByType;
        }

        /**
         * Builds the preview for the bean's type without committing it. Whatever happens, finally
         * publishes noFinish, summary, offerDetectOnly and detectOnlyString and completes the
         * Progress, so step 1 has values to load.
         */
        public void run() {
            TNConnection connection = null;

            Progress progress = null;

            // Local results start from the success defaults. Each branch overwrites what applies
            // to it, and the catch blocks set noFinish.
            boolean _noFinish = false;
            String _summary = "";
            boolean _offerDetectOnly = false;
            String _detectOnlyString = "";
            try {
                progress = ProgressPool.getInstance(guid);
                // The same NAME checks are repeated in ApplyThread, so both must be changed
                // together for the two steps to accept the same names.
                if (type.equals(PERFORMANCE_PROFILE)) {
                    Properties importPropertiesFile = (Properties) load(IMPORTOBJECT);
                    String name = importPropertiesFile.getProperty("NAME");
                    if (name == null) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingPerformanceProfileName"));
                    }
                    // A name with "$" must be a resource reference. Example:
                    // "${all.performanceProfile.x}" starts with the needed prefix, and the text
                    // between "${" and the last character must be a key in the core bundle.
                    if (name.contains("$")) {
                        if (!name.startsWith("${all.performanceProfile.")) {
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidPerformanceProfileName"));
                        } else {
                            // substring(2, length - 1) drops the "${" and the final character. For
                            // "${all.performanceProfile.x}" this gives "all.performanceProfile.x".
                            String resourceSpec = name.substring(2, name.length() - 1);
                            ResourceManager resourceManager = ResourceManager.getInstance(CoreNamespace.CNS.getResourceBundleKey());
                            if (!resourceManager.getBundle().keySet().contains(resourceSpec)) {
                                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidPerformanceProfileName"));
                            }
                        }
                    }
                    // An existing profile with the same name is found first, so the import can act
                    // on it instead of creating a second one.
                    PerformanceProfile existingProfileOrNull = com.dranotix.manager.core.scheduler.PerformanceProfile.getPerformanceProfileByName(
                            name, context);
                    // The preview passes true here and ApplyThread passes false. Only ApplyThread
                    // keeps the returned ID.
                    com.dranotix.manager.core.scheduler.PerformanceProfile.importPerformanceProfile(existingProfileOrNull, importPropertiesFile, true, context);
                    _summary = rm.getString("importWizard.validPerformanceProfile");
                } else if (type.equals(LOGO)) {
                    // the logo has no preview
                } else if (type.equals(VULNERABILITY_SHIELD)) {
                    byte[] bytes = (byte[]) load(IMPORTOBJECT);

                    Document decrypted = null;
                    // All private keys the manager may use are collected before decrypting, for
                    // the fallback below.
                    PrivateKey[] privateKeys = ManagerGlobals.getAllPossiblePrivateKeys(context);

                    // Decryption without keys is tried first. Only if that throws are the
                    // collected keys tried, and a failure there goes to the Throwable catch as an
                    // import error.
                    try {
                        decrypted = SecurityUpdateUtilities.decryptVSU(bytes);
                    } catch (Exception e) {
                        decrypted = SecurityUpdateUtilities.decryptVSU(bytes, privateKeys);
                    }

                    // The update is run through SecurityUpdateApplier with its flags and progress,
                    // only to collect change descriptions phrased in the future tense for the
                    // summary.
                    Object[] objects = SecurityUpdateApplier.apply(decrypted, false, false, true, false, progress, rm, context).getDecriptionObjectsToFormat(ChangeInformationSet.Tense.FUTURE, locale);

                    connection = context.beginConnection();

                    // An update whose version is already stored gets the already-downloaded text.
                    // Both texts append the change descriptions, with resources replaced for the
                    // user's locale.
                    if (VulnerabilityShieldUpdatePeer.doCount(new Criteria().where("Version", SecurityUpdateUtilities.getVersionString(decrypted)),
                            connection) > 0) {
                        _summary = rm.getString("importWizard.typeVulnerabilityShield.preSummaryAlreadyDownloaded") + "\n\n"
                                + rm.format("all.applierInformation.future.42", ResourceUtilities.findResourcesAndReplace(locale, objects));
                    } else {
                        _summary = rm.getString("importWizard.typeVulnerabilityShield.preSummary") + "\n\n"
                                + rm.format("all.applierInformation.future.2", ResourceUtilities.findResourcesAndReplace(locale, objects));
                    }

                    Date available = SecurityUpdateUtilities.getAvailable(decrypted);

                    // Detect-only mode is offered only when ApplyUpdateWizardBean allows it for
                    // the update's available date and the bean will apply the update.
                    _offerDetectOnly = ApplyUpdateWizardBean.offerDetectOnlyOnImportWizard(available, bean, connection) && bean.isApply(); // can only offer detect mode if applying

                    // Read after offerDetectOnlyOnImportWizard has been called with the bean, and
                    // published so step 1 can show it.
                    _detectOnlyString = bean.getDetectOnlyString();
                } else if (type.equals(CERTIFICATE)) {
                    connection = context.beginConnection();
                    byte[] bytes = (byte[]) load(IMPORTOBJECT);
                    // The bytes are decoded with the platform's default charset before PEM
                    // parsing.
                    X509Certificate newCertificate = KeyUtilities.certFromPEM(new String(bytes));

                    // Duplicates are found by comparing SHA-256 thumbprints of the encoded
                    // certificates with every stored certificate. A match ends the preview with a
                    // validation message and noFinish set.
                    String newCertificateThumbprint = KeystoreUtilities.getThumbprintSHA256(newCertificate.getEncoded());
                    List<SSLCertificate> certificates = SSLCertificatePeer.doSelect(new Criteria(), connection);
                    for (SSLCertificate sslCertificate : certificates) {
                        X509Certificate certificate = sslCertificate.getCertificate();
                        String sslCertificateThumbprint = KeystoreUtilities.getThumbprintSHA256(certificate.getEncoded());
                        if (newCertificateThumbprint.equals(sslCertificateThumbprint)) {
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "importWizard.typeCertificate.error.certificateExists"));
                        }
                    }

                    // A transient SSLCertificate, used only to render the summary. ApplyThread
                    // adds the certificate through DSMTrustManager instead.
                    SSLCertificate sslCertificate = new SSLCertificate();
                    sslCertificate.setCertificate(newCertificate);
                    sslCertificate.setPurpose(bean.getCertificatePurpose());
                    sslCertificate.populateSummaryFields(rm, connection);

                    _summary = sslCertificate.getSummaryHTML();
                } else if (type.equals(AZURE_SSO_CERTIFICATE)) {
                    connection = context.beginConnection();
                    byte[] bytes = (byte[]) load(IMPORTOBJECT);
                    X509Certificate x509Certificate = KeyUtilities.certFromPEM(new String(bytes));

                    // No duplicate check and no purpose here. The summary uses getSummaryInfo
                    // instead of the HTML summary used for CERTIFICATE.
                    SSLCertificate sslCertificate = new SSLCertificate();
                    sslCertificate.setCertificate(x509Certificate);
                    // no purpose is set for this certificate
                    sslCertificate.populateSummaryFields(rm, connection);

                    _summary = sslCertificate.getSummaryInfo();
                } else { // Handling for all other object types

                    // load XML object(s) from the cache
                    Document importXmlDoc = (Document) load(IMPORTOBJECT);

                    // parse them up and check for consistency
                    ImportDocument importDocument = new ImportDocument(importXmlDoc);
                    // Compares the uploaded document with the stored objects through XMLImporter
                    // and returns the merge document as a string.
                    String importMerge = generateImportMergeDocument(importXmlDoc, importDocument, progress);
                    // Replaces the cached Document with the merge string. Step 3 and ApplyThread
                    // read IMPORTOBJECT as a String, so this must run before either of them.
                    cache(IMPORTOBJECT, importMerge);

                    _summary = generateImportMergeSummary(importMerge);
                    // generateImportMergeSummary caches NOFINISH before returning, so this reads
                    // back whether any changes were found.
                    _noFinish = (Boolean) load(NOFINISH);
                }
            } catch (ValidationException ex) {
                // Validation failures show their own localised message. Other throwables are
                // logged with their stack and formatted by formatImportExceptionMessage.
                _noFinish = true;
                _summary = ex.getMessage(locale);
            } catch (Throwable th) {
                _noFinish = true;
                CommonBean.log.error(th.getMessage(), th);
                _summary = formatImportExceptionMessage(rm, locale, th);
            } finally {
                // publish the results for the bean to load
                context.close(connection);
                // Published even after an error or an early branch, so step 1's load() calls find
                // values for all four keys.
                cache(NOFINISH, _noFinish);
                cache(SUMMARY, _summary);
                cache(OFFERDETECTONLY, _offerDetectOnly);
                cache(DETECTONLYSTRING, _detectOnlyString);

                // Progress may be null if the pool lookup failed. Marking it complete is what the
                // page's monitor waits for.
                if (progress != null)
                    progress.setComplete();
            }
        }

        /**
         * Generate a summary that states what will occur when the import is run
         */
        private String generateImportMergeSummary(String importMergeString) throws TransformerException, SAXException, IOException, ParserConfigurationException // NOSONAR Is too complex
        {
            // Set to true only when no changes are found, then cached as NOFINISH for run to read
            // back.
            boolean _noFinish = false;

            StringBuilder objectSummary = new StringBuilder();
            StringBuilder bridgeSummary = new StringBuilder();
            StringBuilder postobjectSummary = new StringBuilder();
            StringBuilder postbridgeSummary = new StringBuilder();

            // The merge string is parsed again, so the summary is built from exactly what was
            // cached for ApplyThread.
            Document importMergeDoc = StringUtilities.parseXmlFile(importMergeString, false);
            ImportDocument importDocument = new ImportDocument(importMergeDoc);

            // Types are visited in the order XMLImporter lists them, which sets the order of
            // sections in both summaries.
            List<PersistentObject> importObjects = XMLImporter.getAllImportableObjects();
            for (PersistentObject importObject : importObjects) {
                @SuppressWarnings("unchecked")
                Class<? extends PersistentObject> c = importObject.getClass();
                String className = c.getSimpleName();

                String friendlyName = "";
                String friendlyNamePlural = "";

                // With an empty resource key the friendly names stay empty, and the headers and
                // counts are rendered with empty names.
                if (importObject.getFriendlyNameResourceKey().length() > 0) {
                    friendlyName = AllPersistentObjects.getResource(c, importObject.getFriendlyNameResourceKey()).getString(locale);
                    friendlyNamePlural = AllPersistentObjects.getResource(c, importObject.getFriendlyNameResourceKey() + ".plural").getString(locale);
                }

                // ImportItem elements are matched by operation and by the type attribute equal to
                // the class's simple name, such as "IPList".
                NodeList addNodelist = importDocument.selectElementNodesWithAttributesAndValues("ImportItem", "operation", "add", "type", className);
                NodeList mergeNodelist = importDocument.selectElementNodesWithAttributesAndValues("ImportItem", "operation", "update", "type", className);
                NodeList deleteNodelist = importDocument.selectElementNodesWithAttributesAndValues("ImportItem", "operation", "delete", "type", className);

                // Consistency is checked separately for each operation, using the XPath that
                // matches the selection just made.
                importDocument.checkConsistency(addNodelist, "//ImportItem[@operation='add' and @type='" + className + "']");
                importDocument.checkConsistency(mergeNodelist, "//ImportItem[@operation='update' and @type='" + className + "']");
                importDocument.checkConsistency(deleteNodelist, "//ImportItem[@operation='delete' and @type='" + className + "']");

                // Types with no add, update or delete items get no section.
                if (addNodelist.getLength() + mergeNodelist.getLength() + deleteNodelist.getLength() > 0) {
                    // Only non-bridge types are written to the summaries.
                    if (!importObject.isBridge()) {
                        objectSummary.append("\n" + friendlyNamePlural + ":\n");
                        postobjectSummary.append("\n" + friendlyNamePlural + ":\n");

                        if (addNodelist.getLength() > 0) {
                            // Exactly one item uses the singular friendly name; any other count
                            // uses the plural. Example: 2 added and 1 updated IPList give "2" with
                            // the plural and "1" with the singular name.
                            if (addNodelist.getLength() == 1) {
                                objectSummary.append(rm.format("importWizard.preimportAddSummaryObjectsOfType", new Object[] { String.valueOf(addNodelist.getLength()), friendlyName }));
                                objectSummary.append("\n");
                                postobjectSummary.append(rm.format("importWizard.postimportAddSummaryObjectsOfType", new Object[] { String.valueOf(addNodelist.getLength()), friendlyName }));
                                postobjectSummary.append("\n");
                            } else {
                                objectSummary.append(rm.format("importWizard.preimportAddSummaryObjectsOfType",
                                        new Object[] { String.valueOf(addNodelist.getLength()), friendlyNamePlural }));
                                objectSummary.append("\n");
                                postobjectSummary.append(rm.format("importWizard.postimportAddSummaryObjectsOfType",
                                        new Object[] { String.valueOf(addNodelist.getLength()), friendlyNamePlural }));
                                postobjectSummary.append("\n");
                            }

                            // Each item's name attribute is listed on a tabbed line, with newlines
                            // dropped; items without a name add no line.
                            for (int i = 0; i < addNodelist.getLength(); i++) {
                                String name = ((Element) addNodelist.item(i)).getAttribute("name");
                                name = StringUtilities.dropNewLines(name);
                                if (name.length() > 0) {
                                    objectSummary.append("\t" + name + "\n");
                                    postobjectSummary.append("\t" + name + "\n");
                                }
                            }
                        }

                        if (mergeNodelist.getLength() > 0) {
                            if (mergeNodelist.getLength() == 1) {
                                objectSummary.append(rm.format("importWizard.preimportUpdateObjectsOfType", new Object[] { String.valueOf(mergeNodelist.getLength()), friendlyName }));
                                objectSummary.append("\n");
                                postobjectSummary.append(rm.format("importWizard.postimportUpdateObjectsOfType",
                                        new Object[] { String.valueOf(mergeNodelist.getLength()), friendlyName }));
                                postobjectSummary.append("\n");
                            } else {
                                objectSummary.append(rm.format("importWizard.preimportUpdateObjectsOfType",
                                        new Object[] { String.valueOf(mergeNodelist.getLength()), friendlyNamePlural }));
                                objectSummary.append("\n");
                                postobjectSummary.append(rm.format("importWizard.postimportUpdateObjectsOfType",
                                        new Object[] { String.valueOf(mergeNodelist.getLength()), friendlyNamePlural }));
                                postobjectSummary.append("\n");
                            }

                            for (int i = 0; i < mergeNodelist.getLength(); i++) {
                                String name = ((Element) mergeNodelist.item(i)).getAttribute("name");
                                name = StringUtilities.dropNewLines(name);
                                if (name.length() > 0) {
                                    objectSummary.append("\t" + name + "\n");
                                    postobjectSummary.append("\t" + name + "\n");
                                }
                            }
                        }

                        if (deleteNodelist.getLength() > 0) {
                            if (deleteNodelist.getLength() == 1) {
                                objectSummary.append(rm.format("importWizard.preimportDeleteObjectsOfType", new Object[] { String.valueOf(deleteNodelist.getLength()), friendlyName }));
                                objectSummary.append("\n");
                                postobjectSummary.append(rm.format("importWizard.postimportDeleteObjectsOfType",
                                        new Object[] { String.valueOf(deleteNodelist.getLength()), friendlyName }));
                                postobjectSummary.append("\n");
                            } else {
                                objectSummary.append(rm.format("importWizard.preimportDeleteObjectsOfType",
                                        new Object[] { String.valueOf(deleteNodelist.getLength()), friendlyNamePlural }));
                                objectSummary.append("\n");
                                postobjectSummary.append(rm.format("importWizard.postimportDeleteObjectsOfType",
                                        new Object[] { String.valueOf(deleteNodelist.getLength()), friendlyNamePlural }));
                                postobjectSummary.append("\n");
                            }

                            for (int i = 0; i < deleteNodelist.getLength(); i++) {
                                String name = ((Element) deleteNodelist.item(i)).getAttribute("name");
                                name = StringUtilities.dropNewLines(name);
                                if (name.length() > 0) {
                                    objectSummary.append("\t" + name + "\n");
                                    postobjectSummary.append("\t" + name + "\n");
                                }
                            }
                        }
                    }
                }
            }

            // The pre-import text is returned for the preview screen. The post-import text is
            // cached for step 3 and for the system event written by importDocument.
            String importSummary = rm.getString("importWizard.preImportSummary") + "\n\n";
            String postImportSummary = "";

            // With no changes found, the text says so and noFinish becomes true, so the wizard
            // does not offer to finish an empty import.
            if (objectSummary.length() + bridgeSummary.length() == 0) {
                importSummary += rm.getString("importWizard.noChangesDetected");
                _noFinish = true;
            } else {
                importSummary += rm.getString("importWizard.preImportSummaryChanges") + "\n";

                if (objectSummary.length() > 0) {
                    importSummary += "\n" + rm.getString("importWizard.objectImportHeader") + "\n";
                    importSummary += objectSummary.toString();
                    postImportSummary += "\n" + rm.getString("importWizard.objectImportHeader") + "\n";
                    postImportSummary += postobjectSummary.toString();
                }

                if (bridgeSummary.length() > 0) {
                    importSummary += "\n" + rm.getString("importWizard.bridgeImportHeader") + "\n";
                    importSummary += bridgeSummary.toString();
                    postImportSummary += "\n" + rm.getString("importWizard.bridgeImportHeader") + "\n";
                    postImportSummary += postbridgeSummary.toString();
                }
            }

            // Cached before returning so run can read NOFINISH right after this call.
            cache(POSTIMPORTSUMMARY, postImportSummary);
            cache(NOFINISH, _noFinish);
            return importSummary;
        }

        /**
         * Delegates to XMLImporter for the provider's class. Types without a provider or class get
         * an empty string and a warning, and that empty string is what gets cached.
         */
        private String generateImportMergeDocument(Document document, ImportDocument importDocument, Progress progress) throws ValidationException, Exception {
            String resultString = "";
            XMLImporter importer = new XMLImporter();

            ImportProvider importProvider = providersByType.get(type);

            if (importProvider != null && importProvider.getForClass() != null) {
                Properties overrides = null;
                // security profiles are imported under the chosen parent profile, if any
                if (bean.isForSecurityProfile() && bean.getParentProfileID() != null) {
                    // Applies only to security profiles when a parent was chosen; the override
                    // gives every imported profile that parent ID.
                    overrides = new Properties();
                    overrides.put("ParentSecurityProfileID", bean.getParentProfileID().toString());
                }

                resultString = importer.generateImportMergeDoc(importProvider.getForClass(), document, importDocument, overrides, progress, context);
            } else {
                // The type is sanitised before logging because it comes from the request.
                CommonBean.log.warn("Cannot generate import document for type " + StringUtilities.sanitizeUserInputForLog(type)
                        + " because no valid import provider for this type has been registered.");
            }

            return resultString;
        }
    }

    /**
     * Used at step 2, and at step 0 for a logo. The thread gets the current values of filePath,
     * apply and detectOnly, so later changes to the bean do not reach it.
     */
    public void startApplyThread() {
        ApplyThread thread = new ApplyThread(this, type, filePath, apply, detectOnly, providersByType, getGuid(), rm, context);
        thread.setDaemon(true); // may remove monitors early, so it will be deregistered once re-loaded
        thread.start();

        onloadCustom("startApplyProgressMonitor();");
    }

    /**
     * Performs the import for the bean's type and publishes noFinish and summary for step 3. XML
     * types depend on the merge document and the post-import summary that PreviewThread cached.
     */
    public static class ApplyThread extends WizardThread {
        private ImportWizardBean bean = null;
        private String type = null;
        private String filePath = null;
        private boolean apply = false;
        private boolean detectOnly = false;
        private Map<String, ImportProvider> providersByType = null;

        public ApplyThread(ImportWizardBean bean, String type, String filePath, boolean apply, boolean detectOnly, Map<String, ImportProvider> providersByType, String guid, ResourceManager rm,
                UserContext context) {
            super(guid, rm, context);

            this.bean = bean;
            this.type = type;
            this.filePath = filePath;
            this.apply = apply;
            this.detectOnly = detectOnly;
            this.providersByType = providersByType;
        }

        /**
         * The branches mirror PreviewThread's, but they commit the change. A branch returning
         * early for missing data still goes through finally, which publishes noFinish false and an
         * empty summary.
         */
        public void run() {
            TNConnection connection = null;
            Progress progress = null;

            boolean _noFinish = false;
            String _summary = "";

            try {
                progress = ProgressPool.getInstance(guid);
                if (type.equals(PERFORMANCE_PROFILE)) {
                    Properties importPropertiesFile = (Properties) load(IMPORTOBJECT);
                    String name = importPropertiesFile.getProperty("NAME");
                    if (name == null) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.missingPerformanceProfileName"));
                    }
                    if (name.contains("$")) {
                        if (!name.startsWith("${all.performanceProfile.")) {
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidPerformanceProfileName"));
                        } else {
                            String resourceSpec = name.substring(2, name.length() - 1);
                            ResourceManager resourceManager = ResourceManager.getInstance(CoreNamespace.CNS.getResourceBundleKey());
                            if (!resourceManager.getBundle().keySet().contains(resourceSpec)) {
                                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidPerformanceProfileName"));
                            }
                        }
                    }
                    PerformanceProfile existingProfileOrNull = com.dranotix.manager.core.scheduler.PerformanceProfile.getPerformanceProfileByName(
                            name, context);
                    // The returned ID is cached under PERFORMANCEPROFILEID for step 3 to post to
                    // the opener page.
                    Integer id = com.dranotix.manager.core.scheduler.PerformanceProfile.importPerformanceProfile(existingProfileOrNull, importPropertiesFile, false, context);
                    cache(PERFORMANCEPROFILEID, id);
                    _summary = rm.getString("importWizard.profileImported");
                } else if (type.equals(LOGO)) {
                    byte[] bytes = (byte[]) load(IMPORTOBJECT);
                    // The logo bytes were already checked for size and image type on step 0.
                    LogoUtilities.set(bytes, context);
                    _summary = rm.getString("importWizard.summarySuccess");
                } else if (type.equals(VULNERABILITY_SHIELD)) {
                    byte[] bytes = (byte[]) load(IMPORTOBJECT);

                    // Missing bytes end the thread early. The empty summary is published and step
                    // 3's own null check then reports the error.
                    if (bytes == null)
                        return;

                    // Only the last path element of filePath is passed on, so a full client path
                    // such as a Windows path from the upload is reduced to its file name.
                    File tempFile = new File(filePath);
                    String fileName = tempFile.getName();

                    SecurityUpdateStoreCommand storeCommand = null;

                    // Applying passes the detect-only flag and the progress, so the apply can
                    // report progress. Import-only stores the update with both flags false.
                    if (apply) // download and apply
                    {
                        storeCommand = new SecurityUpdateStoreCommand(bytes, fileName, true, detectOnly, progress, rm, context);
                    } else // import only
                    {
                        storeCommand = new SecurityUpdateStoreCommand(bytes, fileName, false, false, context);
                    }

                    // Failures thrown from execute reach the Throwable catch and are formatted as
                    // an import error.
                    storeCommand.execute();

                    if (apply) {
                        if (detectOnly) {
                            _summary = rm.getString("importWizard.summarySuccessVSUImportAndApplyDetectOnly");
                        } else {
                            _summary = rm.getString("importWizard.summarySuccessVSUImportAndApply");
                        }
                    } else {
                        _summary = rm.getString("importWizard.summarySuccessVSUImport");
                    }
                } else if (type.equals(CERTIFICATE)) {
                    byte[] bytes = (byte[]) load(IMPORTOBJECT);

                    if (bytes == null)
                        return;

                    // The stored purpose is the bean's current certificate purpose, read when this
                    // line runs.
                    X509Certificate x509Certificate = KeyUtilities.certFromPEM(new String(bytes));
                    // Unlike the preview, nothing here rejects a certificate whose thumbprint
                    // already exists.
                    DSMTrustManager.addCertificate(x509Certificate, true, bean.getCertificatePurpose(), context);

                    _summary = rm.getString("importWizard.summarySuccess");
                } else if (type.equals(AZURE_SSO_CERTIFICATE)) {
                    byte[] bytes = (byte[]) load(IMPORTOBJECT);

                    if (bytes == null)
                        return;

                    String stringCert = new String(bytes);

                    T0Connection t0Connection = null;
                    try {
                        // The setting is written on a T0 connection, which is closed in finally
                        // even if saving fails.
                        t0Connection = context.beginT0Connection();
                        Settings.saveSystemSetting(SystemSettingEditable.azureSSOCertificate, stringCert, null, t0Connection);
                    } finally {
                        context.close(t0Connection);
                        t0Connection = null;
                    }

                    _summary = rm.getString("importWizard.summarySuccess");
                } else {
                    // The merge document's string form cached by PreviewThread, not the uploaded
                    // Document.
                    String importDocString = (String) load(IMPORTOBJECT);

                    if (importDocString == null)
                        return;

                    String postImportSummary = (String) load(POSTIMPORTSUMMARY);
                    // Without a post-import summary nothing is imported, and the default empty
                    // summary is published.
                    if (postImportSummary != null) {
                        Document mergeXmlDoc = StringUtilities.parseXmlFile(importDocString, false);
                        Document importXmlDoc = convertMergeDocument(mergeXmlDoc);
                        ImportDocument importDocument = new ImportDocument(importXmlDoc);
                        String importResult = importDocument(importXmlDoc, importDocument, postImportSummary);

                        // A non-blank importer result is shown under the deletion-errors header; a
                        // blank result means success.
                        if (importResult.trim().length() > 0) {
                            _summary = rm.getString("importWizard.summaryDeletionErrors") + "\n\n" + importResult;
                        } else {
                            _summary = rm.getString("importWizard.summarySuccess");
                        }
                    }
                }
            } catch (ValidationException ex) {
                _noFinish = true;
                _summary = ex.getMessage(locale);
            } catch (Throwable th) {
                _noFinish = true;
                CommonBean.log.error(th.getMessage());
                _summary = formatImportExceptionMessage(rm, locale, th);
            } finally {
                // publish the results for the bean to load
                context.close(connection);
                // Published whatever happened, including errors and early returns, so step 3 finds
                // values under both keys.
                cache(NOFINISH, _noFinish);
                cache(SUMMARY, _summary);

                if (progress != null)
                    progress.setComplete();
            }
        }

        /**
         * Convert the merge import file to the format consumed by the DSM: each imported object gets the operation of its
         * ImportItem, and ignorable duplicates are dropped.
         * 
         * @param mergeXmlDoc The merge document.
         * @return The import document.
         * @throws XPathExpressionException
         */
        private Document convertMergeDocument(Document mergeXmlDoc) throws XPathExpressionException {
            // Builds a new document with an "Import" root that keeps every attribute of the merge
            // document's root element.
            Document importXmlDoc = createDomDocument();

            Element root = importXmlDoc.createElement("Import");
            importXmlDoc.appendChild(root);

            NamedNodeMap attrs = mergeXmlDoc.getDocumentElement().getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr attr = (Attr) attrs.item(i);
                root.setAttribute(attr.getName(), attr.getValue());
            }

            // Items marked ignoreDuplicate are removed from the merge document first, so they are
            // not among the objects copied below.
            NodeList nodelist = XPathHelper.selectNodeList(mergeXmlDoc, "//ImportItem[@operation='ignoreDuplicate']");

            // delete ignorable duplicates from the document
            int nodelistLength = nodelist.getLength();
            for (int nodeIndex = 0; nodeIndex < nodelistLength; nodeIndex++) {
                Node node = nodelist.item(nodeIndex);
                node.getParentNode().removeChild(node);
            }

            // new ImportDocument encompassing the merge doc, to be able to check its consistency
            ImportDocument mergeImport = new ImportDocument(mergeXmlDoc);

            // The merge document is visited once for each importable class, using its simple class
            // name as the tag to look for.
            List<PersistentObject> importObjects = XMLImporter.getAllImportableObjects();
            for (PersistentObject importObject : importObjects) {
                String className = importObject.getClass().getSimpleName();

                // Selects elements named after the class whose parent is an ImportObject, and
                // checks their consistency with the matching XPath.
                nodelist = mergeImport.selectElementsWithParentAndTagName("ImportObject", className);
                mergeImport.checkConsistency(nodelist, "//ImportObject/" + className);
                nodelistLength = nodelist.getLength();

                if (nodelistLength > 0) {
                    // Create import root node for this object type
                    Element element = importXmlDoc.createElement(className + "s");
                    // A container element named after the class plus "s" is added for each type
                    // that has objects, for example "IPLists".
                    root.appendChild(element);
                    for (int nodeIndex = 0; nodeIndex < nodelistLength; nodeIndex++) {
                        Element elementToImport = (Element) nodelist.item(nodeIndex);

                        // Fetch the parent ImportItem element operation
                        Node importItem = elementToImport.getParentNode().getParentNode();
                        // The ImportItem is the grandparent of each object, through its
                        // ImportObject parent. Example: an ImportItem with operation "update"
                        // gives the copied IPList element operation="update".
                        String operation = ((Element) importItem).getAttribute("operation");
                        // Set it the operation on the object for the import to process
                        elementToImport.setAttribute("operation", operation);

                        // We need to import the node into the new document
                        Node dup = importXmlDoc.importNode(elementToImport, true);
                        // The attribute is set before the deep importNode copy, so the copy
                        // carries it; the copy is appended to the new document's root element.
                        importXmlDoc.getDocumentElement().appendChild(dup);
                    }
                }
            }

            // Only the first AdvancedSettings element is copied; any further ones are left out.
            nodelist = mergeXmlDoc.getElementsByTagName("AdvancedSettings");
            nodelistLength = nodelist.getLength();
            if (nodelistLength > 0) {
                // We need to import the node into the new document
                Node dup = importXmlDoc.importNode(nodelist.item(0), true);
                importXmlDoc.getDocumentElement().appendChild(dup);
            }

            return importXmlDoc;
        }

        /**
         * Uses the builder from StringUtilities.getSecureDocumentBuilder. A failure is logged and
         * null is returned.
         */
        private Document createDomDocument() {
            try {
                DocumentBuilder db = StringUtilities.getSecureDocumentBuilder().getDocumentBuilder();
                Document doc = db.newDocument();
                return doc;
            } catch (Exception e) {
                CommonBean.log.error("Could not create a new DOM Document", e);
            }
            return null;
        }

        /**
         * Imports the document and records a system event for the import.
         * 
         * @param importXmlDoc The document to import.
         * @param importDocument The import document wrapping {@code importXmlDoc}.
         * @param postImportSummary Summary of the changes, used in the system event.
         * @return error report
         * @throws Exception
         */
        private String importDocument(Document importXmlDoc, ImportDocument importDocument, String postImportSummary) throws Exception {
            // Runs XMLImporter for the provider's class, records a system event when the provider
            // names one, and pokes the scheduler when it names one. The importer's result is
            // returned as the error report.
            String resultString = "";

            ImportProvider importProvider = providersByType.get(type);

            if (importProvider != null && importProvider.getForClass() != null) {
                XMLImporter importer = new XMLImporter();
                // No resource bundle overrides are passed; the true argument is passed as given.
                resultString = importer.importFromXML(importProvider.getForClass(), importXmlDoc, importDocument, (ResourceBundle) null, // no overrides needed
                        true, context);

                // The event description combines the post-import summary and the importer's
                // result, so the audit log shows both the intended changes and any errors.
                if (importProvider.getSystemEventType() != null) {
                    TNConnection connection = null;
                    try {
                        connection = context.beginConnection();
                        SystemEventPeer.saveEvent(importProvider.getSystemEventType(), new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.importSummary", new Object[] {
                                postImportSummary, resultString }), connection);
                    } finally {
                        context.close(connection);
                    }
                }

                // Only Host returns a scheduler type among the built-in providers, so this poke
                // happens for host imports alone.
                if (importProvider.getJobSchedulerType() != null) {
                    bean.pokeScheduler(importProvider.getJobSchedulerType());
                }
            } else {
                CommonBean.log.warn("Cannot generate import document for type " + StringUtilities.sanitizeUserInputForLog(type)
                        + " because no valid import provider for this type has been registered.");
            }

            return resultString;
        }
    }

}
