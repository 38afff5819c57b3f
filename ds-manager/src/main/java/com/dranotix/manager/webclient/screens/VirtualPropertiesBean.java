/*
 * Loads and edits the settings of one vCenter connection (a Virtual record), the host group that
 * stands for it and the NSX manager linked to it. On every request processRequest reads the stored
 * records, the administrator list and duplicate security profile names into fields, and keeps the
 * loaded values in db-prefixed fields. On a postback by a user with the manage right it overlays
 * the form values, validates them in a fixed order and then runs at most one command: SAVE,
 * SYNCHRONIZE_NOW, TEST_NSX_CONNECTION, TEST_VCENTER_CONNECTION or REMOVE_NSX. SAVE may stop
 * halfway to show an NSX-V confirmation popup, and two hidden form fields carry state across that
 * extra round trip. The getters give the resulting fields to the page and mask passwords unless
 * new ones were typed; outcomes go through setMessage, and only a failed load throws.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.GenericVersion;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.NSXConfigureCommand;
import com.dranotix.manager.core.command.NSXUpdateDeploymentSpecCommand;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.NSXManager;
import com.dranotix.manager.core.db.NSXManagerPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.Virtual;
import com.dranotix.manager.core.db.VirtualPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.manager.core.virtual.NSXSync;
import com.dranotix.manager.core.virtual.VirtualConnection;
import com.dranotix.manager.core.virtual.VirtualSync;
import com.dranotix.manager.core.virtual.VirtualUtilities;
import com.dranotix.manager.core.virtualization.vmware.INSXRequest;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXErrorResponseException;
import com.dranotix.manager.core.virtualization.vmware.exceptions.NSXException;
import com.dranotix.manager.core.virtualization.vmware.nsx.NSXUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.messaging.ManagerMessages;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.login.FailedLoginException;

import org.apache.axis.AxisFault;
import org.apache.commons.lang.StringUtils;

/**
 * Keeps all page state in instance fields that start as empty strings, zero IDs and -1 ports; the
 * getters only show real data once processRequest has filled them, and after a postback they
 * return the edited values rather than the stored ones.
 */
public class VirtualPropertiesBean extends ScreenBean {
    /**
     * NSX is set when the stored Virtual reports isNSX, after a new registration during SAVE,
     * after a successful connection test, or when a changed address already has the service set
     * up. UNKNOWN is the default and is set again after REMOVE_NSX; isNSX() on the bean tests for
     * NSX only.
     */
    public static enum NSXStatus {
        NSX, UNKNOWN
    }

    
    
    /**
     * Read from the request but then replaced with the host group's own virtual ID during loading,
     * so the host group decides which Virtual record is edited and saved.
     */
    private Integer         virtualID                  = 0;
    private Integer         hostGroupID                = 0;
    /**
     * serverPortString keeps the port text exactly as typed so the form can show it again, and
     * serverPort holds its parsed value, set to -1 whenever the text does not parse as an integer.
     */
    private String          serverAddress              = "";
    private String          serverPortString           = "";
    private int             serverPort                 = -1;
    private String          name                       = "";
    private String          description                = "";
    private String          userName                   = "";
    /**
     * Decrypted vCenter password. It stays at its previous value, an empty string on a fresh bean,
     * when decryption throws. On postback it is replaced only when the posted text is not the
     * mask.
     */
    private String          password                   = "";
    /**
     * Turned on only when a postback carries a real password instead of the mask; getPassword then
     * echoes the typed value, and a successful SAVE turns it off again.
     */
    private boolean         passwordEditFlag           = false;
    /**
     * Values exactly as loaded from the Virtual record, kept apart from the edited fields so the
     * page can compare the two. A postback never changes them; only the NSX address, port text and
     * account are refreshed after a successful SAVE.
     */
    private String          dbServerAddress            = "";
    private String          dbServerPortString         = "";
    private String          dbUserName                 = "";
    /**
     * Edited NSX connection fields, laid out like the vCenter ones: nsxPortString is the typed
     * text and nsxPort its parsed value or -1.
     */
    private String          nsxAddress                 = "";
    private String          nsxPortString              = "";
    private int             nsxPort                    = -1;
    private String          nsxAccount                 = "";
    private String          nsxPassword                = "";
    private boolean         nsxPasswordEditFlag        = false;
    private String          dbNSXAddress               = "";
    private String          dbNSXPortString            = "";
    private String          dbNSXAccount               = "";
    /**
     * Appliance network fields. Each may be empty, and a non-empty value must pass the IP or
     * netmask check before any command runs.
     */
    private String          vmkVnicIP                  = "";
    private String          applianceIP                = "";
    private String          applianceNetmask           = "";
    private String          dbVMKVnicIP                = "";
    private String          dbApplianceIP              = "";
    private String          dbApplianceNetmask         = "";
    private NSXStatus       nsxStatus                  = NSXStatus.UNKNOWN;
    /**
     * Set only when SAVE stops to ask the user to confirm registration with a new NSX-V manager;
     * the page reads it through showNSXConfirmPopup().
     */
    private boolean         showNSXConfirmPopup        = false;
    /**
     * Computed from vCenter just before the confirmation popup and sent back through a hidden
     * input by formHiddenInputs, so the confirmed SAVE passes the same value to
     * NSXConfigureCommand without asking vCenter again.
     */
    private boolean         isNetworkFeatureAvailable  = false;
    /**
     * On load it is true exactly when the stored web server URL is non-empty; on postback it comes
     * from the form, and when false webserverUrl is cleared to an empty string.
     */
    private boolean         hostApplianceOnWebserver   = false;
    private String          webserverUrl               = "";
    private boolean         nsxPolicySync              = false;
    /**
     * Names that occur on more than one security profile. The set is rebuilt from all profiles on
     * every request, so each name appears once however often it repeats.
     */
    private Set<String>     duplicatePolicyNames       = new HashSet<String>();
    private String          dbWebserverUrl             = "";
    private boolean         clientPluginFlag           = false;
    private Integer         clientAdminID              = 0;
    /**
     * Administrators ordered by the Username column, loaded on every request to fill the client
     * plugin account choice.
     */
    private List<Administrator> administratorList      = null;
    private String          clientPassword             = "";
    /**
     * Carried in a hidden input so that a close requested on the SAVE that showed the NSX popup
     * still closes the dialog after the confirmed save.
     */
    private boolean         isClose                    = false; 
    /**
     * Set during SAVE only when an existing NSX address is changed to one that already has the
     * service configured; it tells the save transaction to consider deleting the old manager
     * record.
     */
    private boolean         checkNSXRecordRemoval      = false;

    public static final int DIALOG_DEFAULT_WIDTH       = 460;
    public static final int DIALOG_DEFAULT_HEIGHT      = 570;
    /**
     * Mask shown instead of a stored password. A posted password equal to this text is read as
     * unchanged, so the decrypted stored password stays in use.
     */
    public static final String DUMMY_PASSWORD= "********";
    public static final int APPLIANCE_LOCATION_MANAGER   = 1;
    public static final int APPLIANCE_LOCATION_WEBSERVER = 2;

    

    /**
     * Runs the whole request in two phases: loading, where any failure becomes a ModelException,
     * then postback handling, where every failure becomes a page message. Every path that does not
     * throw returns true, including validation failures.
     */
    @Override
    public boolean processRequest() throws ModelException {
        // The load uses its own short connection, closed before any postback work; the commands
        // below open fresh connections or transactions as they need them.
        try (TNConnection conn = context.beginConnection()) {
            administratorList = AdministratorPeer.doSelect(new Criteria().where(Administrator.getAdministratorWhere()).orderBy(Administrator.getSchemaTableStatic().get("Username"), true), conn);
            virtualID = getParameterAsInteger("virtualID");
            hostGroupID = getParameterAsInteger("hostGroupID");
            
            // When the request gives only a virtualID, the host group is found through that
            // Virtual; otherwise hostGroupID is taken from the request as given. For example
            // virtualID=5 with no hostGroupID edits the host group of Virtual 5.
            if( isParameterNull("hostGroupID") && !isParameterNull("virtualID")){              
                Virtual virtual = VirtualPeer.retrieveByPK(getParameterAsInteger("virtualID"), conn);                
                hostGroupID = virtual.getHostGroupID();
            } else {
                hostGroupID = getParameterAsInteger("hostGroupID");
            }
            // The view right on the host group is checked before any of its details are read, so a
            // caller without it gets the load failure and no data.
            checkUserCanViewHostGroup(hostGroupID, conn);

            HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, conn);
            
            // From here on virtualID is the host group's own link, whatever the request said, and
            // every later lookup and save uses this value.
            virtualID = hostGroup.getVirtualID();
            Virtual virtual = VirtualPeer.retrieveByPK(virtualID, conn);
            dbServerAddress = serverAddress = virtual.getServerAddress();
            serverPort = virtual.getServerPort();
            dbServerPortString = serverPortString = Integer.toString(serverPort);
            dbUserName = userName = virtual.getUserID();
            // A failed decryption is swallowed, so the password shows as blank and the
            // blank-password check will stop a SAVE until a new one is typed.
            try {
                password = Crypt.decrypt(virtual.getPassword(), ManagerGlobals.getPrivateKey(conn));
            }
            catch (Exception e){
               
            }

            clientAdminID = virtual.getClientAdminID();
            // A stored client administrator ID of 0 means the client plugin is off; any other ID
            // turns the flag on and loads its password.
            if (clientAdminID.intValue() == 0) {
                clientPluginFlag = false;
                this.clientPassword = "";
            }
            else {
                clientPluginFlag = true;
                try {
                    // Failure here is also swallowed and leaves clientPassword empty, which the
                    // client password check on SAVE then rejects while the plugin stays on.
                    clientPassword = Crypt.decrypt(virtual.getClientPassword(), ManagerGlobals.getPrivateKey(conn));
                }
                catch (Exception e) {
                    
                }               
            }
            
            dbNSXAddress = nsxAddress = virtual.getNSXAddress();
            nsxPort = virtual.getNSXPort();
            dbNSXPortString = nsxPortString = Integer.toString(nsxPort);
            dbNSXAccount = nsxAccount = virtual.getNSXUserID();
            try {           
                // As with the vCenter password, a failed decryption leaves nsxPassword empty;
                // canUpdateCertificate then returns false.
                nsxPassword = Crypt.decrypt(virtual.getNSXPassword(), ManagerGlobals.getPrivateKey(conn));
                
            }
            catch (Exception e){                
                
            }
            
            dbVMKVnicIP = vmkVnicIP = virtual.getVMKIP();
            dbApplianceIP = applianceIP = virtual.getDSVAIP();
            dbApplianceNetmask  = applianceNetmask = virtual.getSubNetMask(); 
            
            // Only the edited field gets the system default netmask; dbApplianceNetmask keeps the
            // stored empty value, so the page can tell a default from a saved mask.
            if(applianceNetmask.isEmpty())
            {
                applianceNetmask = Settings.loadSystemSettingAsString(SystemSettingHidden.applianceNetmask, conn); 
            }
            

            name = hostGroup.getName();
            description = hostGroup.getDescription();
            if (virtual.isNSX()) {
                nsxStatus = NSXStatus.NSX;
            }
            else {
                nsxStatus = NSXStatus.UNKNOWN;
            }
            
            // Both fields get the stored URL so a later SAVE can see whether the user changed it
            // and the deployment spec must be updated.
            webserverUrl = dbWebserverUrl = virtual.getWebServerUrlForAppliance();  
            hostApplianceOnWebserver = webserverUrl.length() > 0;
            nsxPolicySync = virtual.isNSXPolicySync();
            Set<String> securityProfileNames = new HashSet<String>();
            List<SecurityProfile> securityProfileList = SecurityProfilePeer.doSelect(new Criteria(), conn);
            
            // A name is recorded as a duplicate the second time it is seen. For names A, B, A, A
            // the set becomes {A}, with A added once.
            for (SecurityProfile securityProfile: securityProfileList) {
                String profileName = securityProfile.getName();
                if (securityProfileNames.contains(profileName)) {
                    duplicatePolicyNames.add(profileName);
                }
                securityProfileNames.add(profileName);
            }
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        }
        
        if (isPostback()) {          
            
            // Without the manage right none of the posted values are read, so the page keeps
            // showing the loaded data along with the rights error.
            if (canEdit()) {
                
                name = getParameterAsString("name");
                description = getParameterAsString("description");
                serverAddress = getParameterAsString("serverAddress");
                serverPortString = getParameterAsString("serverPort");
                userName = getParameterAsString("userName");
                String userPass = getParameterAsString("userPass");
                // Only a value other than the mask replaces the decrypted password; posting the
                // mask keeps the stored password for validation and saving.
                if(!userPass.equals(DUMMY_PASSWORD))
                {
                    passwordEditFlag = true;
                    password = userPass;
                }
                
                clientPluginFlag = getParameterAsBoolean("clientPluginFlag");
                clientAdminID = getParameterAsInteger("clientAdminID");
                clientPassword = getParameterAsString("clientPassword");
                nsxAddress = getParameterAsString("nsxAddress");
                nsxPortString = getParameterAsString("nsxPort");
                nsxAccount = getParameterAsString("nsxAccount");
                // These two arrive from the hidden inputs written by formHiddenInputs, restoring
                // the state of a SAVE that stopped for the NSX popup.
                this.isClose = getParameterAsBoolean("isClose");
                this.isNetworkFeatureAvailable = getParameterAsBoolean("isNetworkFeatureAvailable");
                String nsxPass = getParameterAsString("nsxPassword");
                if(!nsxPass.equals(DUMMY_PASSWORD))
                {
                    
                    nsxPasswordEditFlag = true;
                    nsxPassword = nsxPass;
                }
                
                // The URL field is read only while the checkbox is on; turning the checkbox off
                // clears the URL, and SAVE then treats that as a change from any stored URL.
                hostApplianceOnWebserver = getParameterAsBoolean("hostApplianceOnWebserver");
                if(hostApplianceOnWebserver)
                {
                    webserverUrl = getParameterAsString("webserverUrl");                  
                }
                else
                {
                    webserverUrl = "";                    
                }  
                nsxPolicySync = getParameterAsBoolean("nsxPolicySync");
                vmkVnicIP = getParameterAsString("vmkVnicIP");
                applianceIP = getParameterAsString("applianceIP");
                applianceNetmask = getParameterAsString("applianceNetmask");
                
                try {
                    // Any parse failure, such as an empty field or "44x3", gives -1, which then
                    // goes to the same port validation as an out-of-range number.
                    serverPort = Integer.parseInt(serverPortString);
                } catch (Exception ex) {
                    serverPort = -1;
                }

                try {
                    nsxPort = Integer.parseInt(nsxPortString);
                } catch (Exception ex) {
                    nsxPort = -1;
                }
                
                // After the page creates a new administrator, the command argument is taken as the
                // selected client administrator ID and the client password is cleared, so the
                // blank-password check needs a new one before a save.
                if(this.isCommand("ADMINISTRATOR_CREATED")) {
                    clientAdminID = this.getArgumentsAsInteger();   
                    clientPassword = "";
                }
                
                // The address and port are checked first; failures fall to the error messages at
                // the end of the method, and every command below runs only with a valid address
                // and port.
                if (serverAddress != null && ValidationUtilities.isValidHostnameOrIP(serverAddress, true)) {
                    if (ValidationUtilities.isValidPort(serverPort)) {
                        
                        // Exceptions from the duplicate check, such as an address that does not
                        // resolve, are ignored and validation goes on, so only a confirmed match
                        // blocks the request.
                        try (TNConnection conn = context.beginConnection()) {
                            if (isVCenterInformationDuplicate(conn)) {
                                setMessage(Severity.ERROR, rm.getString("error.virtualAddressInUse"));                            
                                return true;
                            }
                        }
                        catch (Exception e) {
                            //do nothing
                        }
                        
                        // The remaining checks run in order and the first failure sets its message
                        // and returns, so only one error is shown at a time.
                        if (name.length() == 0) {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_NAME_CANNOT_BE_BLANK.getString(locale));
                            return true;
                        }
                        
                        if (!ValidationUtilities.isValidName(name)) {
                            // The message is formatted with a fixed limit of 254 characters, while
                            // the description message below takes its limit from
                            // ValidationUtilities.
                            setMessage(Severity.ERROR, PlatformResources.ERROR_NAME_TOO_LONG.format(locale, new Object[]{254}));
                            return true;
                        }
                                          
                        if (!ValidationUtilities.isValidDescription(description)) {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_DESCRIPTION_TOO_LONG.format(locale, new Object[]{ValidationUtilities.MAX_DESCRIPTION_LENGTH}));
                            return true;
                        }
                        
                        if (userName.trim().length() == 0) {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_USERNAME_CAN_NOT_BE_BLANK.getString(locale));
                            return true;
                        }

                        // This checks the effective password, which is the decrypted stored one
                        // when the mask was posted, so editing other fields needs no new password.
                        if (password.trim().length() == 0) {
                            setMessage(Severity.ERROR, PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK.getString(locale));
                            return true;
                        }

                        // Client plugin details are required only while the plugin is enabled; an
                        // administrator ID that is null, zero or negative counts as not chosen.
                        if (clientPluginFlag) {
                            if (clientAdminID == null || clientAdminID.intValue() <= 0) {
                                setMessage(Severity.ERROR, rm.getString("error.invalidVIClientUsername"));
                                return true;
                            }

                            if (clientPassword.trim().length() == 0) {
                                setMessage(Severity.ERROR, rm.getString("error.viClientPasswordCanNotBeBlank"));
                                return true;
                            }
                        }
                        
                        // NSX fields are validated only when an address is given; with an empty
                        // address the account, port and password are not checked at all.
                        if (!nsxAddress.isEmpty()) {
                            if (!ValidationUtilities.isValidHostnameOrIP(nsxAddress, true)) {
                                setMessage(Severity.ERROR, rm.getString("error.invalidNSXAddress"));
                                return true;
                            }
                            
                            if (!ValidationUtilities.isValidPort(nsxPort)) {
                                setMessage(Severity.ERROR, rm.getString("error.invalidNSXPort"));
                                return true;
                            }
                            
                            if (nsxAccount.isEmpty()) {
                                setMessage(Severity.ERROR, PlatformResources.ERROR_USERNAME_CAN_NOT_BE_BLANK.getString(locale));
                                return true;
                            }
                            
                            if (nsxPassword.isEmpty()) {
                                setMessage(Severity.ERROR, PlatformResources.PASSWORD_ERROR_CANNOT_BE_BLANK.getString(locale));
                                return true;
                            }
                        }
                        
                        // The optional appliance addresses go through the same IP check with the
                        // same flags, while the netmask check passes false as the last flag.
                        if (!vmkVnicIP.isEmpty() && !ValidationUtilities.isValidIP(vmkVnicIP,false,true)) {
                            setMessage(Severity.ERROR, rm.getString("error.invalidIPAddress"));
                            return true;
                        }
                        
                        if (!applianceIP.isEmpty() && !ValidationUtilities.isValidIP(applianceIP,false,true)) {
                            setMessage(Severity.ERROR, rm.getString("error.invalidIPAddress"));
                            return true;
                        }
                        
                        if (!applianceNetmask.isEmpty() && !ValidationUtilities.isValidIP(applianceNetmask,false,false)) {
                            setMessage(Severity.ERROR, rm.getString("error.invalidSubnetMask"));
                            return true;
                        }
                        
                        // The strings are compared as typed, so a non-empty appliance IP must not
                        // be the exact text of the VMK vNIC IP.
                        if (!applianceIP.isEmpty() && applianceIP.equals(vmkVnicIP)) {
                            setMessage(Severity.ERROR, rm.getString("error.invalidIPSameAsVmk"));
                            return true;
                        }
                        
                        // Every command below, including the tests, runs only after all validation
                        // above has passed.
                        if (isCommand("SAVE")) {
                            
                            /* NSXManager nsxCurrent will contain the NSX instance specified in VirtualProperties (before changes are saved).
                             * If no NSX instance was specified in VirtualProperties, nsxCurrent = null
                             */
                            
                            /* NSXManager nsxManagerToUpdate will contain the NSX instance that was specified with the user entered nsxAddress.
                             * This will either be the new NSX instance, or a reference to the existing NSX instance that was changed.
                             */
        
                            NSXManager nsxCurrent = null;                           
                            NSXManager nsxManagerToUpdate = null;
                            
                            // SAVE first works out which NSX manager to keep or contact, talking
                            // to NSX before any database write, and only then saves everything in
                            // one transaction. Each early return leaves the database untouched.
                            try {
                                // Get NSX instance that is currently associated to selected vCenter
                                try (TNConnection conn = context.beginConnection()) {
                                    // The Virtual is read again here, in case its NSX link changed
                                    // since the page was loaded, to find the manager currently
                                    // linked.
                                    Virtual virtualCurrent = VirtualPeer.retrieveByPK(virtualID, conn);
                                    if (virtualCurrent.isNSX()) {
                                        nsxCurrent = NSXUtilities.getNSXManagerFromVirtual(virtualCurrent, conn);
                                    }
                                } catch (Exception e) {
                                    log.error("Unable to find related vCenter records: ", e);
                                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                                    return true;
                                }
                                
                                // Blanking the address while a manager is linked is refused;
                                // detaching is done only by REMOVE_NSX.
                                if (StringUtils.isEmpty(nsxAddress)) {
                                   if (nsxCurrent != null) {
                                       setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_ENABLE_TO_BLANK_NSX.getString(locale));
                                       return true;
                                   }
                                }
                                else
                                {
                                    // Get NSX instance that the user entered
                                    try (TNConnection conn = context.beginConnection()) {
                                        // A linked NSX-V manager is always updated in place.
                                        // Otherwise a stored manager with the entered address is
                                        // reused, and a new NSXManager record is made only when
                                        // none matches.
                                        if (nsxCurrent != null && nsxCurrent.isNSXV()) {
                                            nsxManagerToUpdate = nsxCurrent;
                                        } else {
                                            nsxManagerToUpdate = NSXUtilities.getNSXManagerFromAddress(nsxAddress, conn);
                                        }
                                        if (nsxManagerToUpdate == null) {
                                            /* No NSX instance in DB that matches user entered address:
                                             * It is a new instance, create a new NSXManager instance.
                                             */
                                            nsxManagerToUpdate = new NSXManager();
                                        }
                                    }
            
                                    GenericVersion minimumVersionForNSX = null;
            
                                    // NSX type 1 is NSX-V, type 2 is NSX-T; error code 8 means retry as NSX-T
                                    try {
                                        // getNSXVersion reports failures as NSXException; any
                                        // error code other than 8 is rethrown and ends in the
                                        // NSXException handler below, which names the entered
                                        // address.
                                        nsxManagerToUpdate.setNSXVersion(VirtualUtilities.getNSXVersion(nsxAddress, nsxPort, nsxAccount,
                                                nsxPassword, 1, this.context));
                                        nsxManagerToUpdate.setNSXType(1);
                                        minimumVersionForNSX = NSXUtilities.MINIMUM_VERSION_FOR_NSX_V;
                                    } catch (NSXException e) {
                                        if (e.getErrorCode() != 8) {
                                            throw e;
                                        } else {
                                            nsxManagerToUpdate.setNSXVersion(VirtualUtilities.getNSXVersion(nsxAddress, nsxPort, nsxAccount,
                                                    nsxPassword, 2, this.context));
                                            nsxManagerToUpdate.setNSXType(2);
                                            minimumVersionForNSX = NSXUtilities.MINIMUM_VERSION_FOR_NSX_T;
                                        }
                                    }
            
                                    // The detected version is compared with the minimum for
                                    // whichever type answered, so an NSX-T manager is held to the
                                    // NSX-T minimum and never to the NSX-V one.
                                    if (nsxManagerToUpdate.getNSXVersion().compareTo(minimumVersionForNSX) < 0) {
                                        setMessage(Severity.ERROR, rm.getString("error.invalidNSXVersion"));
                                        return true;
                                    }
            
                                    // This branch covers a Virtual with no linked manager, or a
                                    // linked manager with an empty address; both are treated as a
                                    // first registration.
                                    if (nsxCurrent == null || StringUtils.isEmpty(nsxCurrent.getNSXAddress())) {
                                        /* User is saving a new, or changing to a new NSX address */
            
                                        if (nsxManagerToUpdate.isNSXV() && !"DONSXREGISTRATION".equals(this.getArgumentsAsString())) {
                                            // First pass for NSX-V: work out network feature
                                            // availability from vCenter, raise the popup and
                                            // return without saving. The confirmed resubmission
                                            // carries DONSXREGISTRATION and skips this block.
                                            isNetworkFeatureAvailable = VirtualUtilities.isNSXVNetworkFeatureAvailable(serverAddress, serverPort,
                                                    userName, password, this.context);
                                            showNSXConfirmPopup = true;
                                            
                                            // A close requested on this first pass is kept in
                                            // isClose, which travels in a hidden field so the
                                            // confirmed save can close the dialog.
                                            if("CLOSE".equals(this.getArgumentsAsString()))
                                            {	                                	
                                                this.isClose = true;
                                            }                                    
                                            
                                            return true;                                    
                                        }
            
                                        /* Register with NSX for a new instance, or for NSX-V once the user has confirmed the registration. */
                                        if (nsxManagerToUpdate.getNSXManagerID() == null || nsxManagerToUpdate.getNSXManagerID().equals(NSXManager.NSX_ID_NONE) || nsxManagerToUpdate.isNSXV()) {
                                            if (webserverUrl != null && !webserverUrl.equals("") && !webserverUrl.toLowerCase().startsWith("http://") && !webserverUrl.toLowerCase().startsWith("https://") ) {
                                                setMessage(Severity.ERROR, rm.getString("virtualProperties.nsx.badUrl"));
                                                return true;
                                            }
                                            // A fresh token is made for every registration and
                                            // stored on the manager only after the configure
                                            // command returns, so a failed command leaves the
                                            // manager without a new token.
                                            String token = new GUIDGenerator().toString();
                                            NSXConfigureCommand nsxConfigureCommand = new NSXConfigureCommand(nsxAddress, nsxPort, nsxAccount,
                                                    nsxPassword, this.context.getTenantInfo().getTenantGUID(), token,
                                                    isNetworkFeatureAvailable, nsxManagerToUpdate.getNSXType(), this.context);
                                            // The command contacts NSX before the database
                                            // transaction starts; if it throws, one of the catch
                                            // blocks below reports it and nothing is written.
                                            nsxConfigureCommand.execute();
                                            nsxManagerToUpdate.setCallbackToken(token);
                                            nsxManagerToUpdate.setNSXServiceProfileID(nsxConfigureCommand.getNSXServiceProfileID());
                                            nsxManagerToUpdate.setNSXNetworkFeatureAvailable(isNetworkFeatureAvailable);
                                            this.nsxStatus = NSXStatus.NSX;
                                        }
                                    } else {
            
                                        /* User is changing an existing NSX address */
            
                                        if (nsxCurrent.isNSX()) {
                                            // Addresses are compared ignoring case, so changing
                                            // "NSX.example" to "nsx.example" is not treated as a
                                            // move and needs no check on the new address.
                                            if (!nsxCurrent.getNSXAddress().equalsIgnoreCase(nsxAddress)) {
                                                try {
                                                    // Attempt to query specified NSX instance; this fails if the
                                                    // user entered address does not already have DSM configuration.
                                                    INSXRequest nsxRequest = VirtualUtilities.openNSXConnection(nsxAddress, nsxPort, nsxAccount,
                                                            nsxPassword, nsxManagerToUpdate.getNSXType());
                                                    // The check throws when the new address has no
                                                    // existing configuration, which ends the save with
                                                    // an error before anything is written.
                                                    nsxRequest.nsxCheckServiceManagerExisted(this.context);
                                                    // Only set this value if DSM exists at the user entered NSX address
                                                    nsxStatus = NSXStatus.NSX;
            
                                                    /*
                                                     * Boolean value that indicates if NSX record removal needs checking (for potential
                                                     * dissociation/delete in update handling).
                                                     */
                                                    checkNSXRecordRemoval = true;
                                                } catch (Exception ex) {
                                                    log.info("NSX address change attempt failed because new address does not have DSM configuration installed.");
                                                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE_NSX.getString(locale));
                                                    return true;
                                                }
                                            }
                                        }
                                        // Keeps the callback token, service profile and network
                                        // feature flag of the linked NSX-V manager, so its
                                        // existing registration stays in effect.
                                        if (nsxCurrent.isNSXV()) {
                                            /*
                                             * Save the values that are being kept associated with the same vCenter instance.
                                             */
                                            nsxManagerToUpdate.setCallbackToken(nsxCurrent.getCallbackToken());
                                            nsxManagerToUpdate.setNSXServiceProfileID(nsxCurrent.getNSXServiceProfileID());
                                            nsxManagerToUpdate.setNSXNetworkFeatureAvailable(nsxCurrent.isNSXNetworkFeatureAvailable());
                                        }
                                    }
                                }

                                // All database changes of SAVE happen in this one transaction; any
                                // exception before the commit leaves the Virtual, NSX manager and
                                // host group as they were.
                                try (TNTransaction tran = context.beginTransaction()) {
                                    boolean deploymentSpecChanged = false;
                                    Virtual virtual = VirtualPeer.retrieveByPK(virtualID, tran);
                                    virtual.setHostGroupID(hostGroupID);                    
                                    virtual.setServerAddress(serverAddress);
                                    virtual.setServerPort(serverPort);
                                    virtual.setUserID(userName);
                                    // Only a non-empty password is encrypted and stored; the
                                    // validation above already refuses a blank one.
                                    if (password.length() > 0) {
                                        virtual.setPassword(Crypt.encrypt(password, ManagerGlobals.getPrivateKey(tran)));
                                    }                   
                                    // Contacts vCenter for its version and build inside the open
                                    // transaction; any failure there is only logged, so the save
                                    // goes on without them.
                                    setVCenterInfo(virtual);
                                    
                                    // Turning the plugin off stores administrator 0 and an empty
                                    // password, which the next load reads back as plugin off.
                                    if (clientPluginFlag) {
                                        virtual.setClientAdminID(this.clientAdminID);
                                        if (clientPassword.length() > 0) {
                                            virtual.setClientPassword(Crypt.encrypt(this.clientPassword, ManagerGlobals.getPrivateKey(tran)));
                                        }
                                    }
                                    else {
                                        virtual.setClientAdminID(0);
                                        virtual.setClientPassword("");
                                    }
        
                                    // The manager is saved before the Virtual so that the ID it
                                    // receives on save can be stored on the Virtual.
                                    if (nsxAddress != null && !nsxAddress.isEmpty()) {
                                        nsxManagerToUpdate.setNSXAddress(nsxAddress);
                                        nsxManagerToUpdate.setNSXPort(nsxPort);
                                        nsxManagerToUpdate.setNSXUserID(nsxAccount);
                                        nsxManagerToUpdate.setNSXPassword(Crypt.encrypt(nsxPassword, ManagerGlobals.getPrivateKey(tran)));
                                        nsxManagerToUpdate.setWebServerUrlForAppliance(webserverUrl);
                                        // The URL format is checked again because this path also
                                        // covers managers that were not newly registered above.
                                        if (nsxStatus == NSXStatus.NSX) {
                                            if (webserverUrl != null && !webserverUrl.equals("") && !webserverUrl.toLowerCase().startsWith("http://") && !webserverUrl.toLowerCase().startsWith("https://") ) {
                                                setMessage(Severity.ERROR, rm.getString("virtualProperties.nsx.badUrl"));
                                                return true;
                                            }
                                            if (webserverUrl != null && !webserverUrl.equals(dbWebserverUrl)) {
                                                deploymentSpecChanged = true;
                                            }
                                            nsxManagerToUpdate.setNSXPolicySync(nsxPolicySync);
                                        }
                                        nsxManagerToUpdate.save(tran);
                                        virtual.setNSXManagerID(nsxManagerToUpdate.getNSXManagerID());
                                    }
        
                                    virtual.setVMKIP(vmkVnicIP);
                                    virtual.setDSVAIP(applianceIP);
                                    virtual.setSubNetMask(applianceNetmask);
                                    
                                    // The old manager is dropped only after its address moved to
                                    // one with existing configuration and a different record was
                                    // picked; the references are compared, not IDs.
                                    if (checkNSXRecordRemoval && nsxCurrent != nsxManagerToUpdate) {
                                        // An NSX-V manager is always removed, any other only when
                                        // isNSXManagerRemovable allows it. Failure to undo the
                                        // service on NSX is only logged, and the record is deleted
                                        // anyway.
                                        if (NSXUtilities.isNSXManagerRemovable(nsxCurrent.getNSXManagerID(), tran) || nsxCurrent.isNSXV()) {
                                            try {
                                                // Remove the DSM settings from the previous NSX instance
                                                NSXUtilities.removeNSXService(nsxCurrent, false, null, tran, this.context);
                                            } catch (Exception e) {
                                                log.warn("Unable to remove DSM settings from NSX", e);
                                            }
                                            nsxCurrent.delete(tran);
                                        }
                                    }
                                    
                                    // The host group is saved and audited only when something
                                    // changed; a parent host group is always cleared, so this
                                    // group is moved to top level on save.
                                    boolean hostGroupChanged = false;
                                    HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, tran);
                                    if (!hostGroup.getName().equals(name)) {
                                        hostGroup.setName(name);
                                        hostGroupChanged = true;
                                    }
                                    if (!hostGroup.getDescription().equals(description)) {
                                        hostGroup.setDescription(description);
                                        hostGroupChanged = true;
                                    }
                                    if (hostGroup.getParentHostGroupID() != null) {
                                        hostGroup.setParentHostGroup(null);
                                        hostGroupChanged = true;
                                    }
                                    if (!hostGroup.getVirtualID().equals(virtualID)) {
                                        hostGroup.setVirtualID(virtualID);
                                        hostGroupChanged = true;
                                    }
                                    // validate throws ValidationException, which is reported by
                                    // its handler below and leaves the transaction uncommitted.
                                    virtual.validate();
                                    virtual.save(tran);
                                    virtual.auditUpdated(tran);
                                    if (hostGroupChanged) {
                                        hostGroup.validate(tran);
                                        hostGroup.save(tran);
                                        hostGroup.auditUpdated(tran);                            
                                    }                       
                                    // Everything below runs after the commit, so a failure in the
                                    // spec update below is reported by the catch blocks while the
                                    // saved data stays.
                                    context.commit(tran);
        
                                    // Refreshes the db-prefixed NSX values from the saved record
                                    // so the page compares further edits with what was just
                                    // stored.
                                    dbNSXAddress = virtual.getNSXAddress();
                                    nsxPort = virtual.getNSXPort();
                                    dbNSXPortString = Integer.toString(nsxPort);
                                    dbNSXAccount = virtual.getNSXUserID();
        
                                    passwordEditFlag  = false;
                                    nsxPasswordEditFlag = false;
        
                                    // Runs only when the URL changed and the Virtual now reports
                                    // NSX, using the account and port just saved and the password
                                    // still in the bean.
                                    if (deploymentSpecChanged && virtual.isNSX()) {
                                        INSXRequest nsxRequest = VirtualUtilities.openNSXConnection(dbNSXAddress, nsxPort, dbNSXAccount, nsxPassword, virtual.getNSXType());
                                        NSXUpdateDeploymentSpecCommand command = new NSXUpdateDeploymentSpecCommand(virtual.getVirtualID(), nsxRequest, this.context);                            
                                        command.execute();
                                    }
                                    
                                    // Sends a manager message with the virtual ID so that its
                                    // virtual thread is restarted with the new settings.
                                    ManagerMessages.createManagerMessage(ManagerMessages.Type.RESTART_VIRTUAL_THREAD, null, String.valueOf(virtual.getVirtualID()), this.context);
                                    this.onloadPostOpener();
                                    
                                    // The dialog closes when this request or the first pass that
                                    // raised the NSX popup asked for it; otherwise it stays open
                                    // and is marked unchanged.
                                    if("CLOSE".equals(this.getArgumentsAsString()) || isClose)
                                    {
                                    	this.onloadClose();
                                    }
                                    else
                                    {
                                    	setChanged(false);
                                    }
                                }
                                return true;
                            } catch (CertificateException ex) {
                                // These handlers are reached by SAVE only; each turns one kind of
                                // failure into its own message, in the order Java matches them.
                                setMessage(Severity.ERROR, rm.getString("all.nsx.certificateRequired"));
                                return true;
                            } catch (FailedLoginException ex) {
                                setMessage(Severity.ERROR, rm.getString("error.invalidNSXCredential"));
                                return true;
                            } catch (NSXException ex) {
                                setMessage(Severity.ERROR, rm.format("error.unableToEstablishNSXConnection", new Object[]{nsxAddress}));
                                return true;
                            } catch (ValidationException ex) {
                                setMessage(Severity.ERROR, ex.getMessage(locale));
                                return true;
                            } catch (NSXErrorResponseException ex) {
                                log.error("Error configuring to NSX: ", ex);
                                String errorMessage = null;
                                // getHostNameForPortConcat prepares the address for joining with
                                // ":" and the port, and the result is put into each message below.
                                String hostAndPort = StringUtilities.getHostNameForPortConcat(nsxAddress) + ":" + nsxPort;
                                // Only the first reported error is used to pick a message. Codes
                                // 210, 1803 and 42231 get their own detail text, and any other
                                // code or an empty error list gets the generic message.
                                if (ex.getErrors() != null && ex.getErrors().size() > 0) {
                                    switch (ex.getErrors().get(0).getCode()) {
                                        case 210:
                                            errorMessage = rm.format("error.unableToConfigureNSXWithDetail",
                                                    new Object[]{hostAndPort, rm.getString("error.unableToConfigureNSX.210")});
                                            break;
                                        case 1803:
                                            errorMessage = rm.format("error.unableToConfigureNSXWithDetail",
                                                    new Object[]{hostAndPort, rm.getString("error.unableToConfigureNSX.1803")});
                                            break;
                                        case 42231:
                                            errorMessage = rm.format("error.unableToConfigureNSXWithDetail",
                                                    new Object[]{hostAndPort, rm.getString("error.unableToConfigureNSX.42231")});
                                            break;
                                        default:
                                            errorMessage = rm.format("error.unableToConfigureNSX", new Object[]{hostAndPort});
                                            break;
                                    }
                                } else {
                                    errorMessage = rm.format("error.unableToConfigureNSX", new Object[]{hostAndPort});
                                }
                                setMessage(Severity.ERROR, errorMessage);
                                return true;
                            } catch (Exception e) {
                                // An integrity constraint failure is shown as a warning with this
                                // message; any other failure is logged and shown as the generic
                                // save error.
                                if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                                    setMessage(Severity.WARNING, rm.getString("error.scheduledTaskNameInUse"));
                                    return true;
                                }
                                log.error("Unable to save: ", e);
                                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                                return true;
                            }
                        } else if (isCommand("SYNCHRONIZE_NOW")) {
        
                            // Records a sync-requested system event, then runs the vCenter sync by
                            // host group and the NSX sync by the host group's virtual ID. If
                            // reading the host group fails, neither sync runs.
                            try {
                                Integer hostGroupVirtualID = Integer.valueOf(0);
                                try (TNConnection conn = context.beginConnection()) {
                                    HostGroup hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, conn);
                                    SystemEventPeer.saveEvent(SystemEvent.Type.VIRTUAL_SYNC_REQUESTED, Virtual.class, virtualID, hostGroup.getName(), new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.virtualSyncRequested", new Object[]{hostGroup.getName()}), conn);
                                    hostGroupVirtualID = hostGroup.getVirtualID();
                                }
        
                                // Runs after the event connection is closed; a failure in either
                                // sync gives the single synchronize error message.
                                VirtualSync.doLockedSync(hostGroupID, true, context);
                                NSXSync.doLockedNSXSync(hostGroupVirtualID, context);
                                setMessage(Severity.CHECK, rm.getString("all.virtual.synchronizeComplete"));
                            }
                            catch (Exception ex) {
                                setMessage(Severity.ERROR, rm.getString("error.unableToSynchronizeVirtual"));                        
                            }
                        } 
                        else if (isCommand("TEST_NSX_CONNECTION")) {                                       
                      
                            // Probes NSX the same way as SAVE, type 1 first and type 2 on error
                            // code 8, but saves nothing; only nsxStatus changes for the page.
                            try {
                                try {
                                    String nsxVersion = "";
                                    try {
                                        //checking for NSX-v
                                        nsxVersion = VirtualUtilities.getNSXVersion(this.nsxAddress, this.nsxPort, this.nsxAccount, this.nsxPassword, 1, this.context);
                                        // The minimum version is compared only on the type 1 path;
                                        // when type 2 answers, its version is not compared here.
                                        if (new GenericVersion(nsxVersion).compareTo(NSXUtilities.MINIMUM_VERSION_FOR_NSX_V) < 0)
                                        {
                                            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidNSXVersion"));
                                        }                                
                                        this.nsxStatus = NSXStatus.NSX;
                                    }
                                    catch (NSXException e)
                                    {
                                        if (e.getErrorCode() == 8)
                                        {
                                            //checking for NSX-t
                                            nsxVersion = VirtualUtilities.getNSXVersion(this.nsxAddress, this.nsxPort, this.nsxAccount, this.nsxPassword, 2, this.context);                                    
                                            this.nsxStatus = NSXStatus.NSX;
                                        }
                                        else
                                        {
                                            throw e;
                                        }
                                    }                                                                                                                                 
                                } catch(CertificateException ex) {
                                    throw new ValidationException(new Resource(CoreNamespace.CNS, "all.nsx.certificateRequired")); 
                                } catch(FailedLoginException ex) {
                                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidNSXCredential")); 
                                } catch (ValidationException ex) {
                                    throw ex;
                                } catch (Exception ex) {
                                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.unableToEstablishNSXConnection", new Object[]{nsxAddress}));
                                }
                                
                                // Shown only when one of the two probes succeeded, naming the
                                // address that was tested.
                                setMessage(Severity.CHECK, rm.format("all.nsx.testConnectionSucceeded", new Object[]{nsxAddress}));                      
                            } catch (ValidationException ex) {
                                setMessage(Severity.ERROR, ex.getMessage(locale));
                                return true;
                            }
                        }
                        else if (isCommand("TEST_VCENTER_CONNECTION")) {                                       
                            
                            try {
                                try {
                                    // Only tests the entered vCenter credentials; nothing is saved
                                    // and the loaded values stay as they were.
                                    VirtualUtilities.testConnection(serverAddress, serverPort, userName, password, this.context);       
                                } catch (AxisFault ex) {
                                    // For an Axis fault, the wrapped detail decides the message:
                                    // an SSL handshake caused by a certificate problem, any other
                                    // handshake failure, or a generic connection error.
                                    Throwable rootCause = ex.detail;
                                    if (rootCause instanceof SSLHandshakeException) {
                                        if (rootCause.getCause() instanceof CertificateException) {
                                            // A ValidationException thrown inside this catch block
                                            // is not caught by the sibling catch below, so it goes
                                            // straight to the outer handler without a log entry.
                                            throw new ValidationException(new Resource(CoreNamespace.CNS, "all.virtual.certificateRequired"));   
                                        } else {
                                            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.sslHandshakeException"));
                                        }                                                                             
                                    }
                                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.unableToEstablishVirtualConnection", new Object[]{serverAddress}));
                                } catch (Exception ex) {      
                                    // Any other failure is logged with its message, or with its
                                    // toString when the message is null, and reported with the
                                    // generic connection error.
                                    String msgDetail = ex.getMessage();
                                    String reason =  (msgDetail == null) ? ex.toString() : msgDetail;
                                    log.warn("Could not connect with " + serverAddress + " Reason: " + reason );                                                                                     
                                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.unableToEstablishVirtualConnection", new Object[]{serverAddress}));
                                }
                            } catch (ValidationException ex) {
                                setMessage(Severity.ERROR, ex.getMessage(locale));
                                return true;
                            } 
                            
                            setMessage(Severity.CHECK, rm.format("all.virtual.testConnectionSucceeded", new Object[]{serverAddress}));
                        } else if (isCommand("REMOVE_NSX")) {
                            // Detaches the NSX manager in its own transaction. If the Virtual has
                            // no manager it is still saved and audited unchanged.
                            try {
                                try (TNTransaction trans = context.beginTransaction()) {
                                    Virtual virtual = VirtualPeer.retrieveByPK(virtualID, trans);
        
                                    if(virtual.isNSX()) {
                                        NSXManager nsxToRemove = NSXManagerPeer.retrieveByPK(virtual.getNSXManagerID(), trans);
                                        
                                        // The same removal rule as SAVE: NSX-V managers are always
                                        // removed, others only when isNSXManagerRemovable allows
                                        // it.
                                        if (NSXUtilities.isNSXManagerRemovable(nsxToRemove.getNSXManagerID(), trans) || nsxToRemove.isNSXV()) {                                            
                                            try {
                                                NSXUtilities.removeNSXService(nsxToRemove, false, null, trans, this.context);
                                            } catch (Exception e) {
                                                // A failed deregistration is shown as a warning but
                                                // does not stop the record from being deleted and
                                                // the Virtual from being detached.
                                                setMessage(Severity.WARNING, rm.getString("error.nsxFailedToDeregister"));
                                                log.warn("Unable to remove DSM settings from NSX", e);
                                            }
                                            nsxToRemove.delete(trans);
                                        }
                                        virtual.setNSXManagerID(NSXManager.NSX_ID_NONE);
                                    }                            
                                    virtual.save(trans);
                                    virtual.auditUpdated(trans);                       
                                    context.commit(trans);
        
                                    
                                    // These resets run only after a successful commit, so the form
                                    // then shows the NSX section as empty.
                                    nsxAddress = "";
                                    nsxPort = 443;
                                    nsxAccount = "";
                                    nsxPassword = "";
                                    nsxPasswordEditFlag  = false;
                                    this.nsxStatus = NSXStatus.UNKNOWN;
                                    setChanged(false);
                                }
        
                            } catch (Exception e) {
                                if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                                    setMessage(Severity.WARNING, rm.getString("error.scheduledTaskNameInUse"));
                                } else {
                                    log.error("Unable to save: ", e);
                                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE_NSX.getString(locale));
                                }
                            }
                        }
                    
                    } else {
                        // Reached for a valid address with an invalid port, including one that did
                        // not parse and became -1.
                        setMessage(Severity.ERROR, rm.getString("error.invalidServerPort"));
                    }
                } else {
                    setMessage(Severity.ERROR, rm.getString("error.invalidServerAddress"));
                }
            } else {
                // A postback without the manage right only shows this error; the loaded values are
                // shown and nothing is changed.
                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            }
        }
          
        // Also returned for a plain page load with no postback, after loading alone.
        return true;
    }

   
    
    @Override
    public String getTitle() {
        // Uses the name from the form after a postback, so the title follows an edited name even
        // when the save fails.
        return rm.format("virtualProperties.title", new Object[]{name});
    }   
    
    public Integer getVirtualID()
    {
        return virtualID;
    }
    
    public Integer getHostGroupID()
    {
        return hostGroupID;
    }
    
    /**
     * Edit rights mean the MANAGE_VIRTUAL right; the postback handling needs it before it reads
     * any form value.
     */
    public boolean canEdit() {
        return can(Rights.Right.MANAGE_VIRTUAL);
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

    public String getDbServerAddress() {
        return dbServerAddress;
    }
    
    public String getServerPort() {
        return serverPortString;
    }

    public String getDbServerPort() {
        return dbServerPortString;
    }
    
    public String getUserName() {
        return userName;
    }
    
    public String getDbUserName() {
        return dbUserName;
    }
        
    /**
     * Gives the typed password back to the form only while it is being edited; otherwise an empty
     * password shows as empty and any other as the mask, so the stored password never reaches the
     * page.
     */
    public String getPassword() {
       
        if (passwordEditFlag) {
            return password;
        }
        else {
            return (password.length() == 0) ? "" : DUMMY_PASSWORD;
        }
    }

    /**
     * Based on the current password field, not a stored copy: after the user types a new password
     * this still returns the mask.
     */
    public String getDbPassword() {
        return (password.length() == 0) ? "" : DUMMY_PASSWORD;
    }
    
    public String getNSXAddress() {
        return nsxAddress;
    }
    
    public String getDbNSXAddress() {
        return dbNSXAddress;
    }
    
    public String getNSXPort() {
        return nsxPortString;
    }
    
    public String getDbNSXPort() {
        return dbNSXPortString;
    }
    
    public String getNSXAccount() {
        return nsxAccount;
    }
    
    public String getDbNSXAccount() {
        return dbNSXAccount;
    }
    
    
    /**
     * Same masking rule as getPassword, driven by nsxPasswordEditFlag.
     */
    public String getNSXPassword() {
        if (nsxPasswordEditFlag) {
            return nsxPassword;
        }
        else {
            return (this.nsxPassword.length() == 0) ? "" : DUMMY_PASSWORD;
        }
    }

    public String getDbNSXPassword()    {
        
        return (this.nsxPassword.length() == 0) ? "" : DUMMY_PASSWORD;
    }
    // Certificate fetching is only allowed once the NSX settings are saved
    public boolean canUpdateCertificate()
    {
        // Checks the stored address, port text and account, but the password held in the bean; any
        // empty one means false.
        if(this.dbNSXAddress.isEmpty()) {
            return false;
        }
        
        if(this.dbNSXPortString.isEmpty()) {
            return false;
        }
        
        if(this.dbNSXAccount.isEmpty()) {
            return false;
        }
        
        if(this.nsxPassword.isEmpty()) {
            return false;
        }
                
        return true;
        
    }
    
    public String getVmkVnicIP() {
        return this.vmkVnicIP;
    }
    
    public String getDbVMKVnicIP() {
        return dbVMKVnicIP;
    }
    
    public String getApplianceIP() {
        return this.applianceIP;
    }
    
    public String getDbApplianceIP() {
        return dbApplianceIP;
    }
    
    public String getApplianceNetmask() {
        return this.applianceNetmask;
    }
    
    public String getDbApplianceNetmask() {
        return dbApplianceNetmask;
    }
    
    public boolean isNSX() {
        return this.getNSXStatus() == NSXStatus.NSX;
    }
    
    public NSXStatus getNSXStatus() {
        return this.nsxStatus;
    }
    
    public String getWebserverUrl() {
        return this.webserverUrl;
    }
    
    public boolean getHostApplianceOnWebserver() {
        return this.hostApplianceOnWebserver;
    }
    
    public boolean isNSXPolicySync() {
        return this.nsxPolicySync;
    }
    
    /**
     * True when at least one security profile name was seen more than once during loading.
     */
    public boolean hasDuplicatePolicyNames() {
        return !this.duplicatePolicyNames.isEmpty();
    }
    
    public List<String> getDuplicatePolicyNames() {
        // Returns a new list each call: names are HTML-encoded first and then sorted, so the order
        // follows the encoded text; for example "B&C" is listed as "B&amp;C".
        List<String> list = new ArrayList<String>();
        for (String policyName : this.duplicatePolicyNames) {
            list.add(EncodingUtilities.encodeHTML(policyName));
        }
        Collections.sort(list);
        return list;
    }
    
    public String getManagerString() {
        
        return rm.getString("virtualProperties.nsx.fieldset.server");      
        
    }

    public Boolean getClientPluginFlag() {
        return clientPluginFlag;
    }

    public List<Administrator> getAdministratorList() {
        return administratorList;
    }    
    
    /**
     * String.valueOf on a null ID gives the text "null", which can happen when the posted
     * administrator field could not be read as an integer.
     */
    public String getClientAdminID() {
        return String.valueOf(this.clientAdminID);
    }
        
    public String getClientPassword() {
        return clientPassword;
    }

    public boolean isSingleUser() {
        return ManagerGlobals.isSingleUser();
    }    
    
    public String getNSXFeatureMessage()    
    {
        // The feature message is built from the stored isNetworkFeatureAvailable, which SAVE sets
        // just before it raises the NSX popup.
        return VirtualUtilities.getNSXSecurityFeatureMessages(this.isNetworkFeatureAvailable, this.rm);
    }
    
    public boolean showNSXConfirmPopup()
    {
        return this.showNSXConfirmPopup;
    }
    
    /**
     * Adds the two round-trip values after the base class fields; with a null map nothing is added
     * and the base method is not called.
     */
    @Override
    public void formHiddenInputs(Map<String,String> fields)
    {
        
        if (fields!=null)
        {
            super.formHiddenInputs(fields);
            fields.put("isNetworkFeatureAvailable", String.valueOf(this.isNetworkFeatureAvailable));
            fields.put("isClose", String.valueOf(this.isClose));
        }
        
    }
    
    /**
     * Fills the Virtual's version and build from the edited server fields of the bean, not from
     * the Virtual itself. Any connection failure is only logged, leaving version and build as they
     * were, and the connection is passed to disconnect in every case.
     */
    private void setVCenterInfo(Virtual virtual)
    {
        // populate the virtual version field from vCenter
        if(virtual == null)
        {
            return;
        }
        
        VirtualConnection virtualConnection = null;
        
        try {            
            virtualConnection=VirtualUtilities.openConnection(serverAddress, serverPort, userName, password, this.context);     
            virtual.setVersion(VirtualUtilities.getVCenterVersion( virtualConnection));     
            virtual.setBuild(VirtualUtilities.getVCenterBuild( virtualConnection));            
        }
        catch (Exception e)
        {
            // With debug logging on, the full exception is logged at warn level; otherwise only
            // its message is.
            if(log.isDebugEnabled())
            {
                log.warn("Failed to open a VirtualConnection: " , e);
            }
            else
            {
                log.warn("Failed to open a VirtualConnection: " + e.getMessage());
            }
        }
        finally
        {
            VirtualUtilities.disconnect(virtualConnection);
        }  
    }
    
    private boolean isVCenterInformationDuplicate(TNConnection conn) throws UnknownHostException, SQLException {
        InetAddress addr1 = InetAddress.getByName(this.serverAddress);
        int port1 = this.serverPort;
        InetAddress addr2;
        int port2;
        List<Virtual> virtualList = VirtualPeer.doSelect(new Criteria(), conn);
        for (Virtual v : virtualList) {
            // The record being edited is skipped, so saving without changing the address is never
            // reported as its own duplicate.
            if (v.getVirtualID().equals(virtualID)) {
                continue;
            }
            addr2 = InetAddress.getByName(v.getServerAddress());
            port2 = v.getServerPort();
            boolean isDuplicateVcenterEndpoing = addr1.equals(addr2);
            // In environment 2 the port is compared as well, so the same address with another port is allowed
            if (Settings.loadSystemSettingAsInt(SystemSettingHidden.environment, this.context) == 2) {
                isDuplicateVcenterEndpoing = addr1.equals(addr2) && port1 == port2;
            }
            if (isDuplicateVcenterEndpoing) {
                return true;
            }
        }
        return false;
    }
     

}
