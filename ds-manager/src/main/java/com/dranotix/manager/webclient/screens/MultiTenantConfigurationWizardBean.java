/*
 * Drives the wizard that switches the system to multi-tenant mode. getFlow and getStartingPage
 * pick either a one-page flow for an unsupported database or the enterprise flow, based on
 * Tenants.isSupportedDB. loadData runs on every request and refills acMap with the seven
 * activation-code parts. On a first load it reads the current license mode and configuration from
 * system settings; on a postback it takes the chosen license mode from the request. next acts on
 * the page being left: it activates the code on the activation page, stores the mode on the mode
 * page, and enables multi-tenancy on a summary page, using the code rebuilt by getActivationCode.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.ActivationCode;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.license.LicenseException;
import com.dranotix.manager.core.license.LicenseUtilities;
import com.dranotix.manager.core.mt.MultiTenantUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.FlowWizardModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.WidthKey;
import com.pelsavio.ds.platform.objects.mt.MultiTenantConfigurationType;
import com.pelsavio.ds.platform.objects.mt.MultiTenantLicenseModeType;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class MultiTenantConfigurationWizardBean extends FlowWizardModelBean implements IActivationCodeInput
{

    public static final int DIALOG_DEFAULT_HEIGHT = 485;

    private static final WidthKey MULTI_TENANT_WIZARD_MODULE_NAME_COLUMN =
            new WidthKey(CoreNamespace.CNS, "dimensions.multiTenantWizardModuleNameColumn.width", 190);
	
	/**
	 * Keys run from "multitenant_ac1" to "multitenant_ac7"; loadData refills the map on each
	 * request, and getACPart and getActivationCode read it.
	 */
	private HashMap<String,String> acMap = new HashMap<String, String>();

    /**
     * Lacking EDIT_TENANT_SETTINGS ends the wizard with an exception rather than a false return.
     */
    @Override
    public boolean canBegin() throws AuthenticationException
    {
        if (!can(Rights.Right.EDIT_TENANT_SETTINGS))
        {
            throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
        }
        return true;
    }

    public enum MULTI_TENANT_OPERATION_STATUS
    {
        UNDEFINED,
        SUCCESS,
        FAILURE;
    }

    /**
     * These names identify pages in the flows and are compared by value in next and back.
     */
    public static final String PAGE_UNSUPPORTED_DB = "Unsupported DB";
    public static final String PAGE_ACTIVATION_CODE = "Introduction";
    public static final String PAGE_MULTI_TENANT_PROGRESS = "Progress Multi Tenant";
    public static final String PAGE_LICENSE_MODE_CONFIG = "License Mode Configuration";
    public static final String PAGE_ENTERPRISE_CONFIGURATION = "Enterprise Configuration";
    public static final String PAGE_ENTERPRISE_SUMMARY_CONFIGURATION = "Enterprise Configuration Summary";
    public static final String PAGE_SAAS_CONFIGURATION = "SAAS Configuration";
    public static final String PAGE_SAAS_SUMMARY_CONFIGURATION = "Summary SAAS";
    public static final String PAGE_ERROR = "Error";
    public static final String PAGE_RESULTS = "Results";

    /**
     * This flow is that order that the page will be displayed in.
     *
     */
    public static FlowWizardModelBean.Flow FLOWENTERPRISE = new FlowWizardModelBean.Flow
            (
                    new String[]{
                            PAGE_ACTIVATION_CODE,
                            PAGE_LICENSE_MODE_CONFIG,
                            PAGE_ENTERPRISE_SUMMARY_CONFIGURATION,
                            PAGE_RESULTS,
                            "Close"
                    },

                    // the indices of pages that DO show progress (for multitenant that is only the summary page)
                    new int[]{2,},
                    //the indices of pages that don't show cancel button
                    new int[]{},
                    //the indices that don't show a finish button
                    new int[]{3}

            );
	
	/**
     * This flow is that order that the page will be displayed in.
     *
     */
    public static FlowWizardModelBean.Flow FLOWUNSUPPORTED = new FlowWizardModelBean.Flow
            (
                    new String[]{
                            PAGE_UNSUPPORTED_DB,
                            "Close"
                    },

                    // the indices of pages that DO show progress
                    new int[]{},
                    //the indices of pages that don't show cancel button
                    new int[]{},
                    //the indices that don't show a finish button
                    new int[]{0}

            );

    /**
     * Holds the license mode's type code as text; loadData and next replace it from the request
     * and parse it with Integer.valueOf.
     */
    private String selectedLicensingMode = String.valueOf(MultiTenantLicenseModeType.PRIMARY_TENANT_INHERITANCE.getTypeCode());
    private String summaryErrorMessage;
    private boolean errors;
    private MultiTenantConfigurationType selectedConfiguration;
    private MultiTenantLicenseModeType selectedLicenseMode;

    @Override
    public Flow getFlow()
    {
        // The database check runs on each call, so the flow follows whatever Tenants.isSupportedDB
        // reports at that moment.
        if (supportedDB()) {
            return FLOWENTERPRISE;
        }
        else {
            return FLOWUNSUPPORTED;
        }
    }
    
    public boolean supportedDB()
    {
    	return Tenants.isSupportedDB();
    }

    public void loadData() throws ModelException
    {
    	// The seven parts are read on every request, first load included; an absent part is turned
    	// into "" later by getACPart.
    	for (int x = 1; x <= 7; x++) {
    		acMap.put("multitenant_ac" + x, super.getParameterAsString("multitenant_ac" + x));
    	}
        // Only a first load reads the stored settings; a postback takes the mode from the form
        // instead.
        if (!isPostback())
        {
        	T0Connection t0Connection = null;
            try
            {   
            	t0Connection = context.beginT0Connection();
            	int licenseMode = Settings.loadSystemSettingAsInt(SystemSettingEditable.systemMultiTenantLicenseModeType, t0Connection);
            	
            	// A stored mode of NONE preselects PRIMARY_TENANT_INHERITANCE; any other stored
            	// mode is preselected as it is.
            	if (MultiTenantLicenseModeType.NONE == MultiTenantLicenseModeType.getType(licenseMode))
            	{
            		selectedLicenseMode = MultiTenantLicenseModeType.PRIMARY_TENANT_INHERITANCE;
            	}
            	else
            	{
            		selectedLicenseMode = MultiTenantLicenseModeType.getType(licenseMode);
            	}

            	
            	int currentConfiguration = Settings.loadSystemSettingAsInt(SystemSettingEditable.systemMultiTenantConfigurationType, t0Connection);
            	// A stored configuration of NONE preselects ENTERPRISE in the same way.
            	if( MultiTenantConfigurationType.NONE == MultiTenantConfigurationType.getType(currentConfiguration) )
            	{
            		selectedConfiguration = MultiTenantConfigurationType.ENTERPRISE;
            	}
            	else
            	{
            		selectedConfiguration = MultiTenantConfigurationType.getType(currentConfiguration);
            	}
            }
            catch (Exception ex)
            {
            	// Failures are only logged, so any selection not yet assigned stays null and the
            	// page still renders.
            	log.error("Could not initialize configuration", ex);
            }
            finally
            {
            	context.close(t0Connection);
            }

        }
        else
        {
            // The parameter must hold an integer type code; otherwise Integer.valueOf throws
            // NumberFormatException out of loadData.
            selectedLicensingMode = super.getParameterAsString("selectedLicenseMode");
            selectedLicenseMode = MultiTenantLicenseModeType.getType(Integer.valueOf(selectedLicensingMode));
        }
    }

    public void next(String fromPage, String toPage) throws ValidationException
    {


        // Leaving the activation page validates the code before the wizard may go on; a
        // ValidationException keeps the user on that page.
        if (fromPage.equals(PAGE_ACTIVATION_CODE)) {

            ActivationCode activationCode = getActivationCode();
            TNConnection con = null;
            try {
                con = this.context.beginConnection();
                // The application names of the multi-tenant license code are passed to activate as
                // the set of names accepted for this activation.
                Set<String> validApplicationNames = new HashSet<String>();
                LicenseCode lc = Core.MT.getLicenseCode();
                for (String applicationName : lc.getApplicationNames()) {
                    validApplicationNames.add(applicationName);
                }

                // attempt to activate; an expired license is treated as a failed activation
                try {
                    LicenseUtilities.activate(activationCode, validApplicationNames, false, false, con);
                    if (LicenseUtilities.isLicenseExpired(activationCode)) {
                        throw new LicenseException();
                    }
                }
                // attempt to update the license if activation failed
                catch (LicenseException e) {
                    try {
                        // Update failures are only logged. The expiry check is then repeated, and
                        // activation is retried once; a LicenseException from that retry goes to
                        // the outer catch below.
                        LicenseUtilities.updateLicense(activationCode, true, con);
                    }
                    catch (Exception ex) {
                        log.warn("Exception caught while attempting to update license, ignoring: ", ex);
                    }
                    if (LicenseUtilities.isLicenseExpired(activationCode)) {
                        throw new ValidationException(new Resource(CoreNamespace.CNS, "multiTenantConfigurationWizard.error.licenseExpired"));
                    }
                    LicenseUtilities.activate(activationCode, validApplicationNames, false, false, con);
                }
            }
            catch (SQLException e) {
                log.error("Database error validating license.", e);
                throw new ValidationException(new Resource(CoreNamespace.CNS, "multiTenantConfigurationWizard.error.noValidACs"));
            }
            catch (LicenseException e) {
                log.error("License error validating license.", e);
                // Error code 3 selects the validACButNotForMT message; any other code, like a
                // database error, gives noValidACs.
                if (e.getErrorCode() == 3) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "multiTenantConfigurationWizard.error.validACButNotForMT"));
                }
                else {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "multiTenantConfigurationWizard.error.noValidACs"));
                }
            }

            finally {
                // Closes the connection on every path, including the ValidationException thrown
                // for an expired license, which no catch here intercepts.
                this.context.close(con);
            }
        }


        else if (fromPage.equals(PAGE_LICENSE_MODE_CONFIG)) {
            // Same parsing as the postback branch of loadData, so the mode chosen on this page is
            // the one in effect when the summary is left.
            selectedLicensingMode = super.getParameterAsString("selectedLicenseMode");
            selectedLicenseMode = MultiTenantLicenseModeType.getType(Integer.valueOf(selectedLicensingMode));
        }


        else if (fromPage.equals(PAGE_ENTERPRISE_SUMMARY_CONFIGURATION) || fromPage.equals(PAGE_SAAS_SUMMARY_CONFIGURATION)) {

            // Multi-tenancy is enabled with the code rebuilt from the parts posted with this
            // request and the license mode stored earlier.
            MultiTenantUtilities.enableMultiTenant(context, getActivationCode(), selectedLicenseMode);

        }
    }

    /**
     * The SAAS configuration page steps back two pages, so index 5 returns 3; any other page steps
     * back one, so 5 returns 4.
     */
    public int back(String fromPage, String toPage, int currentIndex) throws ValidationException
    {
        if (fromPage.equals(PAGE_SAAS_CONFIGURATION)) {
			return currentIndex - 2;
		}
        else {
			return currentIndex - 1;
		}
    }
    
    @Override
    public boolean canContinue()
    {
    	// Unlike canBegin, a missing right here shows a message and returns false instead of
    	// throwing.
    	if (!can(Rights.Right.EDIT_TENANT_SETTINGS)) {
            this.setMessage(ScreenBean.SEVERITY_ERROR, rm.getString("error.noRightToManageMultiTenant"));
            return false;
        }
    	return true;
    }

    @Override
    public String getStartingPage() {
        if (!supportedDB()) {
            return PAGE_UNSUPPORTED_DB;
        }
        else {
            return PAGE_ACTIVATION_CODE;
        }
    }

    public boolean canGoBackAfterProgress()
    {
        return true;
    }


    /**
     * Closes the dialog, refreshes the opener's menu, and sends the opener window to
     * Settings.screen.
     */
    public void close()
    {
        this.onloadClose();
        this.onloadRefreshOpenerMenu();
        this.onloadCustom("window.opener.location='Settings.screen?';");
    }
    
    public int getModuleNameColumnWidth()
    {
        return MULTI_TENANT_WIZARD_MODULE_NAME_COLUMN.getWidth(locale);
    }
    
    public LicenseCode[] getLicenseCode()
    {
        // A LinkedHashSet keeps insertion order, so the returned array lists codes in the order
        // they are added; here it holds one entry.
        LinkedHashSet<LicenseCode> returnSet = new LinkedHashSet<LicenseCode>();

        LicenseCode LICENSE_MULTI_TENANT = new LicenseCode(
                1,
                new Resource(CoreNamespace.CNS, "multiTenantConfigurationWizard.activationCode"),
                "3C",
                2,
                false);

        returnSet.add(LICENSE_MULTI_TENANT);

        return returnSet.toArray(new LicenseCode[0]);
    }


    public boolean getErrors()
    {
        return errors;
    }

    public String getSummaryErrorMessage()
    {
        return summaryErrorMessage;
    }

    public static int getWidth(ResourceManager rm)
    {
        return new CommonBean.Width(rm.getLocale()).wizardWidth(CoreNamespace.CNS, "multiTenantConfigurationWizard");
    }

    public MultiTenantConfigurationType getSelectedConfiguration()
    {
        return selectedConfiguration;
    }

    public MultiTenantLicenseModeType getSelectedLicenseMode()
    {
        return selectedLicenseMode;
    }
    
    /**
     * Pairs an operation status with a message; the no-argument constructor starts at UNDEFINED
     * with an empty message.
     */
    public static class Result
    {
        private MULTI_TENANT_OPERATION_STATUS operationStatus;
        private String statusMessage;
        public Result()
        {
            this.operationStatus = MULTI_TENANT_OPERATION_STATUS.UNDEFINED;
            this.statusMessage = "";
        }
        public Result(MULTI_TENANT_OPERATION_STATUS operationStatus, String statusMessage)
        {
            this.operationStatus = operationStatus;
            this.statusMessage = statusMessage;
        }
        public MULTI_TENANT_OPERATION_STATUS getOperationStatus()
        {
            return operationStatus;
        }

        public String getStatusMessage()
        {
            return statusMessage;
        }

        public void setOperationStatus(MULTI_TENANT_OPERATION_STATUS operationStatus)
        {
            this.operationStatus = operationStatus;
        }

        public void setStatusMessage(String statusMessage)
        {
            this.statusMessage = statusMessage;
        }
    }    
    
    public boolean getSaasSelectionDisabled()
    {
    	// Returns true on every call.
    	return true;
    }
    
    /* (non-Javadoc)
     * @see com.dranotix.manager.webclient.screens.IActivationCodeInput#getACPart(java.lang.String)
     */
    public String getACPart(String partName)
    {
    	// Unknown part names and absent request values both come back as "".
    	String acPart = acMap.get(partName);
    	return acPart == null ? "" : acPart;
    }
    
    public ActivationCode getActivationCode()
    {
    	// Each of the seven parts is followed by a dash, so parts "A" through "G" give
    	// "A-B-C-D-E-F-G-" before trimming.
    	StringBuffer activationCodeString = new StringBuffer();
    	for (int x = 1; x <= 7; x++) {
    		activationCodeString.append(getACPart("multitenant_ac" + x));
    		activationCodeString.append("-");
    	}
    	// The buffer always holds at least the seven dashes. Any non-empty part pushes the length
    	// past 7, and the trailing dash is cut off, so the example becomes "A-B-C-D-E-F-G". With
    	// all parts empty the length is exactly 7 and all seven dashes are kept.
    	if (activationCodeString.length() > 7) {
    		activationCodeString.setLength(activationCodeString.length() - 1);
    	}
        ActivationCode activationCode = new ActivationCode();
    	activationCode.setActivationCode(activationCodeString.toString());
        // The module mask is taken from the multi-tenant license code, the same source next uses
        // for the valid application names.
        activationCode.setModuleMask(new Integer(Core.MT.getLicenseCode().getMask()));
    	return activationCode;
    }
}
