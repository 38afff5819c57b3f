package com.pelsavio.ds.xdr.provision.api;

import com.dranotix.persistence1.IContext;
import com.pelsavio.ds.xdr.provision.exception.ProvisionBaseException;
import com.pelsavio.ds.xdr.provision.exception.XDRAvailabilityException;
import com.pelsavio.ds.xdr.provision.exception.XDRProvisionException;
import com.pelsavio.ds.xdr.provision.model.DescriptionResponse;
import com.pelsavio.ds.xdr.provision.model.RegisterResponse;
import com.pelsavio.ds.xdr.provision.model.UnregisterResponse;
import com.pelsavio.ds.xdr.provision.model.UpdateResponse;

import java.util.List;

/**
 * This is the provision handler for the XDR feature.
 *
 */
public interface IProvisionHandler {

    /**
     * Registers this product to the XDR service.
     *
     * @param tenantID
     *         the tenant ID
     * @param jwt
     *         the jwt to store
     * @param productId
     *         the productID
     * @param deviceId
     *         the deviceID
     * @param deviceVersion
     *         the device version
     * @param retentionPeriodDays
     *         the retention period in number of days
     * @param expiredDate
     *         the expired date of the CVS ID's license
     * @param gracePeriodDays
     *         the grace period in number of days
     * @param hostName
     *         host name of agent
     * @param ip
     *         ip of host
     * @param apiKey
     *         the service API key. used for integration with other services.
     * @param capability
     *         list of features enabled.
     * @return the registration response
     * @throws XDRProvisionException
     *             the generic provisioning exception
     */
    public RegisterResponse register(Integer tenantID, String jwt, String productId, String deviceId,
            String deviceVersion, Integer retentionPeriodDays, java.util.Date expiredDate, Integer gracePeriodDays,
            String hostName, List<String> ip, String apiKey, List<String> capability) throws XDRProvisionException;

    /**
     * Returns the state of the service for the given tenantID.
     *
     * @param tenantID
     *         The ID of the customer tenant
     * @param requestedProductId
     *         The productID requested
     * @param requestedDeviceId
     *         The deviceID requested
     * @return The current state of the service for the customer.
     * @throws XDRProvisionException
     *             the generic provisioning exception
     */
    public DescriptionResponse describe(Integer tenantID, String requestedProductId,
            String requestedDeviceId) throws XDRProvisionException;

    /**
     * Unregisters the product from the XDR service.
     *
     * @param tenantID
     *         The ID of the customer tenant
     * @param productId
     *         The requested product ID
     * @param deviceId
     *         The requested device ID
     * @return the unregistration response
     * @throws XDRProvisionException
     *             the generic provisioning exception
     */
    public UnregisterResponse unregister(Integer tenantID, String productId,
            String deviceId) throws XDRProvisionException;

	/**
	 * Tries to move the service from a technically disabled state to a normal enabled state.
	 *
	 * @param tenantID
	 *            The ID of the customer tenant.
	 * @param useCase
	 *            The reason why we try to enable it (may be null)
	 * @throws XDRAvailabilityException
	 *             the availability provisioning exception
	 */
    public void allow(int tenantID, String useCase) throws XDRAvailabilityException;
    
	/**
	 * Tries to move the service from a enabled state to a normal disabled state.
	 *
	 * @param tenantID
	 *            The ID of the customer tenant.
	 * @param reason
	 *            The reason why we try to disable it (may be null)
	 * @throws XDRAvailabilityException
	 *             the availability provisioning exception
	 */
    public void disallow(int tenantID, String reason) throws XDRAvailabilityException;

     /**
     * Update the registration info for the given tenant.
     *
     * @param tenantID
     *            the tenantID requested to be updated
     * @param productId
     *            The requested product ID
     * @param deviceId
     *            The requested device ID
     * @param deviceVersion
     *            the device version to update
     * @param retentionPeriodDays
     *            the retention period in number of days
     * @param expiredDate
     *            the expired date of the CVS ID's license
     * @param gracePeriodDays
     *            the grace period in number of days
     * @param isCertRequested
     *            whether the client certificate is requested
     * @return the update response
     * @throws XDRProvisionException
     *             the generic provisioning exception
     */
    public UpdateResponse update(Integer tenantID, String productId, String deviceId, String deviceVersion,
            Integer retentionPeriodDays, java.util.Date expiredDate, Integer gracePeriodDays, boolean isCertRequested)
            throws XDRProvisionException;

    /**
     * Returns the state that maps to the current state of the service for the given tenant.
     *
     * @param context
     *         The tenant's context
     * @return The current state of the service for the customer.
     */
    public IProvisionState getState(IContext context);

    /**
     * Returns the state that can be translated from the state value.
     *
     * @param stateValue
     *         The state value which should be translated to the respective internal state
     *
     * @return the state that corresponds to the value provided
     */
    public IProvisionState getState(String stateValue);

    /**
     * Will atempt to clear the XDR settings(deregister) for the tenant of the given context.
     *
     * @param context   the tenant's context
     * @param nextState the state we will move after the provision handler allows it.
     * @throws ProvisionBaseException provision exception
     */
    public void clearXDRSettings(IContext context, String nextState) throws ProvisionBaseException;

    /**
     * No-op handler: every method that returns a value returns null, and every void method does
     * nothing and never throws. Implementers can extend it and override only the methods they
     * need. Callers must check results for null before reading fields from them.
     */
    interface IEmptyProvisionHandler extends IProvisionHandler {
        @Override
        default RegisterResponse register(Integer tenantID, String jwt, String productId, String deviceId, String deviceVersion, Integer retentionPeriodDays, java.util.Date expiredDate, Integer gracePeriodDays, String hostName, List<String> ip, String apiKey, List<String> capability) throws XDRProvisionException {
            // Returns null, not an empty response, so registration details such as a certificate
            // or URLs are never available from this default.
            return null;
        }

        @Override
        default DescriptionResponse describe(Integer tenantID, String productId, String deviceId) throws XDRProvisionException {
            // A null description means callers cannot tell from the result whether the tenant is
            // registered.
            return null;
        }

        @Override
        default UnregisterResponse unregister(Integer tenantID, String productId, String deviceId) throws XDRProvisionException {
            // Returns null, and no state is changed.
            return null;
        }

        /**
         * Callers pass their useCase here; only the parameter name differs from the parent
         * declaration, which does not affect the override.
         */
        @Override
        default void allow(int tenantID, String deviceId) throws XDRAvailabilityException {

        }

        /**
         * Callers pass their reason here; as with allow, nothing is disabled.
         */
        @Override
        default void disallow(int tenantID, String deviceId) throws XDRAvailabilityException {

        }

        @Override
        default UpdateResponse update(Integer tenantID, String productId, String deviceId, String deviceVersion, Integer retentionPeriodDays, java.util.Date expiredDate, Integer gracePeriodDays, boolean isCertRequested) throws XDRProvisionException {
            // Returns null even when isCertRequested is true, so no certificate is ever produced.
            return null;
        }

        @Override
        default IProvisionState getState(IContext context) {
            // Returns null for every context; chaining calls such as getValue() onto the result
            // throws NullPointerException.
            return null;
        }

        @Override
        default IProvisionState getState(String stateValue) {
            // Returns null for every state value, including values another handler would
            // recognise.
            return null;
        }

        @Override
        default void clearXDRSettings(IContext context, String nextState) throws ProvisionBaseException {

        }
    }
}
