/*
 * Runs a ten-step dialog, numbered 0 to 9, that adds a vCenter or ESX server and can link it to an
 * NSX manager. processRequest handles each postback and hands slow network work to daemon worker
 * threads. Each worker gets the wizard's GUID, reports through the ProgressPool entry for that
 * GUID, and leaves its results in cache entries named by the string constants. The next step
 * deregisters the progress and reads those entries with load. In order, the threads check vCenter,
 * check NSX, count the server's objects, register with NSX and import. When no NSX is used, or NSX
 * settings already exist or belong to this manager's cluster, steps are skipped or the
 * registration is left out. A failed certificate check shows the server's certificate for
 * acceptance instead of an error, and accepting it adds the certificate to the trust manager and
 * reruns the same check.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.GenericVersion;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.NSXConfigureCommand;
import com.dranotix.manager.core.command.NSXDeconfigureCommand;
import com.dranotix.manager.core.command.NSXUpdateServiceManagerCommand;
import com.dranotix.manager.core.command.VCenterConfigureAndImportCommand;
import com.dranotix.manager.core.db.EventBasedTaskAction;
import com.dranotix.manager.core.db.EventBasedTaskCondition;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.db.ScheduledTaskPeer;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.triggers.Triggers;
import com.dranotix.manager.core.triggers.eventbasedtasks.ComputerEventBasedTask;
import com.dranotix.manager.core.triggers.eventbasedtasks.CoreEventBasedTaskType;
import com.dranotix.manager.core.util.CertificateDecoder;
import com.dranotix.manager.core.util.OpenSSLUtilities;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.core.virtual.InvalidVirtualTypeException;
import com.dranotix.manager.core.virtual.VirtualConnection;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.core.virtualization.vmware.INSXRequest;
import com.dranotix.manager.core.virtualization.vmware.NSXTRequest;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXErrorResponseException;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXException;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXObjectNotFoundException;
import com.dranotix.manager.core.virtualization.vmware.nsx.NSXUtilities;
import com.dranotix.manager.core.virtualization.vmware.nsx.data.NSXTServiceManager;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.manager.webclient.WizardModelBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.net.InetAddress;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.login.FailedLoginException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds the form values between postbacks and moves the wizard through its steps. Fields are what
 * the page renders through the getters. Results from the worker threads stay in the cache until a
 * step copies them into fields.
 */
public class VirtualWizardBean extends WizardModelBean
{

    /**
     * Cache keys shared by this bean and its worker threads. A thread writes under a key, mostly
     * in its finally block, and a later step reads it with load, so both sides must use the same
     * constant.
     */
    private static final String ERRORMESSAGE = "ErrorMessage";
    private static final String NSXCERTIFICATE = "NSXCertificate";
    private static final String SERVERCERTIFICATE = "ServerCertificate";
    private static final String DATACENTERCOUNT = "DataCenterCount";
    private static final String PHYSICALHOSTCOUNT = "PhysicalHostCount";
    private static final String VIRTUALMACHINECOUNT = "VirtualMachineCount";
    
    private static final String NSXVERSION = "NSXVersion";
    private static final String NSXTOKEN = "NSXToken";
    private static final String NSXSERVICEPROFILEID = "NSXServiceProfileID";
    private static final String NSXNETWORKFEATUREAVAILABLE = "NSXNetworkFeatureAvailable";
    private static final String DSMINNSXEXISTS = "DSMInNSXExists";
    private static final String DSMMULTIPLEVCENTER = "DSMMultipleVCenter";    
    private static final String NSXTYPE = "NSXType";
    private static final String VIRTUALID = "VirtualID";

    private String name = "";
    private boolean nameEdited = false;
    private String description = "";
    private String serverAddress = "";
    private String serverPortString = "";
    /**
     * Replaced on each postback by the parsed serverPort text, or by -1 when that text does not
     * parse, so validation rather than parsing reports a bad port.
     */
    private int serverPort = 443;
    /**
     * 1 selects vCenter and 2 selects ESX, matching getServerTypeSelectOptions and the
     * type-specific errors in ServerThread and ImportThread. validateVCenterSetting accepts only
     * these two values.
     */
    private int serverType = 1;
    private String serverAcct = "";
    private String serverPass = "";
    private String nsxAddress = "";
    private String nsxPortString = "";
    /**
     * Stays -1 until a postback parses the nsxPort text, and a parse failure also gives -1, which
     * is the value validateNSXSetting then sees.
     */
    private int nsxPort = -1;
    private String nsxAccount = "";
    private String nsxPassword = "";
    
    private String nsxVersion = ""; 
    /**
     * Detected NSX flavour: 0 before or without a check, 1 when the type 1 version query answered,
     * 2 when the type 2 query was used. It is copied from the NSXTYPE entry at steps 3, 4, 5, 8
     * and 9 and used with nsxVersion by the isNSX helpers.
     */
    private int nsxType = 0;
    
    /**
     * When set, NSXRegisterThread updates and then deconfigures the existing service manager
     * before configuring again. The flag is also passed to the import command.
     */
    private boolean overwriteDSMSettingsOnNSX = false;
    
    private int dataCenterCount = 0;
    private int physicalHostCount = 0;
    private int virtualMachineCount = 0;
    /**
     * Read from a hidden system setting on the first request. While true, the posted serverType is
     * ignored and the title and step 0 heading use their vCenter-only texts.
     */
    private boolean allowOnlyVCenter = false;
    /**
     * Certificates presented during a failed check. A non-null value keeps step 1 or step 3 open
     * so the user can accept it, and tidy uses it to choose that step's button state.
     */
    private X509Certificate serverCertificate = null;
    private X509Certificate nsxCertificate = null;
    
    /**
     * Copied from DSMINNSXEXISTS at step 3. It is TRUE when the NSX manager already has service
     * manager settings, and null when the check raised NSXObjectNotFoundException or no NSX was
     * used.
     */
    private Boolean dsmSettingsOnNSXExist = Boolean.FALSE;
    private String customNextOnclick = "";
    private boolean isDefaultNetworkConfig = true;
    /**
     * Posted back. When true, step 2 skips the NSX check and fills the cache as an empty NSX check
     * would.
     */
    private boolean vCenterOnly = true;

    public static final int DIALOG_DEFAULT_HEIGHT = 485;

    /**
     * Dialog width looked up per locale, with 750 as the default, and read through getWidth.
     */
    private static final WidthKey WIZARD_WIDTH_ADD_VCENTER = new WidthKey(CoreNamespace.CNS, "dimensions.wizard.addVcenter.width", 750);

    /**
     * Handles one request. Without MANAGE_VIRTUAL it only shows an error. A first load resets the
     * wizard to step 0 with a new GUID. A postback copies the posted form into fields, then acts
     * on BACK or NEXTORFINISH for the current step. Every path ends in tidy, so the buttons match
     * the step in force when it returns, including the step set just before an error return.
     */
    @Override
    public boolean processRequest() throws ModelException
    {
        Boolean isMultiplevCenter = Boolean.FALSE;
        if (!can(Rights.Right.MANAGE_VIRTUAL))
        {
            setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }
        if (isPostback())
        {
            // Every field is overwritten on each postback, so values from earlier steps persist
            // only because the page posts them again.
            parseParameters();
            name = getParameterAsString("name");
            vCenterOnly = getParameterAsBoolean("vCenterOnly");
            nameEdited = getParameterAsBoolean("nameEdited");
            description = getParameterAsString("description");
            serverAddress = getParameterAsString("serverAddrexx");
            serverPortString = getParameterAsString("serverPort");
            allowOnlyVCenter = getParameterAsBoolean("allowOnlyVCenter");
            // When only vCenter is allowed, serverType is never taken from the form and keeps its
            // current value, which starts at 1.
            if (!allowOnlyVCenter)
            {
                serverType = getParameterAsInt("serverType");
            }
            serverAcct = getParameterAsString("serverAcct");
            serverPass = getParameterAsString("serverPass");
            dataCenterCount = getParameterAsInt("dataCenterCount");
            physicalHostCount = getParameterAsInt("physicalHostCount");
            virtualMachineCount = getParameterAsInt("virtualMachineCount");
            nsxAddress = getParameterAsString("nsxAddress");
            nsxPortString = getParameterAsString("nsxPort");
            nsxAccount = getParameterAsString("nsxAccount");
            nsxPassword = getParameterAsString("nsxPassword");
            nsxVersion = getParameterAsString("nsxVersion");
            overwriteDSMSettingsOnNSX = getParameterAsBoolean("overwriteDSMSettingsOnNSX");
            // A non-numeric port becomes -1 here so that validateVCenterSetting reports it with
            // its own message.
            try
            {
                serverPort = Integer.parseInt(serverPortString);
            }
            catch (NumberFormatException ex)
            {
                serverPort = -1;
            }
            try
            {
                nsxPort = Integer.parseInt(nsxPortString);
            }
            catch (Exception ex)
            {
                nsxPort = -1;
            }
            
            // Going back passes over the progress-only steps 1, 3 and 5: from step 2 to step 0,
            // from step 4 to step 2, and from step 6 to step 4, or to step 2 when DSMINNSXEXISTS
            // is null.
            if (isCommand("BACK"))
            {
                if (getStep() == 2)
                {
                    back(2);
                }
                else if (getStep() == 4)
                {
                    back(2);
                }
                else if (getStep() == 6)
                {
                    // A null DSMINNSXEXISTS means step 3 jumped straight to step 5 without showing
                    // step 4. For example, back(4) from step 6 then lands on the NSX form at step
                    // 2.
                    if (((Boolean)load(DSMINNSXEXISTS))==null)
                    {
                        back(4);
                    }
                    else
                    {
                        back(2);
                    }
                }
                else
                {
                    back();
                }
            }
            if (isCommand("NEXTORFINISH"))
            {
                // Step 0 validates the vCenter form before any network call. A validation error
                // keeps the wizard on step 0 with the message.
                if (getStep() == 0)
                {
                    try
                    {
                        validateVCenterSetting();
                    }
                    catch (ValidationException e)
                    {
                        return tidy(e.getMessage(locale));
                    }
                    // The check thread runs while step 1 shows its monitor, and its results are
                    // read only when step 1 is submitted.
                    startVCenterCheckThread();
                    next();
                }
                else if (getStep() == 1)
                {
                    // check for validation/errors
                    ProgressPool.deregister(getGuid());
                    // An error from the vCenter check sends the user back to the form on step 0.
                    String errorMessage = (String) load(ERRORMESSAGE);
                    if (errorMessage != null)
                    {
                        setStep(0);
                        return tidy(errorMessage);
                    }
                    // A non-empty serverCertificate parameter means the user accepted the
                    // certificate that was shown. It is trusted and the check reruns, and the
                    // wizard stays on step 1 until a run passes with no certificate.
                    if (getParameterAsString("serverCertificate").length() > 0)
                    {
                        serverCertificate = (X509Certificate) load(SERVERCERTIFICATE);
                        if (serverCertificate != null)
                        {
                            DSMTrustManager.addCertificate(serverCertificate, true, context);
                            serverCertificate = null;
                            startVCenterCheckThread();
                            return tidy(null);
                        }
                    }
                    // A certificate that is cached but not accepted keeps step 1 open to display
                    // it. Only a clean check moves on to the NSX form.
                    serverCertificate = (X509Certificate) load(SERVERCERTIFICATE);
                    if (serverCertificate != null)
                    {
                        return tidy(null);
                    }
                    // check for NSX
                    next();
                }
                else if (getStep() == 2)
                {
                    // Step 2 either validates and checks the NSX manager or, in vCenter-only mode,
                    // writes the values an empty NSX check would leave, so step 3 handles both
                    // cases the same way.
                    if (!isvCenterOnly())
                    {
                        try
                        {
                            validateNSXSetting(); 
                        }
                        catch (ValidationException e)
                        {
                            return tidy(e.getMessage(locale));
                        }
                        startNSXCheckThread();
                    }
                    else
                    {
                        // NSX check thread populate the following stuff.
                        cache(NSXVERSION, "");
                        // With NSXVERSION empty, step 3 skips the version test. With
                        // DSMINNSXEXISTS null, step 3 starts the counting thread and jumps to step
                        // 5. The empty version also makes step 6 import without registering NSX.
                        cache(DSMINNSXEXISTS, null);
                        cache(DSMMULTIPLEVCENTER, null);
                        cache(NSXNETWORKFEATUREAVAILABLE, null);
                        cache(ERRORMESSAGE, null);
                        cache(NSXTYPE, 0);
                        cache(VIRTUALID, "");
                        // No check thread is started in this branch, so the page's
                        // progress-complete callback is queued directly.
                        onloadCustom("myProgressCompleteCallback();");
                    }
                    next();
                }
                else if (getStep() == 3)
                {
                    // check for validation/errors
                    ProgressPool.deregister(getGuid());
                    // An error from the NSX check returns the user to the NSX form on step 2. The
                    // vCenter settings are kept.
                    String errorMessage = (String) load(ERRORMESSAGE);
                    if (errorMessage != null)
                    {
                        setStep(2);
                        return tidy(errorMessage);
                    }
                    // Uses the same acceptance flow as step 1: an accepted NSX certificate is
                    // trusted and the NSX check reruns while this step stays open.
                    if (getParameterAsString("nsxCertificate").length() > 0)
                    {
                        nsxCertificate = (X509Certificate) load(NSXCERTIFICATE);
                        if (nsxCertificate != null)
                        {
                            DSMTrustManager.addCertificate(nsxCertificate, true, context);
                            nsxCertificate = null;
                            startNSXCheckThread();
                            return tidy(null);
                        }
                    }
                    nsxCertificate = (X509Certificate) load(NSXCERTIFICATE);
                    if (nsxCertificate != null)
                    {
                        return tidy(null);
                    }
                    // A version is cached only when one of the two queries answered. It must then
                    // pass NSXUtilities.isNSX for the detected type, or the wizard steps back to
                    // the NSX form with an error. An empty or null version skips this test.
                    nsxVersion = (String) load(NSXVERSION);
                    if(nsxVersion!=null && ! nsxVersion.isEmpty())
                    {
                        nsxType = (Integer) load(NSXTYPE);
                        if(!NSXUtilities.isNSX(nsxType,nsxVersion))
                        {
                            back();
                            return tidy(rm.getString("error.invalidNSXVersion"));
                        }
                    }
                    

                    // DSMMULTIPLEVCENTER is written only for type 2 managers whose settings exist,
                    // so it may be null here. Boolean.TRUE.equals treats null as false.
                    dsmSettingsOnNSXExist =  (Boolean) load(DSMINNSXEXISTS);
                    isMultiplevCenter = (Boolean) load(DSMMULTIPLEVCENTER);
                    
                    // skip the NSX settings step when there is nothing to overwrite
                    if(dsmSettingsOnNSXExist==null || dsmSettingsOnNSXExist.equals( Boolean.FALSE) || Boolean.TRUE.equals(isMultiplevCenter) )
                    {
                        // When step 4 is skipped, its work is done here: the counting thread
                        // starts, and this next() plus the one below land on step 5.
                        startServerThread();
                        next();
                    }
                    // Without the skip, this lands on step 4, where the user decides whether to
                    // overwrite the existing NSX settings.
                    next();
                }
                else if (getStep() == 4)
                {
                    // check for server connection
                    nsxType = (Integer)load(NSXTYPE);
                    // The NSX type and version are taken again from the check results, since only
                    // those cache entries hold them.
                    nsxVersion = (String) load(NSXVERSION);
                    startServerThread();
                    next();
                }
                else if (getStep() == 5)
                {
                    // Counting errors go back to step 0 because they concern the vCenter
                    // connection.
                    ProgressPool.deregister(getGuid());
                    String errorMessage = (String) load(ERRORMESSAGE);
                    if (errorMessage != null)
                    {
                        setStep(0);
                        return tidy(errorMessage);
                    }
                    // The counts are unboxed from the cache. ServerThread writes all three in its
                    // finally block, next to the error checked just above.
                    dataCenterCount = (Integer)load(DATACENTERCOUNT);
                    physicalHostCount = (Integer) load(PHYSICALHOSTCOUNT);
                    virtualMachineCount = (Integer) load(VIRTUALMACHINECOUNT);
                    nsxType = (Integer) load(NSXTYPE);

                    next();
                }
                else if (getStep() == 6)
                {                
                    // From the preview, NSX is registered first only when a version was detected
                    // and the multiple-vCenter check did not give TRUE. That path stops at step 7,
                    // while the direct import path reaches step 8.
                    ProgressPool.deregister(getGuid());
                    isMultiplevCenter = (Boolean) load(DSMMULTIPLEVCENTER);
                    if(StringUtils.isNotBlank(nsxVersion) && !Boolean.TRUE.equals(isMultiplevCenter))
                    {
                        startNSXRegisterThread();
                    }
                    else
                    {
                        startImportThread();
                        next();
                    }
                    next();
                }
                else if (getStep() == 7)
                {
                    ProgressPool.deregister(getGuid());
                    // If registration failed, the wizard returns to the NSX form and starts
                    // NSXRegisterThread in uninstall mode, which runs the NSX deconfigure command.
                    // That run caches its error but does not mark its progress complete.
                    String errorMessage = (String) load(ERRORMESSAGE);
                    if (errorMessage != null)
                    {
                        setStep(2);
                        startNSXRegisterThread(true);
                        return tidy(errorMessage);
                    }                    
                    // The import reads the token and service profile ID that the register thread
                    // just cached.
                    startImportThread();
                    next();
                }
                else if (getStep() == 8)
                {
                    ProgressPool.deregister(getGuid());
                    // The type is refreshed so the isNSX helpers on the final step reflect the
                    // detected manager.
                    nsxType = (Integer)load(NSXTYPE);
                    next();
                } else if (getStep() == 9)
                {
                    try
                    {
                        // VIRTUALID is the record ID that ImportThread cached. Failures to send
                        // these messages are only logged, and the wizard still closes.
                        ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_VIRTUAL_THREAD,
                                null,(String)load(VIRTUALID), context);
                        ManagerMessages.broadcast(ManagerMessages.Type.NOTIFY_SECURITY_OR_STRUCTURAL_CHANGE,
                                context);
                    }
                    catch (Exception ex)
                    {
                        log.error("Could not monitor virtual events ", ex);
                    }
                    nsxType = (Integer)load(NSXTYPE);
                    // Event-based tasks are created only when the page posts createEBTforNSX as
                    // true. Errors there are logged inside createEBTsForNSX.
                    if(getParameterAsBoolean("createEBTforNSX"))
                    {
                        this.createEBTsForNSX();
                    }
                    
                    // Queues page actions for the opener, then closes the dialog.
                    onloadPostOpenerScreenFrame();
                    onloadRefreshOpenerMenu();
                    onloadPostOpener();
                    onloadClose();
                }
            }

        }
        else
        {
            // First load: start at step 0 with a fresh GUID, which keys the progress entries and
            // is passed to every worker thread.
            setStep(0);
            try
            {
                setGuid(new GUIDGenerator().toString());
            }
            catch (Exception ex)
            {
                throw new ModelException("Unable to generate GUID", ex);
            }

            try
            {
                try (TNConnection connection = context.beginConnection())
                {
                    // Both port fields start as the text 443. Failing to read the setting aborts
                    // the page with a ModelException instead of showing the wizard.
                    allowOnlyVCenter = Settings.loadSystemSettingAsBoolean(SystemSettingHidden.allowOnlyVCenter, connection);
                    serverPortString = Integer.toString(443);
                    nsxPortString = Integer.toString(443);
                }
            }
            catch (Exception ex)
            {

                throw new ModelException("Unable to load data", ex);
            }
        }
        // A postback that matches no branch, such as an unknown command, re-renders the current
        // step.
        return tidy(null);
    }

    /**
     * Sets an optional error message and the button state for the step now current. It always
     * returns true, so callers can return its result from processRequest. Steps 1 and 3 switch
     * states depending on whether a certificate awaits acceptance. Steps 5, 7 and 8 share one
     * state, and step 9 gets only the close button.
     */
    private boolean tidy(String msg) throws ModelException
    {
        if (msg != null)
        {
            setMessage(ScreenBean.Severity.ERROR, msg);
        }
        if (getStep() == 0)
        {
            setButtonState(0, 1, 1);
        }
        else if (getStep() == 1)
        {
            if (serverCertificate == null)
            {
                setButtonState(0, 0, 0);
            }
            else
            {
                setButtonState(0, 1, 1);
            }
        }
        else if (getStep() == 2)
        {
            setButtonState(1, 1, 1);
        }
        else if (getStep() == 3)
        {
            if (nsxCertificate == null)
            {
                setButtonState(0, 0, 0);
            }
            else
            {
                setButtonState(0, 1, 1);
            }
        }
        else if (getStep() == 4)
        {
            setButtonState(1, 1, 1);
        }
        else if (getStep() == 5)
        {
            setButtonState(0, 0, 0);
        }
        else if (getStep() == 6)
        {
            setButtonState(1, 3, 1);
        }
        else if (getStep() == 7)
        {
            setButtonState(0, 0, 0);
        }
        else if (getStep() == 8)
        {
            setButtonState(0, 0, 0);
        }
        else if (getStep() == 9)
        {
            setButtonStateClose();
        }
        return true;
    }

    public String getName()
    {
        return name;
    }

    public boolean isNameEdited()
    {
        return nameEdited;
    }

    public String getDescription()
    {
        return description;
    }

    public String getServerAddress()
    {
        return serverAddress;
    }

    public String getServerPort()
    {
        return serverPortString;
    }

    public int getServerType()
    {
        return serverType;
    }

    /**
     * Builds the two type options and marks the current serverType as selected. Any value other
     * than 1 or 2 selects neither option.
     */
    public String getServerTypeSelectOptions()
    {
        StringBuilder html = new StringBuilder();
        html.append("<option value=\"1\" "
                + (serverType == 1 ? "selected=\"true\"" : "") + ">"
                + rm.getString("all.virtual.serverType.VC") + "</option>");
        html.append("<option value=\"2\" "
                + (serverType == 2 ? "selected=\"true\"" : "") + ">"
                + rm.getString("all.virtual.serverType.ESX") + "</option>");

        return html.toString();
    }

    public String getUserName()
    {
        return serverAcct;
    }

    public String getPassword()
    {
        return serverPass;
    }

    public String getDataCenterCount()
    {
        return Integer.toString(dataCenterCount);
    }

    public String getPhysicalHostCount()
    {
        return Integer.toString(physicalHostCount);
    }

    public String getVirtualMachineCount()
    {
        return Integer.toString(virtualMachineCount);
    }

    /**
     * Fills the preview text with the three counts from ServerThread. For NSX V it appends the
     * security feature messages chosen from the network-feature flag that the NSX check cached.
     */
    public String getPreviewBody()
    {
        String details = rm.format("virtualWizard.step5.previewBody", new Object[] { dataCenterCount,
                physicalHostCount, virtualMachineCount });
        if(isNSXV() )
        {
            Boolean isNetworkFeatureAvailable = (Boolean)load(NSXNETWORKFEATUREAVAILABLE);
            String nsxDetails = VirtualUtilities.getNSXSecurityFeatureMessages(isNetworkFeatureAvailable, rm);
            details +="<br><br>" +nsxDetails;
        }
        return details;
    }

    /**
     * These helpers depend on nsxType and nsxVersion, which are copied from the cache at the steps
     * listed on those fields, so their answers change as the wizard advances.
     */
    public boolean isNSX()
    {
         return NSXUtilities.isNSX(nsxType,nsxVersion);
    }

    public boolean isNSXT()
    {
         return NSXUtilities.isNSXT(nsxType,nsxVersion);
    }

    public boolean isNSXV()
    {
         return NSXUtilities.isNSXV(nsxType,nsxVersion);
    }

    public boolean isNSX61()
    {
        return NSXUtilities.isNSXV61(nsxType, nsxVersion);
    }

    /**
     * Returns the DER encoding of the pending server certificate in Base64. When no certificate is
     * pending, the dereference fails, the exception is caught, and the empty string is returned.
     */
    public String getServerCertificate()
    {
        try
        {
            return new String(Base64.encodeBase64(serverCertificate.getEncoded()));
        }
        catch (Exception e)
        {
        }
        return "";
    }

    /**
     * Wraps the pending certificate for display. With no certificate pending, the decoder receives
     * null.
     */
    public CertificateDecoder getServerCertificateDecoder()
    {
        return new CertificateDecoder(serverCertificate, rm, context);
    }

    /**
     * Same as getServerCertificate, for the certificate presented by the NSX manager.
     */
    public String getNSXCertificate()
    {
        try
        {
            return new String(Base64.encodeBase64(nsxCertificate.getEncoded()));
        }
        catch (Exception e)
        {
        }
        return "";
    }

    public CertificateDecoder getNSXCertificateDecoder()
    {
        return new CertificateDecoder(nsxCertificate, rm, context);
    }

    public String getCustomNextOnclick()
    {
        return customNextOnclick;
    }

    public String getNSXAddress()
    {
        return nsxAddress;
    }

    public String getNSXPort()
    {
        return nsxPortString;
    }

    public String getNSXAccount()
    {
        return nsxAccount;
    }

    public String getNSXPassword()
    {
        return nsxPassword;
    }

    public String getNSXVersion()
    {
        return nsxVersion;
    }
    
    public boolean isOverwriteDSMSettingsOnNSX()
    {
        return overwriteDSMSettingsOnNSX;
    }

    public void setOverwriteDSMSettingsOnNSX(boolean overwriteDSMSettingsOnNSX)
    {
        this.overwriteDSMSettingsOnNSX = overwriteDSMSettingsOnNSX;
    }

    public boolean isvCenterOnly()
    {
        return vCenterOnly;
    }

    public boolean isDefaultNetworkConfig()
    {
        return isDefaultNetworkConfig;
    }

    public boolean isSingleUser()
    {
        return ManagerGlobals.isSingleUser();
    }

    public boolean allowOnlyVCenter()
    {
        return allowOnlyVCenter;
    }
    
    /**
     * The vCenter-only setting switches the step 0 heading to its dedicated text, and getTitle
     * below does the same for the title.
     */
    public String getStep0Header()
    {
        if (allowOnlyVCenter)
        {
            return rm.getString("virtualWizard.step0.onlyVCenter");
        }
        else
        {
            return rm.getString("virtualWizard.step0");
        }
    }
    
    @Override
    public String getTitle()
    {
        if(allowOnlyVCenter)
        {
            return rm.getString("virtualWizard.title.onlyVCenter");
        }
        else
        {
            return rm.getString("virtualWizard.title");
        }
    }

    /**
     * Static so the width can be read with only a resource manager. The locale selects the stored
     * width, with 750 as the default.
     */
    public static int getWidth(ResourceManager rm)
    {
        return WIZARD_WIDTH_ADD_VCENTER.getWidth(rm.getLocale());
    }

    /**
     * Starts the NSX check with the current form values and tells the page to start its NSX
     * progress monitor. As a daemon, the thread does not keep the JVM alive.
     */
    private void startNSXCheckThread()
    {
        NSXCheckThread thread = new NSXCheckThread(serverAddress, serverPort, serverAcct, serverPass, nsxAddress, nsxPort,
                nsxAccount, nsxPassword, getGuid(), rm, context);
        thread.setDaemon(true);
        thread.start();
        onloadCustom("startNSXProgressMonitor();");
    }

    /**
     * Finds which NSX flavour answers at the given address, whether service manager settings
     * already exist there, and whether the security network feature is available. It leaves all of
     * this in the cache for step 3.
     */
    public static class NSXCheckThread extends WizardThread
    {
        private String serverAddress = null;
        private int serverPort = 0;
        private String serverAcct = null;
        private String serverPass = null;
        private String nsxAddress = null;
        private int nsxPort = 0;
        private String nsxAccount = null;
        private String nsxPassword = null;

        /**
         * Copies the connection values, so the thread works from these copies and not from the
         * bean's fields.
         */
        public NSXCheckThread(String serverAddress, int serverPort, String serverAcct, String serverPass,
                String nsxAddress, int nsxPort, String nsxAccount, String nsxPassword, String guid, ResourceManager rm,
                UserContext context)
        {
            super(guid, rm, context);
            this.serverAddress = serverAddress;
            this.serverPort = serverPort;
            this.serverAcct = serverAcct;
            this.serverPass = serverPass;
            this.nsxAddress = nsxAddress;
            this.nsxPort = nsxPort;
            this.nsxAccount = nsxAccount;
            this.nsxPassword = nsxPassword;
        }

        /**
         * Queries as type 1 first and falls back to type 2 only for error code 8. Any other NSX
         * error, a certificate problem or a failed login ends the run with either a message or a
         * certificate for the user. The finally block writes error, certificate, version and type
         * even after a failure, so step 3 reads this run's values.
         */
        public void run()
        {
            Progress progress = null;
            String _errorMessage = null;
            String nsxVersion = null;
            int nsxType=0;
            GenericVersion minimumVersionForNSX = null; 
            X509Certificate _nsxCertificate = null;

            X509Certificate certificate;
            
            try
            {
                progress = ProgressPool.getInstance(guid);
                try // check NSX V
                {
                    nsxVersion = VirtualUtilities.getNSXVersion(nsxAddress, nsxPort, nsxAccount, nsxPassword, 1, context);
                    nsxType=1;
                    minimumVersionForNSX = NSXUtilities.MINIMUM_VERSION_FOR_NSX_V;
                }
                catch (NSXException e) // if it is not NSX V, check for NSX T
                {
                    // Error code 8 from the type 1 query leads to the type 2 query. For example, a
                    // manager that answers only the type 2 query ends the run with nsxType 2 and
                    // the version from that query.
                    if (e.getErrorCode() == 8)
                    {
                        //only query NSX T if NSX V version is not found.
                        nsxVersion = VirtualUtilities.getNSXVersion(nsxAddress, nsxPort, nsxAccount, nsxPassword, 2, context);
                        nsxType=2;
                        minimumVersionForNSX = NSXUtilities.MINIMUM_VERSION_FOR_NSX_T; 
                    }
                    else
                    {
                        throw e;
                    }
                }
                
                cache(NSXTYPE, nsxType);      
                CommonBean.log.info("NSX Type: " + Integer.toString(nsxType));
                
                // check trend network security capability is available.
                boolean isNetworkFeatureAvailable = false;
                // For type 1 the feature is checked against the vCenter server. For type 2 it
                // follows from the type and version alone.
                if(nsxType==1)
                {
                    isNetworkFeatureAvailable = VirtualUtilities.isNSXVNetworkFeatureAvailable(serverAddress, serverPort, serverAcct, serverPass, context);
                }
                else
                {
                    isNetworkFeatureAvailable = NSXUtilities.isNSXTNetworkFeatureAvailable(nsxType,nsxVersion);
                }
                cache(NSXNETWORKFEATUREAVAILABLE, isNetworkFeatureAvailable);
                
                INSXRequest nsxRequest = VirtualUtilities.openNSXConnection(nsxAddress, nsxPort, nsxAccount,
                        nsxPassword, nsxType);
                //Checking whether DSM settings are on NSX.
                try
                {
                    // Cleared first so that a TRUE left by an earlier run does not survive. It
                    // becomes TRUE only when the existence check returns normally, and stays null
                    // when NSXObjectNotFoundException is thrown.
                    cache(DSMINNSXEXISTS, null);
                    nsxRequest.nsxCheckServiceManagerExisted(context);                    
                    cache(DSMINNSXEXISTS, Boolean.TRUE);
                    if(nsxType == 2)
                    {
                        // Only type 2 managers get a multiple-vCenter answer. An exception from
                        // that check ends the run through the generic handler with a connection
                        // error.
                        cache(DSMMULTIPLEVCENTER, isMultiplevCenterInCurrentNSX(nsxAddress, (NSXTRequest)nsxRequest, context));
                    }
                }
                catch (NSXObjectNotFoundException e)
                {
                }
            }
            catch (CertificateException ex)
            {
                // A certificate exception whose message starts with CERTIFICATE= carries the
                // presented certificate in Base64 after that prefix. It is decoded and cached for
                // acceptance instead of being reported as an error.
                String certificateString = ex.getMessage();
                if (certificateString != null && certificateString.startsWith("CERTIFICATE="))
                {
                    certificateString = certificateString.substring("CERTIFICATE=".length());
                    _nsxCertificate =
                        KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
                }
                else
                {
                    // In FIPS mode, a missing certificate chain is handled by fetching the
                    // certificate with OpenSSLUtilities. Only when that returns one is it offered
                    // for acceptance; otherwise the connection error is reported.
                    if (ManagerGlobals.isFIPSMode()
                        && certificateString != null && certificateString.contains("Unable to find certificate chain")
                        && null != (certificate = OpenSSLUtilities.getX509Certificate(nsxAddress, nsxPort, false, context)))
                    {
                        _nsxCertificate = certificate;
                    }
                    else
                    {
                        CommonBean.log.error("CertificateException: " + ex.getMessage());
                        _errorMessage = rm.format("error.unableToEstablishNSXConnection", new Object[] { nsxAddress });
                    }
                }
            }
            catch (FailedLoginException ex)
            {
                // Wrong NSX credentials get their own message instead of the connection error.
                CommonBean.log.error("VirtualUtilities.FailedLoginException: " + ex.getMessage());
                _errorMessage = rm.getString("error.invalidNSXCredential");
            }
            catch (Exception ex)
            {
                CommonBean.log.error("Error connecting to NSX: ", ex);
                // The message names the endpoint as the host text from getHostNameForPortConcat, a
                // colon and the port.
                _errorMessage = rm.format("error.unableToEstablishNSXConnection", new Object[] { StringUtilities.getHostNameForPortConcat(nsxAddress) + ":" + nsxPort });
            }
            finally
            {
                cache(ERRORMESSAGE, _errorMessage);
                cache(NSXCERTIFICATE, _nsxCertificate);
                cache(NSXVERSION, nsxVersion);
                cache(NSXTYPE, nsxType);
                if (progress != null)
                {
                    progress.setComplete();
                }
            }

        }
        
        /**
         * Returns true only when both hold. First, the service manager registered in NSX points at
         * this manager's cluster, checked over a T0 connection. Second, the NSX address is already
         * known as an NSX manager, checked over a tenant connection. Each connection is closed by
         * try-with-resources before the next one opens.
         */
        static private Boolean isMultiplevCenterInCurrentNSX(String nsxAddress, NSXTRequest request, Context context) throws Exception
        {                
            final NSXTServiceManager nsxtServiceManager = request.nsxGetServiceManager(context);
            boolean isNSXTServiceManagerURLInDSMCluster = false;
            boolean isNSXTManagerExistInCurrentDSM = false;
            try (T0Connection connection = context.beginT0Connection())
            {
                isNSXTServiceManagerURLInDSMCluster = NSXUtilities.isCurrentManagerClusterForNSXValid(nsxtServiceManager.getServer(), connection);
            }
            try (TNConnection connection = context.beginConnection())
            {
                isNSXTManagerExistInCurrentDSM = NSXUtilities.getNSXManagerFromAddress(nsxAddress, connection) != null;
            }
            return isNSXTServiceManagerURLInDSMCluster && isNSXTManagerExistInCurrentDSM;
        }
    }

    /**
     * The cached network-feature flag is unboxed into the boolean constructor parameter, so a
     * completed NSX check must have written it before this call.
     */
    private void startNSXRegisterThread(boolean uninstall)
    {
        Boolean isNetworkFeatureAvailable = (Boolean)load(NSXNETWORKFEATUREAVAILABLE);
        NSXRegisterThread thread = new NSXRegisterThread(nsxAddress, nsxPort, nsxAccount, nsxPassword, getGuid(), overwriteDSMSettingsOnNSX, uninstall, isNetworkFeatureAvailable, rm, context);
        thread.setDaemon(true);
        thread.start();
        onloadCustom("startNSXProgressMonitor();");
    }

    /**
     * A normal registration run, not an uninstall.
     */
    private void startNSXRegisterThread()
    {
        startNSXRegisterThread(false);
    }

    /**
     * Configures this manager as a service manager on the NSX manager, or removes it when
     * uninstall is set. A normal run leaves the service profile ID and token in the cache for
     * ImportThread.
     */
    public static class NSXRegisterThread extends WizardThread
    {
        private String nsxAddress = null;
        private int nsxPort = 0;
        private String nsxAccount = null;
        private String nsxPassword = null;
        private boolean overwriteDSMSettingsOnNSX = false;
        private boolean uninstall = false;
        private boolean isNetworkFeatureAvailable = false;

        public NSXRegisterThread(String nsxAddress, int nsxPort, String nsxAccount, String nsxPassword, String guid, boolean overwriteDSMSettingsOnNSX, boolean uninstall, boolean isNetworkFeatureAvailable,ResourceManager rm, UserContext context)
        {
            super(guid, rm, context);
            this.nsxAddress = nsxAddress;
            this.nsxPort = nsxPort;
            this.nsxAccount = nsxAccount;
            this.nsxPassword = nsxPassword;
            this.overwriteDSMSettingsOnNSX = overwriteDSMSettingsOnNSX;
            this.uninstall = uninstall;
            this.isNetworkFeatureAvailable = isNetworkFeatureAvailable;
        }

        public void run()
        {
            Progress progress = null;
            String _errorMessage = null;
            // The type comes from the cache rather than the constructor, so it reflects the latest
            // NSX check.
            int nsxType = (Integer)load(NSXTYPE);
            
            try
            {
                progress = ProgressPool.getInstance(guid);
                // Uninstall runs only the deconfigure command and returns early. The finally block
                // still caches any error but skips setComplete in this mode.
                if (uninstall)
                {
                    NSXDeconfigureCommand nsxCommand = new NSXDeconfigureCommand(nsxAddress, nsxPort, nsxAccount, nsxPassword, nsxType, context);
                    nsxCommand.execute();
                    return;
                }
                // Each run makes a new token. It goes to the update command when overwriting and
                // to the configure command, and is cached for the import, which therefore uses the
                // token of the same run.
                String token = new GUIDGenerator().toString();
                // Overwriting first updates the existing service manager with the new token and
                // then deconfigures it before the configure command below.
                if (overwriteDSMSettingsOnNSX)
                {
                    NSXUpdateServiceManagerCommand nsxUpdateCommand = new NSXUpdateServiceManagerCommand(nsxAddress, nsxPort, nsxAccount, nsxPassword, nsxType, token, context);
                    nsxUpdateCommand.execute();
                    NSXDeconfigureCommand nsxDeleteCommand = new NSXDeconfigureCommand(nsxAddress, nsxPort, nsxAccount, nsxPassword, nsxType, context);
                    nsxDeleteCommand.execute();
                }
                
                // Registers under the tenant GUID with the new token. The service profile ID it
                // returns is needed by the import.
                NSXConfigureCommand nsxCommand = new NSXConfigureCommand(nsxAddress, nsxPort, nsxAccount, nsxPassword, context.getTenantInfo().getTenantGUID(), token, this.isNetworkFeatureAvailable, nsxType, context);
                nsxCommand.execute();

                // store the service profile ID for the import
                cache(NSXSERVICEPROFILEID, nsxCommand.getNSXServiceProfileID());
                // store token, we'll need it later to import the hosts.
                cache(NSXTOKEN, token);
            }
            catch (NSXErrorResponseException ex)
            {
                CommonBean.log.error("Error configuring to NSX: ", ex);
                String hostAndPort = StringUtilities.getHostNameForPortConcat(nsxAddress) + ":" + nsxPort;
                // Only codes 210, 42231 and 1803 of the first reported error get a detailed
                // message. Any other code, or an empty or null error list, gives the generic
                // configure message.
                if( ex.getErrors() != null && ex.getErrors().size() > 0 )
                {
	                switch( ex.getErrors().get(0).getCode() )
	                {
	                    case 210:
	                    {
	                        _errorMessage = rm.format("error.unableToConfigureNSXWithDetail", new Object[] { hostAndPort, rm.getString("error.unableToConfigureNSX.210")});
	                        break;
	                    }
	                    case 42231:
	                    {
	                        _errorMessage = rm.format("error.unableToConfigureNSXWithDetail", new Object[] { hostAndPort, rm.getString("error.unableToConfigureNSX.42231")});
	                        break;
	                    }
	                    case 1803:
	                    {
	                        _errorMessage = rm.format("error.unableToConfigureNSXWithDetail", new Object[] { hostAndPort, rm.getString("error.unableToConfigureNSX.1803")});
	                        break;
	                    }
	                    default:
	                        _errorMessage = rm.format("error.unableToConfigureNSX", new Object[] { hostAndPort });
	                        break;
	                }
                }
                else
                {
                    _errorMessage = rm.format("error.unableToConfigureNSX", new Object[] { hostAndPort });
                }
            }
            catch (Exception ex)
            {
                CommonBean.log.error("Error connecting to NSX: ", ex);
                // Any other failure, including one from the uninstall path, gets the generic
                // configure message with host and port.
                _errorMessage = rm.format("error.unableToConfigureNSX", new Object[] { StringUtilities.getHostNameForPortConcat(nsxAddress) + ":" + nsxPort });
            }
            finally
            {
                cache(ERRORMESSAGE, _errorMessage);
                // Only install runs mark their progress complete.
                if (!uninstall && progress != null)
                {
                    progress.setComplete();
                }
            }
        }
    }

    /**
     * Starts the vCenter check with the values validated on step 0 and tells the page to start its
     * vCenter progress monitor.
     */
    private void startVCenterCheckThread()
    {
        VCenterCheckThread thread =
                new VCenterCheckThread(serverAddress, serverPort, serverAcct, serverPass, getGuid(), rm, context);
        thread.setDaemon(true);
        thread.start();
        onloadCustom("startVCenterCheckMonitor();");
    }

    /**
     * Tries a plain connection to the server to learn whether it is reachable, needs a certificate
     * accepted, or fails.
     */
    public static class VCenterCheckThread extends WizardThread
    {
        private String serverAddress = null;
        private int serverPort = 0;
        private String serverAcct = null;
        private String serverPass = null;

        public VCenterCheckThread(String serverAddress, int serverPort, String serverAcct, String serverPass,
                String guid, ResourceManager rm, UserContext context)
        {
            super(guid, rm, context);
            this.serverAddress = serverAddress;
            this.serverPort = serverPort;
            this.serverAcct = serverAcct;
            this.serverPass = serverPass;
        }

        /**
         * Leaves one of three outcomes: both entries null when the connection opened, a
         * certificate when the handshake failed on a certificate carried as described below, or an
         * error message. Step 1 reads both entries once the progress completes.
         */
        public void run()
        {
            Progress progress = null;
            String _errorMessage = null;
            X509Certificate _serverCertificate = null;

            X509Certificate certificate;

            try
            {
                progress = ProgressPool.getInstance(guid);
                try
                {
                    VirtualUtilities.openConnection(serverAddress, serverPort, serverAcct, serverPass, context);
                }
                catch (Exception ex)
                {
                    // The logged reason falls back to the exception's text when it has no message,
                    // and becomes the handshake text when the cause is an SSLHandshakeException.
                    String msgDetail = ex.getMessage();
                    String reason = (msgDetail == null) ? ex.toString() : msgDetail;
                    Throwable rootCause = ex.getCause();
                    if (rootCause instanceof SSLHandshakeException)
                    {
                        reason = rm.getString("error.sslHandshakeException");
                        // Only a CertificateException nested under the handshake failure is
                        // inspected, one level further down the cause chain.
                        if (rootCause.getCause() instanceof CertificateException)
                        {
                            String certificateString = rootCause.getCause().getMessage();
                            if (certificateString != null && certificateString.startsWith("CERTIFICATE="))
                            {
                                certificateString = certificateString.substring("CERTIFICATE=".length());
                                _serverCertificate =
                                        KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
                                // the certificate is shown to the user instead of an error
                                return;
                            }
                            else
                            {
                                // In FIPS mode, an issuer lookup failure is handled by fetching
                                // the certificate with OpenSSLUtilities. This test uses a
                                // different marker text from the one the NSX check looks for.
                                if (ManagerGlobals.isFIPSMode()
                                    && certificateString != null && certificateString.contains("No issuer certificate")
                                    && null != (certificate = OpenSSLUtilities.getX509Certificate(serverAddress, serverPort, false, context)))
                                {
                                    _serverCertificate = certificate;
                                    return;
                                }
                                else
                                {
                                    CommonBean.log.error("Unexpected certificate exception: ", rootCause.getCause());
                                }
                            }
                        }
                    }
                    // Each remaining failure logs a warning with the reason and gives the user a
                    // connection error that names the address.
                    CommonBean.log.warn("Could not connect with vCenter (" + serverAddress + ") Reason: " + reason);
                    _errorMessage = rm.format("error.unableToEstablishVirtualConnection", new Object[] { serverAddress });
                }
            }
            finally
            {
                cache(ERRORMESSAGE, _errorMessage);
                cache(SERVERCERTIFICATE, _serverCertificate);
                if (progress != null)
                {
                    progress.setComplete();
                }
            }

        }
    }

    /**
     * Starts the counting thread. The posted server type is used only to word type-mismatch
     * errors.
     */
    private void startServerThread()
    {
        ServerThread thread =
                new ServerThread(serverType, serverAddress, serverPort, serverAcct, serverPass, getGuid(), rm, context);
        thread.setDaemon(true);
        thread.start();
        onloadCustom("startServerProgressMonitor();");
    }

    /**
     * Connects to the server and counts its data centers, hosts and virtual machines for the
     * preview on step 6.
     */
    public static class ServerThread extends WizardThread
    {
        private int serverType = 0;
        private String serverAddress = null;
        private int serverPort = 0;
        private String serverAcct = null;
        private String serverPass = null;

        public ServerThread(int serverType, String serverAddress, int serverPort, String serverAcct, String serverPass,
                String guid, ResourceManager rm, UserContext context)
        {
            super(guid, rm, context);
            this.serverType = serverType;
            this.serverAddress = serverAddress;
            this.serverPort = serverPort;
            this.serverAcct = serverAcct;
            this.serverPass = serverPass;
        }


        public void run()
        {
            VirtualConnection vConnection = null;
            TNConnection connection = null;
            Progress progress = null;
            String _errorMessage = null;
            int _dataCenterCount = 0;
            int _physicalHostCount = 0;
            int _virtualMachineCount = 0;
            try
            {
                progress = ProgressPool.getInstance(guid);
                try
                {
                    vConnection = VirtualUtilities.openConnection(serverAddress, serverPort, serverAcct, serverPass, context);
                    // Fetches the full property tree in one call and classifies each node by
                    // managed-object type, ignoring other types. For example, one Datacenter, two
                    // HostSystem and five VirtualMachine nodes give counts of 1, 2 and 5.
                    Map<String, VirtualUtilities.ManagedObjectWrapper> wrapperMap =
                            VirtualUtilities.getManagedNodes(VirtualUtilities.getFullTreePropertyFilterSpec(vConnection),
                                    vConnection);
                    for (String key : wrapperMap.keySet())
                    {
                        VirtualUtilities.ManagedObjectWrapper wrapper = wrapperMap.get(key);
                        if (wrapper.getType().equals("Datacenter"))
                        {
                            _dataCenterCount++;
                        }
                        else if (wrapper.getType().equals("HostSystem"))
                        {
                            _physicalHostCount++;
                        }
                        else if (wrapper.getType().equals("VirtualMachine"))
                        {
                            _virtualMachineCount++;
                        }
                    }

                }
                catch (InvalidVirtualTypeException ex)
                {
                    // A type mismatch gets a message naming the expected kind: vCenter for 1, ESX
                    // for 2.
                    if (serverType == 1)
                    {
                        _errorMessage = rm.format("error.virtualTypeIsNotVC", new Object[] { serverAddress });
                    }
                    if (serverType == 2)
                    {
                        _errorMessage = rm.format("error.virtualTypeIsNotESX", new Object[] { serverAddress });
                    }
                }
                catch (Exception ex)
                {
                    String msgDetail = ex.getMessage();
                    String reason = (msgDetail == null) ? ex.toString() : msgDetail;
                    CommonBean.log.warn("Could not connect with vCenter (" + serverAddress + ") Reason:" + reason, ex);
                    _errorMessage = rm.format("error.unableToEstablishVirtualConnection", new Object[] { serverAddress });
                }
                finally
                {
                    // Disconnect runs whether or not counting succeeded.
                    VirtualUtilities.disconnect(vConnection);
                }
            }
            finally
            {
                context.close(connection);
                // The counts are cached even on failure, as zero or partial values, next to the
                // error. Step 5 checks the error first.
                cache(ERRORMESSAGE, _errorMessage);

                cache(DATACENTERCOUNT, _dataCenterCount);
                cache(PHYSICALHOSTCOUNT, _physicalHostCount);
                cache(VIRTUALMACHINECOUNT, _virtualMachineCount);
                if (progress != null)
                {
                    progress.setComplete();
                }
            }
        }
    }

    /**
     * Public, unlike the other starters. It passes the form values, including name and
     * description, to the import thread and tells the page to start its import progress monitor.
     */
    public void startImportThread()
    {
        ImportThread thread = new ImportThread(serverType, serverAddress, serverPort, serverAcct, serverPass,
                        nsxAddress, nsxPort, nsxAccount, nsxPassword, nsxVersion, name, overwriteDSMSettingsOnNSX, description, getGuid(), rm, context);
        thread.setDaemon(true);
        thread.start();
        onloadCustom("startImportProgressMonitor();");
    }

    /**
     * Creates the virtual record and configures the connection to the server and, when a version
     * was found, NSX, all in one command. The new record's ID is cached for the restart message at
     * step 9.
     */
    public static class ImportThread extends WizardThread
    {
        private int serverType = 0;
        private String serverAddress = null;
        private int serverPort = 0;
        private String serverAcct = null;
        private String serverPass = null;
        private String nsxAddress = null;
        private int nsxPort = 0;
        private String nsxAccount = null;
        private String nsxPassword = null;
        private String nsxVersion = null;
        private boolean overwriteDSMSettingsOnNSX = false;
        private String name = null;
        private String description = null;

        public ImportThread(int serverType, String serverAddress, int serverPort, String serverAcct, String serverPass,
                String nsxAddress, int nsxPort, String nsxAccount, String nsxPassword, String nsxVersion, String name, boolean overwriteDSMSettingsOnNSX, String description,
                String guid, ResourceManager rm, UserContext context)
        {
            super(guid, rm, context);
            this.serverType = serverType;
            this.serverAddress = serverAddress;
            this.serverPort = serverPort;
            this.serverAcct = serverAcct;
            this.serverPass = serverPass;
            this.nsxAddress = nsxAddress;
            this.nsxPort = nsxPort;
            this.nsxAccount = nsxAccount;
            this.nsxPassword = nsxPassword;
            this.nsxVersion = nsxVersion;
            this.name = name;
            this.overwriteDSMSettingsOnNSX = overwriteDSMSettingsOnNSX;
            this.description = description;
        }
        
        public void run()
        {
            Progress progress = null;
            String _errorMessage = null;
            try
            {
                progress = ProgressPool.getInstance(guid);
                // NSX values from earlier threads come from the cache: the token and service
                // profile ID from NSXRegisterThread, and the feature flag and type from
                // NSXCheckThread. They may be null when those threads did not run.
                VCenterConfigureAndImportCommand command = new VCenterConfigureAndImportCommand(
                                        serverType, serverAddress, serverPort, serverAcct, serverPass, nsxAddress,
                                        nsxPort, nsxAccount, nsxPassword, nsxVersion, name, description, (String)load(NSXTOKEN), (String)load(NSXSERVICEPROFILEID), (Boolean)load(NSXNETWORKFEATUREAVAILABLE),overwriteDSMSettingsOnNSX, 
                                        (Integer)load(NSXTYPE),Boolean.TRUE,
                                        context);
                command.execute();
                cache(VIRTUALID, String.valueOf(command.getVirtualID()));
            }
            catch (ValidationException ex)
            {
                // Each failure maps to one message: validation failures use their localized text,
                // SQL failures the generic create error, type mismatches the type-specific text,
                // and everything else the connection error.
                _errorMessage = ex.getMessage(locale);
            }
            catch (SQLException ex)
            {
                CommonBean.log.error("Error unable to add virtualSystem: ", ex);
                _errorMessage = PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale);
            }
            catch (InvalidVirtualTypeException ex)
            {
                if (serverType == 1)
                {
                    _errorMessage = rm.format("error.virtualTypeIsNotVC", new Object[] { serverAddress });
                }
                if (serverType == 2)
                {
                    _errorMessage = rm.format("error.virtualTypeIsNotESX", new Object[] { serverAddress });
                }
            }
            catch (Exception ex)
            {
                String msgDetail = ex.getMessage();
                String reason = (msgDetail == null) ? ex.toString() : msgDetail;
                CommonBean.log.warn("Could not connect with vCenter (" + serverAddress + ") Reason:" + reason);
                _errorMessage = rm.format("error.unableToEstablishVirtualConnection", new Object[] { serverAddress });
            }
            finally
            {
                cache(ERRORMESSAGE, _errorMessage);
                if (progress != null)
                {
                    progress.setComplete();
                }
            }
        }
    }
    
    /**
     * Creates two event-based tasks for NSX protection changes on this vCenter in one transaction.
     * Each is named from a resource with the wizard name and made unique. The activation task is
     * enabled and the deactivation task is disabled. Triggers are reloaded after the commit. Any
     * failure is only logged, and one thrown before the commit leaves the transaction uncommitted.
     */
    private void createEBTsForNSX()
    {
        try
        {
            try (TNTransaction transaction = context.beginTransaction())
            {
                String baseName = new Resource(CoreNamespace.CNS, "virtualWizard.ebtName.activate").format(transaction, new Object[] { name });
                String taskName = ScheduledTaskPeer.getUniqueName(baseName, transaction);
                // The task is saved before its action and conditions so that getScheduledTaskID
                // gives the ID they reference.
                ScheduledTask eventBasedTask = new ScheduledTask();
                eventBasedTask.setName(taskName);
                eventBasedTask.setNameSpace(CoreNamespace.CNS.toString());
                eventBasedTask.setEventType(CoreEventBasedTaskType.Type.NSX_PROTECTION_CHANGED);
                eventBasedTask.setFrequency(0);
                eventBasedTask.setEnabled(true);
                eventBasedTask.validate(transaction);
                eventBasedTask.save(transaction);

                EventBasedTaskAction action = new EventBasedTaskAction();
                action.setScheduledTaskID(eventBasedTask.getScheduledTaskID());
                action.setType(ComputerEventBasedTask.Action.ACTIVATION.getValue());
                action.setParamInt1(300);
                action.validate(); // throws exception on problem
                action.save(transaction);

                // The activation task's conditions match this vCenter's name, protection available
                // as true, protection activated as false, and a security group of at least one
                // character through the pattern .+.
                EventBasedTaskCondition condition = new EventBasedTaskCondition();
                condition.setScheduledTaskID(eventBasedTask.getScheduledTaskID());
                condition.setFieldName(ComputerEventBasedTask.Condition.VCENTER_NAME.getName());
                condition.setMatches(name);
                condition.validate(); // throws exception on problem
                condition.save(transaction);

                EventBasedTaskCondition condition1 = new EventBasedTaskCondition();
                condition1.setScheduledTaskID(eventBasedTask.getScheduledTaskID());
                condition1.setFieldName(ComputerEventBasedTask.Condition.APPLIANCE_PROTECTION_AVAILABLE.getName());
                condition1.setMatches(Boolean.toString(true));
                condition1.validate(); // throws exception on problem
                condition1.save(transaction);

                EventBasedTaskCondition condition2 = new EventBasedTaskCondition();
                condition2.setScheduledTaskID(eventBasedTask.getScheduledTaskID());
                condition2.setFieldName(ComputerEventBasedTask.Condition.APPLIANCE_PROTECTION_ACTIVATED.getName());
                condition2.setMatches(Boolean.toString(false));
                condition2.validate(); // throws exception on problem
                condition2.save(transaction);

                EventBasedTaskCondition condition3 = new EventBasedTaskCondition();
                condition3.setScheduledTaskID(eventBasedTask.getScheduledTaskID());
                condition3.setFieldName(ComputerEventBasedTask.Condition.NSX_SECURITY_GROUP.getName());
                condition3.setMatches(".+");
                condition3.validate(); // throws exception on problem
                condition3.save(transaction);
                eventBasedTask.auditCreated(transaction);

                // The deactivation task's conditions match the same name, protection activated as
                // true, and an empty security group through the pattern ^$.
                String baseName1 = new Resource(CoreNamespace.CNS, "virtualWizard.ebtName.deactivate").format(transaction, new Object[] { name });
                String taskName1 = ScheduledTaskPeer.getUniqueName(baseName1, transaction);
                ScheduledTask eventBasedTask1 = new ScheduledTask();
                eventBasedTask1.setName(taskName1);
                eventBasedTask1.setNameSpace(CoreNamespace.CNS.toString());
                eventBasedTask1.setEventType(CoreEventBasedTaskType.Type.NSX_PROTECTION_CHANGED);
                eventBasedTask1.setFrequency(0);
                eventBasedTask1.setEnabled(false);
                eventBasedTask1.validate(transaction);
                eventBasedTask1.save(transaction);

                EventBasedTaskAction action1 = new EventBasedTaskAction();
                action1.setScheduledTaskID(eventBasedTask1.getScheduledTaskID());
                action1.setType(ComputerEventBasedTask.Action.DEACTIVATION.getValue());
                action1.validate(); // throws exception on problem
                action1.save(transaction);

                EventBasedTaskCondition condition4 = new EventBasedTaskCondition();
                condition4.setScheduledTaskID(eventBasedTask1.getScheduledTaskID());
                condition4.setFieldName(ComputerEventBasedTask.Condition.VCENTER_NAME.getName());
                condition4.setMatches(name);
                condition4.validate(); // throws exception on problem
                condition4.save(transaction);

                EventBasedTaskCondition condition5 = new EventBasedTaskCondition();
                condition5.setScheduledTaskID(eventBasedTask1.getScheduledTaskID());
                condition5.setFieldName(ComputerEventBasedTask.Condition.APPLIANCE_PROTECTION_ACTIVATED.getName());
                condition5.setMatches(Boolean.toString(true));
                condition5.validate(); // throws exception on problem
                condition5.save(transaction);

                EventBasedTaskCondition condition6 = new EventBasedTaskCondition();
                condition6.setScheduledTaskID(eventBasedTask1.getScheduledTaskID());
                condition6.setFieldName(ComputerEventBasedTask.Condition.NSX_SECURITY_GROUP.getName());
                condition6.setMatches("^$");
                condition6.validate(); // throws exception on problem
                condition6.save(transaction);
                eventBasedTask1.auditCreated(transaction);

                context.commit(transaction);
                Triggers.reloadTriggers(true, context);
            }
        }
        catch (Exception ex)
        {
            log.error("Could not create Event Based Task", ex);
        }
    }

    /**
     * Checks address, port, account and password in that order and stops at the first failure. The
     * port is -1 when the posted text did not parse.
     */
    public void validateNSXSetting() throws ValidationException
    {
        if (!ValidationUtilities.isValidHostnameOrIP(nsxAddress, true))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidNSXAddress"));
        }
        if (!ValidationUtilities.isValidPort(nsxPort))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidNSXPort"));
        }
        if (nsxAccount.isEmpty())
        {
            throw new ValidationException(PlatformResources.ERROR_USERNAME_CAN_NOT_BE_BLANK);
        }
        if (nsxPassword.isEmpty())
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
        }
        
    }
    /**
     * Checks type, address, port, duplicate endpoint, name, description, account and password in
     * that order and stops at the first failure. Step 0 shows the message and stays where it is.
     */
    public void validateVCenterSetting() throws ValidationException
    {
        if ((serverType != 2) && (serverType != 1))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidServerType"));
        }
        if (serverAddress == null || !ValidationUtilities.isValidHostnameOrIP(serverAddress, true))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidServerAddress"));
        }
        if (!ValidationUtilities.isValidPort(serverPort))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidServerPort"));
        }
        try
        {
            try (TNConnection connection = context.beginConnection())
            {
                // Resolves the new address and each stored address and compares the results, so a
                // host name and its IP address count as the same endpoint. For example, an entry
                // at port 443 and a new one for the same host on 8443 is a duplicate unless the
                // environment setting is 2.
                InetAddress addr1 = InetAddress.getByName(serverAddress);
                List<Virtual> virtualList = VirtualPeer.doSelect(new Criteria(), connection);
                for (Virtual v : virtualList)
                {
                    InetAddress addr2 = InetAddress.getByName(v.getServerAddress());
                    int port2 = v.getServerPort();
                    boolean isDuplicateVcenterEndpoing = addr1.equals(addr2);

                    // in this environment the port is also part of the endpoint
                    if (Settings.loadSystemSettingAsInt(SystemSettingHidden.environment, context) == 2)
                    {
                        isDuplicateVcenterEndpoing = addr1.equals(addr2) && serverPort == port2;
                    }

                    if (isDuplicateVcenterEndpoing)
                    {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "error.virtualAddressInUse"));
                    }
                }
            }
        }
        catch (ValidationException ex)
        {
            // The duplicate error is rethrown. Any other failure, such as an address that does not
            // resolve or a database error, is only logged, and the remaining checks continue.
            throw ex;
        }
        catch (Exception ex)
        {
            log.warn(ex);
        }
        if (name.length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (!ValidationUtilities.isValidName(name))
        {
            // The limit quoted in this message is the literal 254, set separately from whatever
            // isValidName checks.
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[]
            { Integer.valueOf(254) }));
        }
        if (!ValidationUtilities.isValidDescription(description))
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[]
            { ValidationUtilities.MAX_DESCRIPTION_LENGTH }));
        }
        if (serverAcct.isEmpty())
        {
            throw new ValidationException(PlatformResources.ERROR_USERNAME_CAN_NOT_BE_BLANK);
        }
        if (serverPass.isEmpty())
        {
            throw new ValidationException(PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK);
        }
        
    }

    /**
     * A fixed height of 485 for every locale, while getWidth varies by locale.
     */
    public static int getHeight()
    {
        return DIALOG_DEFAULT_HEIGHT;
    }
    
    /**
     * The content height is a constant 420 on every step.
     */
    public int getContentHeight()
    {
        int contentHeight= 420;
        return contentHeight;
    }
}
