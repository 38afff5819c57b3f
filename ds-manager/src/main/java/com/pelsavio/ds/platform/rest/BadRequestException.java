/*
 * Carries a ready-made 400 response built by ErrorMessageUtility, and JAX-RS sends that response
 * when the exception leaves a resource method. Each static factory looks up one localized message
 * and wraps it. Most factories use a ResourceManager for the CNS namespace in the provider's
 * locale. Two render PlatformResources constants against the provider. The two factories without a
 * provider use the global T0 default locale.
 */
package com.pelsavio.ds.platform.rest;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * {@link WebApplicationException} that will result in a 400 Error
 *
 */
public class BadRequestException extends WebApplicationException {
    private static final long serialVersionUID = 1L;

    /**
     * The message goes only into the response built here; it is not handed to the superclass as
     * the exception's own message text.
     */
    public BadRequestException(String message) {
        super(ErrorMessageUtility.createResponse(Response.Status.BAD_REQUEST, message));
    }

    public static BadRequestException createBadDescriptionException(ITimeZoneAndLocaleProvider provider) {
        // The maximum description length is set as the format object, so the limit appears inside
        // the text. Rendering through the provider picks its locale.
        String errorString = PlatformResources.ERROR_DESCRIPTION_TOO_LONG
                .setFormatObjects(ValidationUtilities.MAX_DESCRIPTION_LENGTH)
                .getString(provider);
        return new BadRequestException(errorString);
    }

    /**
     * Looks up message key error.tenant.modifyTenantName with no arguments. Only the provider's
     * locale is used, the same as in the key-based factories that follow.
     */
    public static BadRequestException createTenantNameCanNotModifyException(ITimeZoneAndLocaleProvider provider) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.tenant.modifyTenantName");
        return new BadRequestException(errorString);
    }
    
    /**
     * Looks up message key error.tenant.unsupportedState, which takes no arguments.
     */
    public static BadRequestException createTenantUnsupportedStateException(ITimeZoneAndLocaleProvider provider) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.tenant.unsupportedState");
        return new BadRequestException(errorString);
    }

    /**
     * Uses a PlatformResources constant with no format objects, unlike the description-length
     * factory above.
     */
    public static BadRequestException createTenantNameEmptyException(ITimeZoneAndLocaleProvider provider) {
        String errorString = PlatformResources.ERROR_TENANT_NAME_CAN_NOT_BE_BLANK.getString(provider);
        return new BadRequestException(errorString);
    }

    /**
     * Looks up message key error.tenant.unSupportedTenantNameCharacters. The text does not say
     * which characters were rejected.
     */
    public static BadRequestException createTenantNameUnsupportedCharactersException(ITimeZoneAndLocaleProvider provider) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.tenant.unSupportedTenantNameCharacters");
        return new BadRequestException(errorString);
    }
    
    /**
     * Looks up message key error.tenantDatabaseServer.unSupportedDatabaseServerType.
     */
    public static BadRequestException createUnsupportedTenantDatabaseServerTypeException(ITimeZoneAndLocaleProvider provider) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.tenantDatabaseServer.unSupportedDatabaseServerType");
        return new BadRequestException(errorString);
    }

    /**
     * Looks up message key error.tenantDatabaseServer.unSupportedDatabaseServerState.
     */
    public static BadRequestException createUnsupportedTenantDatabaseServerStateException(ITimeZoneAndLocaleProvider provider) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.tenantDatabaseServer.unSupportedDatabaseServerState");
        return new BadRequestException(errorString);
    }
    
    /**
     * Looks up message key error.tenantDatabaseServer.tenantDatabaseServerNotFound. This lookup
     * still gives status 400, not the 404 that NotFoundException gives.
     */
    public static BadRequestException createTenantDatabaseServerNotFoundException(ITimeZoneAndLocaleProvider provider) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.tenantDatabaseServer.tenantDatabaseServerNotFound");
        return new BadRequestException(errorString);
    }
    
    /**
     * Looks up message key
     * error.tenantDatabaseServer.tenantDatabaseServerCanNotDeleteHasAssignedTenants.
     */
    public static BadRequestException createTenantDatabaseServerCanNotDeleteHasAssignedTenantsException(ITimeZoneAndLocaleProvider provider) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.tenantDatabaseServer.tenantDatabaseServerCanNotDeleteHasAssignedTenants");
        return new BadRequestException(errorString);
    }
    
    /**
     * Looks up message key
     * error.tenantDatabaseServer.tenantDatabaseServerCanNotUpdateHasAssignedTenants.
     */
    public static BadRequestException createTenantDatabaseServerCanNotUpdateHasAssignedTenantsException(ITimeZoneAndLocaleProvider provider) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.tenantDatabaseServer.tenantDatabaseServerCanNotUpdateHasAssignedTenants");
        return new BadRequestException(errorString);
    }

    /**
     * The provider-based variant. The overload below gives the same key without needing a
     * provider.
     */
    public static BadRequestException createRestAPIInvalidArgumentsException(ITimeZoneAndLocaleProvider provider) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.restAPI.invalidArguments");
        return new BadRequestException(errorString);
    }

    /**
     * The locale comes from the global T0 default instead of the caller, so the text uses that
     * locale whoever made the request.
     */
    public static BadRequestException createRestAPIInvalidArgumentsException() {
        ResourceManager rm = ResourceManager.getInstance(Globals.get().getT0DefaultLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.restAPI.invalidArguments");
        return new BadRequestException(errorString);
    }

    /**
     * Uses the same message key as MultiTenantNotLicensedException's factory, but this one gives
     * status 400 instead of 403 and uses the T0 default locale.
     */
    public static BadRequestException createRestAPIMultiTenantLicenseExpiredException() {
        ResourceManager rm = ResourceManager.getInstance(Globals.get().getT0DefaultLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.tenant.multiTenantLicenseExpired");
        return new BadRequestException(errorString);
    }

    /**
     * Looks up message key error.unableToEnableRelay in the provider's locale.
     */
    public static BadRequestException createHostFailedConvertToRelayException(ITimeZoneAndLocaleProvider provider) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.unableToEnableRelay");
        return new BadRequestException(errorString);
    }

    /**
     * Looks up message key error.retrieveActivationCode.invalidModuleNumber. The text has no
     * arguments, so the bad number is not included.
     */
    public static BadRequestException createRetrieveActivationCodeInvalidModuleNumberException(ITimeZoneAndLocaleProvider provider) {
        ResourceManager rm = ResourceManager.getInstance(provider.getLocale(), CoreNamespace.CNS);
        String errorString = rm.getString("error.retrieveActivationCode.invalidModuleNumber");
        return new BadRequestException(errorString);
    }
    
}
