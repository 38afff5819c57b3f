/*
 * Reads the manager's multi-tenant configuration and switches it to the enterprise configuration.
 * The public setter checks that the request fields are non-blank, authenticates the session with
 * the tenant-settings edit right, and then the private setter runs its steps in order. First it
 * checks the stored type and the requested type and license mode on a T0 connection. It then
 * registers the multi-tenant module, activates the supplied license code on a tenant connection,
 * recalculates license status, and saves both settings in one T0 transaction. The getter returns
 * the two stored settings as strings, and failures become REST exceptions with messages localized
 * to the user's locale.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.manager.core.Core;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.ActivationCode;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.license.LicenseUtilities;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.MultiTenantConfigurationType;
import com.pelsavio.ds.platform.objects.mt.MultiTenantLicenseModeType;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.InternalServerErrorException;
import com.pelsavio.ds.platform.rest.api.IMultiTenantConfigurationAPI;
import com.pelsavio.ds.platform.rest.object.mt.configuration.MultiTenantConfigurationElement;
import com.pelsavio.ds.platform.rest.object.mt.configuration.UpdateMultiTenantConfigurationRequest;
import com.pelsavio.ds.platform.rest.object.mt.configuration.UpdateMultiTenantConfigurationResponse;
import com.pelsavio.ds.platform.rest.utils.MultiTenantHelper;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultiTenantConfigurationAPI implements IMultiTenantConfigurationAPI {

    private static final Log log = LogFactory.getLog(MultiTenantConfigurationAPI.class);

    @Override
    public UpdateMultiTenantConfigurationResponse setMultiTenantConfiguration(UpdateMultiTenantConfigurationRequest updateMultiTenantConfigurationRequest) throws Exception {
        // All three element fields must be non-blank; StringUtils.isBlank treats null, empty and
        // whitespace-only alike. Any one missing gives the generic invalid-arguments error.
        if (updateMultiTenantConfigurationRequest == null ||
                updateMultiTenantConfigurationRequest.getMultiTenantConfigurationElement() == null ||
                StringUtils.isBlank(updateMultiTenantConfigurationRequest.getMultiTenantConfigurationElement().getActivationCode()) ||
                StringUtils.isBlank(updateMultiTenantConfigurationRequest.getMultiTenantConfigurationElement().getConfigurationType()) ||
                StringUtils.isBlank(updateMultiTenantConfigurationRequest.getMultiTenantConfigurationElement().getLicenseModeType())) {
            throw BadRequestException.createRestAPIInvalidArgumentsException();
        }

        // Authentication comes only after argument validation, so malformed requests are rejected
        // before the session is checked.
        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(updateMultiTenantConfigurationRequest.getSessionId(), true, Rights.Right.EDIT_TENANT_SETTINGS);
        return setMultiTenantConfiguration(context, updateMultiTenantConfigurationRequest.getMultiTenantConfigurationElement());
    }

    /**
     * The settings are written last, after activation and license recalculation succeed, so a
     * failure in any earlier step leaves the stored configuration type unchanged, and a later call
     * still passes the first check.
     */
    private UpdateMultiTenantConfigurationResponse setMultiTenantConfiguration(UserContext context, MultiTenantConfigurationElement multiTenantConfigurationElement) throws SQLException {

        MultiTenantLicenseModeType selectedLicenseMode;

        try (T0Connection t0Connection = context.beginT0Connection()){
            // The stored integer code is mapped to the enum; only NONE and ENTERPRISE pass, so
            // ENTERPRISE can be applied again but any other stored type is reported as already
            // activated.
            int currentConfiguration = Settings.loadSystemSettingAsInt(SystemSettingEditable.systemMultiTenantConfigurationType, t0Connection);
            MultiTenantConfigurationType multiTenantConfigurationType = MultiTenantConfigurationType.getType(currentConfiguration);
            if ((MultiTenantConfigurationType.NONE != multiTenantConfigurationType) &&
                    (MultiTenantConfigurationType.ENTERPRISE != multiTenantConfigurationType)) {
                throw new BadRequestException(new Resource(CoreNamespace.CNS, "multiTenantConfiguration.error.alreadyActivated").getString(context.getLocale()));
            }

            String configurationType = multiTenantConfigurationElement.getConfigurationType();
            // The request must name ENTERPRISE by its exact enum name; the comparison is
            // case-sensitive, so "enterprise" is rejected.
            if (!MultiTenantConfigurationType.ENTERPRISE.name().equals(configurationType)) {
                throw new BadRequestException(new Resource(CoreNamespace.CNS, "multiTenantConfiguration.error.invalidConfigurationType").format(context.getLocale(), configurationType));
            }

            String licenseModeType = multiTenantConfigurationElement.getLicenseModeType();

            // The license mode must be exactly PER_TENANT or PRIMARY_TENANT_INHERITANCE; this
            // check also ensures the valueOf below cannot throw IllegalArgumentException.
            if ((!MultiTenantLicenseModeType.PER_TENANT.name().equals(licenseModeType)) &&
                    (!MultiTenantLicenseModeType.PRIMARY_TENANT_INHERITANCE.name().equals(licenseModeType))) {
                throw new BadRequestException(new Resource(CoreNamespace.CNS, "multiTenantConfiguration.error.invalidLicenseMode").format(context.getLocale(), licenseModeType));
            }

            selectedLicenseMode = MultiTenantLicenseModeType.valueOf(licenseModeType);
        }

        // Exceptions from this call are not wrapped and reach the caller unchanged.
        Core.registerMultiTenantModuleCode(true, context);

        // Activate the supplied license code for the multi-tenant module
        try (final TNConnection connection = context.beginConnection()) {
            // The activation code is built in memory with the multi-tenant module's mask, and the
            // application names from that module's license code are passed to activate as the
            // valid set.
            ActivationCode activationCode =this.getActivationCode(multiTenantConfigurationElement.getActivationCode());
            Set<String> validApplicationNames = new HashSet<>();
            LicenseCode lc = Core.MT.getLicenseCode();
            for (String applicationName : lc.getApplicationNames()) {
                validApplicationNames.add(applicationName);
            }
            // After activation the code is saved on the same tenant connection. Any exception in
            // this block, including one from building the code, is logged and reported as a 400
            // with a localized message.
            LicenseUtilities.activate(activationCode, validApplicationNames, false, false, connection);
            activationCode.save(connection);
        } catch (Exception ex) {
            log.error("Unable to activate the license code", ex);
            throw new BadRequestException(new Resource(CoreNamespace.CNS, "multiTenantConfiguration.error.unableToActivateLicenseCode").getString(context.getLocale()));
        }

        try {
            // License status is recomputed once the new code is active; a failure here is reported
            // as a 500, unlike the 400 from activation.
            ManagerGlobals.recalculateLicenseStatus(context);
        } catch (Exception ex) {
            log.error("Unable to recalculate license status", ex);
            throw new InternalServerErrorException(new Resource(CoreNamespace.CNS, "multiTenantConfiguration.error.unableToValidateLicenseStatus").getString(context.getLocale()));
        }

        // Both settings are written in one transaction and committed together: the configuration
        // type as ENTERPRISE's code, and the license mode chosen during validation.
        try (T0Transaction t0Transaction = context.beginT0Transaction()) {
            Settings.saveSystemSetting(SystemSettingEditable.systemMultiTenantConfigurationType, MultiTenantConfigurationType.ENTERPRISE.getTypeCode(), null, t0Transaction);
            Settings.saveSystemSetting(SystemSettingEditable.systemMultiTenantLicenseModeType, selectedLicenseMode.getTypeCode(), null, t0Transaction);
            context.commit(t0Transaction);
        }

        return new UpdateMultiTenantConfigurationResponse();
    }

    @Override
    public MultiTenantConfigurationElement getMultiTenantConfiguration(String sID) throws Exception {
        UserContext context = MultiTenantHelper.authenticateUserWithMTRight(sID,true, Rights.Right.VIEW_TENANTS);
        return getMultiTenantConfiguration(context);
    }

    /**
     * The connection is handled by hand: it is opened in the try and closed through the context in
     * finally. Any failure while loading or mapping either setting is logged and rethrown as a
     * BadRequestException with a localized configuration-error message.
     */
    private MultiTenantConfigurationElement getMultiTenantConfiguration(UserContext context) {
        MultiTenantConfigurationElement multiTenantConfigurationElement =  new MultiTenantConfigurationElement();
        T0Connection t0Connection = null;

        try {
            t0Connection = context.beginT0Connection();
            int currentConfiguration = Settings.loadSystemSettingAsInt(SystemSettingEditable.systemMultiTenantConfigurationType, t0Connection);
            multiTenantConfigurationElement.setConfigurationType(MultiTenantConfigurationType.getType(currentConfiguration).toString());
            int licenseMode = Settings.loadSystemSettingAsInt(SystemSettingEditable.systemMultiTenantLicenseModeType, t0Connection);
            multiTenantConfigurationElement.setLicenseModeType(MultiTenantLicenseModeType.getType(licenseMode).toString());
            return multiTenantConfigurationElement;
        } catch (Exception ex) {
            log.error("Unable to activate the license code", ex);
            throw new BadRequestException(new Resource(CoreNamespace.CNS, "multiTenantConfigurationWizard.error.configurationError").getString(context.getLocale()));
        } finally {
            context.close(t0Connection);
        }
    }

    /**
     * Builds an unsaved ActivationCode holding the raw string and the multi-tenant license code's
     * module mask, boxed as an Integer; the caller saves it after activation.
     */
    private ActivationCode getActivationCode(String activationCodeString) {
        ActivationCode activationCode = new ActivationCode();
        activationCode.setActivationCode(activationCodeString);
        activationCode.setModuleMask(new Integer(Core.MT.getLicenseCode().getMask()));
        return activationCode;
    }
}
