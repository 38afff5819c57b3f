/*
 * Builds the tenant's SNS forwarding configuration from system settings read under the caller's
 * user context. It returns an SNSConfiguration whose secret key is encrypted with a shared secret
 * held in T0 settings. The context comes from a request attribute, so it must be set on the
 * request before this runs. Settings are loaded first, then the shared secret is checked, then the
 * key is encrypted, and only then is the response built. A missing shared secret or an encryption
 * error ends the call with ConflictException.
 */
package com.pelsavio.ds.api.base.sns.impl;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.base.sns.contract.ISNSConfigurationAPI;
import com.pelsavio.ds.api.base.sns.objects.SNSConfiguration;
import com.pelsavio.ds.api.exceptions.ConflictException;
import com.pelsavio.ds.crypto.Crypt;
import com.pelsavio.ds.crypto.PrivateKey;
import com.pelsavio.ds.platform.objects.NonLocalizableResource;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SNSConfigurationAPI extends API<Integer> implements ISNSConfigurationAPI {

    public static final String SNS_CONFIGURATION_NAMESPACE = "sns-configuration";
    public static final Logger logger = LoggerFactory.getLogger(SNSConfigurationAPI.class);

    public SNSConfigurationAPI() {
        super(null);
    }

    @Override
    public SNSConfiguration describeSNSConfiguration(HttpServletRequest request) {
        // Request attribute holding the caller's UserContext; every settings read below is scoped
        // by it.
        final UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        boolean isEnabled = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.awsSnsEnabled,
                context);
        boolean isEnabledForTN = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.showSNSSettings,
                context);
        // The global switch gates everything: with awsSnsEnabled false the result is false. With
        // it true, a T0 context or showSNSSettings true gives true, so a non-T0 context with
        // showSNSSettings false gets false.
        boolean isForwardingEnabled = isEnabled && (context.isT0() || isEnabledForTN);

        String topicArn = Settings.loadSystemSettingAsString(SystemSettingEditable.awsSnsTopicArn,
                context);
        String accessKey = Settings.loadSystemSettingAsString(SystemSettingEditable.awsSnsAccessKey,
                context);
        String secretKey = Settings.loadSystemSettingAsString(SystemSettingEditable.awsSnsSecretKey,
                context);
        String snsConfig = Settings.loadSystemSettingAsString(SystemSettingEditable.awsSnsConfig,
                context);

        // Stays empty when no secret key is stored, so the response never carries the unencrypted
        // key.
        String encrypyedSecretKey = "";
        Date forwarderSnsStartSendDate = Settings.loadSystemSettingAsDate(SystemSettingHidden.forwarderSnsStartSendDate, context);
        Date forwarderSnsEndSendDate = Settings.loadSystemSettingAsDate(SystemSettingHidden.forwarderSnsEndSendDate, context);

        // Read from T0 settings rather than the caller's context, and checked before encryption,
        // so a missing secret fails the call even when the tenant has no secret key.
        String sharedSecret = Settings.loadT0SystemSettingFromT0AsString(
                SystemSettingHidden.createSharedSecretSetting(SNS_CONFIGURATION_NAMESPACE));
        if (sharedSecret == null || sharedSecret.isEmpty()) {
            logger.warn("No shared-secret configured in namespace={} to encrypt private key", SNS_CONFIGURATION_NAMESPACE);
            throw new ConflictException(new NonLocalizableResource("Missing shared secret, cannot return sns configuration"));
        }
        // A null or empty stored key skips encryption entirely.
        if (secretKey != null && !secretKey.isEmpty()) {
            try {
                encrypyedSecretKey = Crypt.encrypt(secretKey, new PrivateKey(sharedSecret));
            } catch (UnsupportedEncodingException | GeneralSecurityException ex) {
                logger.warn("Unable encrypt sns secret key", ex);
                throw new ConflictException(new NonLocalizableResource("Missing shared secret, cannot return sns configuration"));
            }
        }
        // The start and end dates are sent as milliseconds since the epoch via Date.getTime.
        return new SNSConfiguration().withAccessKey(accessKey).withSecretKey(encrypyedSecretKey).withAdvancedConfiguration(snsConfig)
                .withTopicARN(topicArn).withForwardingEnabled(isForwardingEnabled)
                .withForwarderSnsStartSendDate(forwarderSnsStartSendDate.getTime())
                .withForwarderSnsEndSendDate(forwarderSnsEndSendDate.getTime());
    }
}
