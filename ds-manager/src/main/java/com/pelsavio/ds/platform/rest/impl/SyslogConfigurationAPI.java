/*
 * Serves the REST operations for syslog configuration records: create, list, describe, modify and
 * delete. Each operation first calls authorize with the session ID and the right it needs, and
 * then works inside a connection that try-with-resources closes. Create and modify both go through
 * save, which copies request fields onto a database entity, parses PEM key and certificate text,
 * and persists through a save command. Every returned record is built by convert, which joins the
 * stored leaf certificate and chain back into one PEM list. Delete runs a delete command and
 * ignores a missing record.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.manager.core.command.SyslogConfigurationDeleteCommand;
import com.dranotix.manager.core.command.SyslogConfigurationSaveCommand;
import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.db.SyslogConfigurationPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.api.ISyslogConfigurationAPI;
import com.pelsavio.ds.platform.rest.object.syslogconfiguration.CreateSyslogConfigurationRequest;
import com.pelsavio.ds.platform.rest.object.syslogconfiguration.CreateSyslogConfigurationResponse;
import com.pelsavio.ds.platform.rest.object.syslogconfiguration.DescribeSyslogConfigurationResponse;
import com.pelsavio.ds.platform.rest.object.syslogconfiguration.ListSyslogConfigurationsResponse;
import com.pelsavio.ds.platform.rest.object.syslogconfiguration.ModifySyslogConfigurationRequest;
import com.pelsavio.ds.platform.rest.object.syslogconfiguration.ModifySyslogConfigurationResponse;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class SyslogConfigurationAPI extends AuthorizedAPI implements ISyslogConfigurationAPI {

    @Override
    public CreateSyslogConfigurationResponse createSyslogConfiguration(final String sessionID, final CreateSyslogConfigurationRequest request) throws Exception {
        // Authorization runs before the null-body check, so a null request reaches the BAD_REQUEST
        // response only for a caller who passes authorize.
        UserContext context = authorize(sessionID, Rights.Right.SYSLOG_CONFIGURATION_CREATE);

        if (request == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        try (TNConnection connection = context.beginConnection()) {
            // Starts from a fresh entity, so any field the request leaves null stays at the
            // entity's own default value rather than being set by save.
            final com.pelsavio.ds.platform.rest.object.syslogconfiguration.SyslogConfiguration syslogConfig = save(new SyslogConfiguration(), request.getSyslogConfiguration(), connection);
            return new CreateSyslogConfigurationResponse().withSyslogConfiguration(syslogConfig);
        }
    }

    @Override
    public ListSyslogConfigurationsResponse listSyslogConfigurations(final String sessionID,
                                                                     final Integer syslogConfigurationID, final String syslogConfigurationIDOp,
                                                                     final Integer maxItems) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.SETTINGS_VIEW);

        ListSyslogConfigurationsResponse response = new ListSyslogConfigurationsResponse();

        try (TNConnection connection = context.beginConnection()) {
            // The ID, comparison operator and item limit together shape one page of the query. The
            // same operator is then handed to fixPagingResultOrder, so the order of the returned
            // list can depend on it.
            Criteria criteria = cappedPagingCriteria(SyslogConfiguration.SYSLOGCONFIGURATIONID, syslogConfigurationIDOp, syslogConfigurationID, maxItems, context);
            List<SyslogConfiguration> rulesets = SyslogConfigurationPeer.doSelect(criteria, connection);
            fixPagingResultOrder(syslogConfigurationIDOp, rulesets);
            for (SyslogConfiguration ruleset : rulesets) {
                response.addSyslogConfiguration(convert(ruleset));
            }
        }

        return response;
    }

    @Override
    public DescribeSyslogConfigurationResponse describeSyslogConfiguration(final String sessionID, final int syslogConfigurationID) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.SETTINGS_VIEW);

        try (TNConnection connection = context.beginConnection()) {
            SyslogConfiguration instance = SyslogConfigurationPeer.retrieveByPK(syslogConfigurationID, connection);
            return new DescribeSyslogConfigurationResponse().withSyslogConfiguration(convert(instance));
        }
    }

    @Override
    public ModifySyslogConfigurationResponse modifySyslogConfiguration(final String sessionID, final int syslogConfigurationID, final ModifySyslogConfigurationRequest request) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.SYSLOG_CONFIGURATION_UPDATE);

        if (request == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        try (TNConnection connection = context.beginConnection()) {
            // Loads the stored record and lets save overlay only the fields the request supplies,
            // making modify a partial update: omitted fields keep their stored values.
            SyslogConfiguration instance = SyslogConfigurationPeer.retrieveByPK(syslogConfigurationID, connection);
            return new ModifySyslogConfigurationResponse().withSyslogConfiguration(save(instance, request.getSyslogConfiguration(), connection));
        }
    }

    @Override
    public void deleteSyslogConfiguration(final String sessionID, final int syslogConfigurationID) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.SYSLOG_CONFIGURATION_DELETE);

        // Because a missing record is swallowed, deleting an ID twice succeeds both times, and the
        // caller cannot tell whether a row was actually removed.
        try {
            new SyslogConfigurationDeleteCommand(syslogConfigurationID, context).execute();
        } catch(ObjectNotFoundSQLException e) {
            // not an error if it's not there
        }
    }

    /**
     * Shared by create and modify. A null in any request field means leave it unchanged, so this
     * path can set fields but never clear them. The saved result, not the caller's object, is what
     * gets returned.
     */
    private com.pelsavio.ds.platform.rest.object.syslogconfiguration.SyslogConfiguration save(final SyslogConfiguration instance, final com.pelsavio.ds.platform.rest.object.syslogconfiguration.SyslogConfiguration syslogConfiguration, TNSession session) throws Exception {
        if (syslogConfiguration == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        if (syslogConfiguration.getName() != null) {
            instance.setName(syslogConfiguration.getName());
        }

        if (syslogConfiguration.getDescription() != null) {
            instance.setDescription(syslogConfiguration.getDescription());
        }

        if (syslogConfiguration.getServer() != null) {
            instance.setServerName(syslogConfiguration.getServer());
        }

        if (syslogConfiguration.getPort() != null) {
            instance.setServerPort(syslogConfiguration.getPort());
        }

        // Transport, event format and facility are stored as their getValue codes; convert maps
        // them back with forValue.
        if (syslogConfiguration.getTransport() != null) {
            instance.setTransport(syslogConfiguration.getTransport().getValue());
        }

        if (syslogConfiguration.getEventFormat() != null) {
            instance.setEventFormat(syslogConfiguration.getEventFormat().getValue());
        }

        if (syslogConfiguration.getFacility() != null) {
            instance.setFacility(syslogConfiguration.getFacility().getValue());
        }

        if (syslogConfiguration.getPrivateKey() != null) {
            // The PEM text is parsed before anything is persisted, and setPrivateKey also receives
            // the session.
            PrivateKey privateKeyFromPEM = KeyUtilities.privateKeyFromPEM(syslogConfiguration.getPrivateKey());
            instance.setPrivateKey(privateKeyFromPEM, session);
        }

        if (syslogConfiguration.getCertificateChain() != null) {
            List<String> certificateChainPEMs = syslogConfiguration.getCertificateChain();

            // DOTALL lets a block span line breaks, and the lazy .*? stops at the first END
            // marker. For example, one string holding two concatenated certificates yields two
            // separate matches instead of one match covering both, and any text outside the
            // markers is dropped.
            Pattern pemPattern = Pattern.compile("(-----BEGIN CERTIFICATE-----.*?-----END CERTIFICATE-----)", Pattern.DOTALL);

            List<String> decomposed = new ArrayList<>();

            // Each list entry may hold zero, one or several PEM blocks; all matches are flattened
            // into one ordered list.
            for (String pem : certificateChainPEMs) {
                Matcher matcher = pemPattern.matcher(pem);

                while (matcher.find()) {
                    decomposed.add(matcher.group(0));
                }
            }

            // if we're given a certificate chain, it should have something in it
            if (decomposed.isEmpty()) {
                // An empty list, or entries with no BEGIN/END block at all, end up here and are
                // rejected.
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }

            List<X509Certificate> certificates = decomposed.stream().map(pem -> {
                return KeyUtilities.certFromPEM(pem);
            }).collect(Collectors.toList());

            // The first block becomes the leaf certificate and the rest become the chain. With
            // three blocks, the leaf is the first and the chain holds the other two; with one
            // block, the chain is an empty array. get(0) must come before remove(0).
            instance.setCertificate(certificates.get(0));
            certificates.remove(0);
            instance.setCertificateChain(certificates.toArray(new X509Certificate[certificates.size()]));
        }

        if (syslogConfiguration.getDirect() != null) {
            instance.setDirect(syslogConfiguration.getDirect());
        }

        // The command runs with the session's user context, and the response is built from
        // getSaved rather than from the local instance, so the caller sees the state that was
        // persisted.
        SyslogConfigurationSaveCommand command = new SyslogConfigurationSaveCommand(instance, session.getContext());
        command.execute();

        return convert(command.getSaved());
    }

    /**
     * Builds the REST view of an entity. No private key is copied into it, so stored keys are
     * never sent back to the caller.
     */
    private com.pelsavio.ds.platform.rest.object.syslogconfiguration.SyslogConfiguration convert(final SyslogConfiguration syslogConfiguration) {
        List<X509Certificate> certificates = new ArrayList<>();

        if (syslogConfiguration.getCertificate() != null) {
            certificates.add(syslogConfiguration.getCertificate());

            // The chain is read only when a leaf certificate exists, so a chain stored without a
            // leaf is left out of the output.
            if (syslogConfiguration.getCertificateChain() != null) {
                for(X509Certificate x509Certificate : syslogConfiguration.getCertificateChain()) {
                    certificates.add(x509Certificate);
                }
            }
        }

        // Stays null instead of becoming an empty list when there are no certificates, so the
        // response carries a missing chain rather than an empty one.
        List<String> encodedCertificates = null;

        if (!certificates.isEmpty()) {
            // The leaf comes first and is followed by the chain in stored order, which is the
            // order save expects when the list is sent back in.
            encodedCertificates = certificates.stream().map(certificate -> KeyUtilities.writeCertToPEM(certificate)).collect(Collectors.toList());
        }

        // The enum fields are rebuilt from their stored codes with forValue, which reverses the
        // getValue calls made in save.
        return new com.pelsavio.ds.platform.rest.object.syslogconfiguration.SyslogConfiguration()
                .withID(syslogConfiguration.getSyslogConfigurationID())
                .withName(syslogConfiguration.getName())
                .withDescription(syslogConfiguration.getDescription())
                .withServer(syslogConfiguration.getServerName())
                .withPort(syslogConfiguration.getServerPort())
                .withTransport(com.pelsavio.ds.platform.rest.object.syslogconfiguration.SyslogConfiguration.Transport.forValue((syslogConfiguration.getTransport())))
                .withCertificateChain(encodedCertificates)
                .withEventFormat(com.pelsavio.ds.platform.rest.object.syslogconfiguration.SyslogConfiguration.EventFormat.forValue((syslogConfiguration.getEventFormat())))
                .withFacility(com.pelsavio.ds.platform.rest.object.syslogconfiguration.SyslogConfiguration.Facility.forValue((syslogConfiguration.getFacility())))
                .withDirect(syslogConfiguration.isDirect());
    }
}
