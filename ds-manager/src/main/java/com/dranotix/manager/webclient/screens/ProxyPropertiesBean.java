/*
 * Backs the proxy properties dialog. Each request loads or creates a Proxy, then does one of two
 * things. On postback it applies the posted form values. On first load of a new proxy it gives the
 * proxy a unique default name. On a SAVE command it checks how the proxy is currently used, runs
 * ProxySaveCommand and posts the result to the opener window. Unless the dialog is closing, it
 * then lists the settings that reference this proxy. The getters all read the loaded Proxy, so
 * processRequest must run before the page renders them. Passwords are stored encrypted with the
 * manager's private key, and an unedited stored password is shown as a fixed mask.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ProxySaveCommand;
import com.dranotix.manager.core.db.Proxy;
import com.dranotix.manager.core.db.ProxyPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.plugin.IPlugin;
import com.pelsavio.ds.platform.plugin.PluginManager;

import java.util.List;

/**
 * Bean for the Proxy Properties screen
 */
public class ProxyPropertiesBean extends ScreenBean {

    /** Default dialog width. */
    public static final int DIALOG_DEFAULT_WIDTH = 460;
    /** Default dialog height. */
    public static final int DIALOG_DEFAULT_HEIGHT = 540;
    /**
     * Mask sent to the form in place of a stored password. A posted value equal to it means the
     * user left the password untouched, so the stored ciphertext is kept.
     */
    public static final String DUMMY_PASSWORD = "********";

    /**
     * Set at the start of every processRequest; every getter dereferences it, so calling one
     * earlier throws a NullPointerException.
     */
    private Proxy proxyObj = null;
    /**
     * Stays null when the request is closing the dialog, because the lookup that fills it is
     * skipped then.
     */
    private List<String> settingsList = null;
    /**
     * Set only when a posted password differs from the mask; getPassword then decrypts and returns
     * the stored value instead of the mask.
     */
    private boolean passwordEditFlag = false;

    @Override
    public boolean processRequest() throws ModelException {

        TNConnection connection = null;
        try {
            connection = context.beginConnection();
            // The proxy is read on its own connection, which is closed before any form handling or
            // saving starts.
            proxyObj = ProxyPeer.createOrRetrieveProxy(this, connection);
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(connection);
        }

        if(isPostback()) {
            // Form values overwrite the loaded proxy before any save, so a failed save still
            // redisplays what the user typed.
            proxyObj.readParameters(this);

            if (!getParameterAsString("proxyPassword").equals(DUMMY_PASSWORD)) {
                passwordEditFlag = true;
                try{
                    // An empty password is stored as the empty string without encryption; any
                    // other value is encrypted, for example "secret" becomes the Crypt.encrypt
                    // ciphertext under the manager key.
                    if(getParameterAsString("proxyPassword").equals("")){
                        proxyObj.setPassword(getParameterAsString("proxyPassword"));
                    }else {
                        proxyObj.setPassword(Crypt.encrypt(getParameterAsString(
                            "proxyPassword"), ManagerGlobals.getPrivateKey(context)));
                    }
                } catch(Exception e) {
                    log.error("Error occurred when reading the data", e);
                    throw new ModelException(e);
                }

            }
            if (isCommand("SAVE")) {
                TNConnection saveConnection = null;
                try {
                    saveConnection = context.beginConnection();
                    //Check the network settings.
                    if (proxyObj.getProtocol().intValue() != 0/*No Proxy*/) {
                        //Check if this proxy is being used by Smart Scan settings
                        String proxyUseSettingString =
                                TNSettingInfo.TNSettingInfoGlobalProxyAssignment.
                                getPrefixedSystemSettingString(
                                proxyObj.getProxyID().toString());
                        if (Settings.isSettingBeingUsed(
                                SystemSettingEditable.smartScanProxyIDForGlobalServer, proxyUseSettingString, true, true,
                                saveConnection)) {
                            throw new ValidationException(new Resource(CoreNamespace.CNS,
                                    "proxyProperties.warning.smartProtectionServerProxyProtocolTypeInvalid"));
                        }

                        Integer managerUpdateProxyID = ProxyPeer.getManagerCloudProxyID();
                        if (managerUpdateProxyID != null && managerUpdateProxyID.equals(proxyObj.getProxyID())) {
                            throw new ValidationException(
                                    new Resource(CoreNamespace.CNS, "proxyProperties.warning.managerCloudProxyProtocolTypeInvalid"));
                        }
                    }
                    // The check connection is closed and nulled before the save command runs, so
                    // the finally block does not close it a second time.
                    context.close(saveConnection);
                    saveConnection = null;

                    ProxySaveCommand saveCommand = new ProxySaveCommand(proxyObj, context);
                    saveCommand.execute();

                    //Update the Parent
                    this.onloadPostOpener("PROXY_CREATED", String.valueOf(saveCommand.getSaved().getProxyID()));
                    this.onloadPostOpenerParent();
                    //If close command was clicked
                    if("CLOSE".equals(getArgumentsAsString())) {
                        onloadClose();
                    } else {
                        //If just Save was clicked
                        setChanged(false);
                    }
                }
                catch (AuthorizationException ae) {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
                catch (ValidationException ex) {
                    setMessage(Severity.ERROR, ex.getMessage(locale));
                }
                catch (Exception e) {
                    // A unique-key violation on save is reported as the proxy name already being
                    // in use. Any other failure is logged, and its message depends on whether the
                    // proxy was new.
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        //Catch integrity constraint violation - key in use
                        setMessage(Severity.WARNING, rm.getString("error.proxyNameInUse"));
                    } else {
                        //Something else failed
                        log.error("Unable to save: ", e);
                        if(isNew()) {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                        } else {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                        }
                    }
                } finally {
                    if (saveConnection != null) {
                        context.close(saveConnection);
                    }
                }
            }
        } else {

            TNConnection nameConnection = null;
            //If this is a new Request, generate a unique name
            try {
                nameConnection = context.beginConnection();
                // Only a new proxy on its first, non-postback load gets a generated name built
                // from the localized default plus ProxyPeer.getUniqueName.
                if (isNew()) {
                    proxyObj.setName(ProxyPeer.getUniqueName(rm.getString("proxyProperties.new.name"), nameConnection));
                }
            } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
            } finally {
                context.close(nameConnection);
            }
        }

        TNConnection settingsConnection = null;
        try {
            // When the dialog is closing, the lookup is skipped and settingsList stays null.
            if (!isClosing()) {
            // Retrieve the list of settings that uses this proxy by its
            // proxyID
                settingsConnection = context.beginConnection();
                String proxyUseSettingString =
                    TNSettingInfo.TNSettingInfoGlobalProxyAssignment.
                    getPrefixedSystemSettingString(
                    proxyObj.getProxyID().toString());
                // settingsList receives the names of settings whose value matches this proxy's
                // prefixed ID; the page reads them through getSettingsList.
                settingsList = Settings.settingUsingValue(
                    proxyUseSettingString, true, true, true, settingsConnection);

            }
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            if (settingsConnection != null &&
                !settingsConnection.isConnectionClear()) {
                context.close(settingsConnection);
            }
        }

        return true;
    }

    public boolean isNew(){
        return proxyObj.isNew();
    }

    @Override
    public String getTitle() {
        return rm.format("proxyProperties.title", new Object[] { proxyObj.getName() });
    }

    public Integer getProxyID(){
        return proxyObj.getProxyID();
    }

    public String getName(){
        return proxyObj.getName();
    }

    public String getDescription(){
        return proxyObj.getDescription();

    }
    public int getProxyProtocol(){
        return proxyObj.getProtocol();
    }

    public String getProxyAddress(){
        return proxyObj.getAddress();

    }

    public String getProxyPort(){
        return proxyObj.getPort();

    }

    public boolean isRequireAuthentication(){
        return proxyObj.isRequireAuthentication();

    }

    public String getProxyUserName(){
        return proxyObj.getUserName();

    }

    public String getPassword(){
        // After an edit, the value shown is the decrypted stored password. If decryption fails,
        // the failure is logged and an empty string is returned.
        if (passwordEditFlag && this.isRequireAuthentication()) {
            String pwd = "";
            try {
                pwd = Crypt.decrypt(proxyObj.getPassword(), ManagerGlobals.getPrivateKey(context));
            } catch (Exception e) {
                log.error("Error occurred when reading the data", e);
            }
            return pwd;
        } else if (proxyObj.getPassword() != null && proxyObj.getPassword().length() != 0 && this.isRequireAuthentication()) {
            return DUMMY_PASSWORD;
        }

        return "";
    }

    /**
     * True only when a manager outbound proxy is set, the plugin with ID
     * "com.pelsavio.ds.integrity" is loaded, context.isT0() holds, and that outbound proxy is
     * this proxy.
     */
    public boolean isManagerUpdateProxyAndIMLoaded() {
        Integer proxyID = ProxyPeer.getManagerOutboundProxyID();
        if (proxyID == null) {
            return false;
        }

        List<IPlugin> pluginList = PluginManager.getPlugins();
        for (IPlugin plugin : pluginList) {
            // The loop returns at the first plugin that has the ID and passes context.isT0(). If
            // no plugin passes, the result is false.
            if (plugin.getPluginContext().getID().equals("com.pelsavio.ds.integrity") && context.isT0()) {
                return proxyID.equals(this.getProxyID());
            }
        }

        return false;
    }

    /**
     * May return null, as noted on the field.
     */
    public List<String> getSettingsList() {
        return settingsList;
    }
}
