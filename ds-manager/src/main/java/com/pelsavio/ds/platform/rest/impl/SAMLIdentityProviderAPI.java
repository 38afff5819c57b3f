/*
 * Provides REST operations to list, create, describe, modify and delete SAML identity provider
 * records. Each public method first authorizes the session against one specific right, passing the
 * SAML visibility tester along. Database work then runs on a connection that try-with-resources
 * closes. Create and modify both go through save, which copies the request's non-null fields onto
 * a database entity, runs the save command, and turns the stored entity back into a REST object
 * through convert. Metadata XML travels Base64-encoded in both directions, and any leading
 * byte-order mark is stripped before it is stored. A missing record gives NotFoundException on
 * describe and modify, but delete ignores it.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.amazonaws.util.IOUtils;
import com.dranotix.manager.core.command.SAMLIdentityProviderDeleteCommand;
import com.dranotix.manager.core.command.SAMLIdentityProviderSaveCommand;
import com.dranotix.manager.core.db.SAMLIdentityProvider;
import com.dranotix.manager.core.db.SAMLIdentityProviderPeer;
import com.dranotix.manager.core.util.SAMLVisibilityTester;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.api.ISAMLIdentityProviderAPI;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.CreateSAMLIdentityProviderRequest;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.CreateSAMLIdentityProviderResponse;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.DescribeSAMLIdentityProviderResponse;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.ListSAMLIdentityProvidersResponse;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.ModifySAMLIdentityProviderRequest;
import com.pelsavio.ds.platform.rest.object.samlidentityproviders.ModifySAMLIdentityProviderResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.apache.commons.io.input.BOMInputStream;

public class SAMLIdentityProviderAPI extends AuthorizedAPI implements ISAMLIdentityProviderAPI {
    @Override
    public ListSAMLIdentityProvidersResponse listSAMLIdentityProviders(String sessionID, Long id, String op, Integer maxItems) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.SAML_IDENTITY_PROVIDER_VIEW, SAMLVisibilityTester.getInstance());

        try(TNConnection connection = context.beginConnection()) {
            // Builds paging criteria over the provider ID column from op, id and maxItems, using
            // the helper inherited from AuthorizedAPI.
            Criteria criteria = cappedPagingCriteria(SAMLIdentityProvider.SAMLIDENTITYPROVIDERID, op, id, maxItems, context);

            List<com.pelsavio.ds.platform.rest.object.samlidentityproviders.SAMLIdentityProvider> idpList = new ArrayList<>();
            List<SAMLIdentityProvider> providers = SAMLIdentityProviderPeer.doSelect(criteria, connection);

            // The reorder runs before conversion, so the response lists providers in whatever
            // order the helper settles on for this op.
            fixPagingResultOrder(op, providers);

            // Every row is converted on the same open connection, because convert loads its
            // summary fields through that connection.
            for(SAMLIdentityProvider idp : providers)  idpList.add(convert(idp, connection));

            return new ListSAMLIdentityProvidersResponse().withSAMLIdentityProviders(idpList);
        }
    }

    @Override
    public CreateSAMLIdentityProviderResponse createSAMLIdentityProvider(String sessionID, CreateSAMLIdentityProviderRequest request) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.SAML_IDENTITY_PROVIDER_CREATE, SAMLVisibilityTester.getInstance());

        // A missing request or body is rejected with 400 before any connection is opened.
        if(request == null || request.getSAMLIdentityProvider() == null) throw new BadRequestException();

        try(TNConnection connection = context.beginConnection()) {
            // Starts from a fresh entity, so any field the request leaves null stays unset on the
            // new record.
            return new CreateSAMLIdentityProviderResponse().withSAMLIdentityProvider(save(new SAMLIdentityProvider(), request.getSAMLIdentityProvider(), connection));
        }
    }

    @Override
    public DescribeSAMLIdentityProviderResponse describeSAMLIdentityProvider(String sessionID, long samlIdentityProviderID) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.SAML_IDENTITY_PROVIDER_VIEW, SAMLVisibilityTester.getInstance());

        try(TNConnection connection = context.beginConnection()) {
            // The lookup throws NotFoundException for an unknown ID, which becomes a 404 instead
            // of a SQL error.
            return new DescribeSAMLIdentityProviderResponse().withSAMLIdentityProvider(convert(get(samlIdentityProviderID, connection), connection));
        }
    }

    @Override
    public ModifySAMLIdentityProviderResponse modifySAMLIdentityProvider(String sessionID, long samlIdentityProviderID, ModifySAMLIdentityProviderRequest request) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.SAML_IDENTITY_PROVIDER_UPDATE, SAMLVisibilityTester.getInstance());

        if(request == null || request.getSAMLIdentityProvider() == null) throw new BadRequestException();

        try(TNConnection connection = context.beginConnection()) {
            // Loads the stored record first, so any field the request omits keeps its current
            // value. An unknown ID fails here with 404 before anything is written.
            SAMLIdentityProvider instance = get(samlIdentityProviderID, connection);
            return new ModifySAMLIdentityProviderResponse().withSAMLIdentityProvider(save(instance, request.getSAMLIdentityProvider(), connection));
        }
    }

    @Override
    public void deleteSAMLIdentityProvider(String sessionID, long samlIdentityProviderID) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.SAML_IDENTITY_PROVIDER_DELETE, SAMLVisibilityTester.getInstance());

        try {
            // The delete command receives the user context rather than a connection, so this
            // method opens none of its own.
            new SAMLIdentityProviderDeleteCommand(samlIdentityProviderID, context).execute();
        } catch (ObjectNotFoundSQLException e) {
            // We are idempotent.
        }
    }

    /**
     * Maps the persistence layer's not-found exception to the JAX-RS NotFoundException. Any other
     * SQLException passes through unchanged.
     */
    private SAMLIdentityProvider get(long samlIdentityProviderID, TNConnection connection) throws SQLException {
        try {
            return SAMLIdentityProviderPeer.retrieveByPK(samlIdentityProviderID, connection);
        } catch (ObjectNotFoundSQLException e) {
            throw new NotFoundException(e);
        }
    }

    /**
     * Applies partial-update rules: only non-null request fields overwrite the entity. For
     * example, a request carrying only a new name leaves the description and metadata as they
     * were. The REST object returned is rebuilt from the saved entity, not echoed back from the
     * request.
     */
    private com.pelsavio.ds.platform.rest.object.samlidentityproviders.SAMLIdentityProvider save(SAMLIdentityProvider instance, com.pelsavio.ds.platform.rest.object.samlidentityproviders.SAMLIdentityProvider update, TNSession session) throws Exception {
        if(update.getName() != null) instance.setName(update.getName());
        if(update.getDescription() != null) instance.setDescription(update.getDescription());
        if(update.getMetadataXML() != null){
            // Metadata arrives Base64-encoded; malformed Base64 makes the JDK decoder throw
            // IllegalArgumentException before anything is changed.
            String metadata = new String(Base64.getDecoder().decode(update.getMetadataXML()), "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // With its default settings, BOMInputStream drops a leading UTF-8 byte-order mark.
            // Bytes EF BB BF followed by "<md" are therefore stored as just "<md".
            IOUtils.copy(new BOMInputStream(new ByteArrayInputStream(metadata.getBytes("UTF-8"))), out);

            instance.setMetadataXML(out.toString("UTF-8"));
        }

        new SAMLIdentityProviderSaveCommand(instance, session.getContext()).execute();

        // Converting after the save lets the response carry the stored ID, timestamps and summary
        // URN.
        return convert(instance, session);
    }

    private com.pelsavio.ds.platform.rest.object.samlidentityproviders.SAMLIdentityProvider convert(SAMLIdentityProvider idp, TNSession session) throws SQLException {
        try {
            // Summary fields must be filled before getSummaryURN is read below.
            idp.populateSummaryFields(session);

            return new com.pelsavio.ds.platform.rest.object.samlidentityproviders.SAMLIdentityProvider()
                    .withID(idp.getSAMLIdentityProviderID())
                    .withURN(idp.getSummaryURN())
                    .withName(idp.getName())
                    .withDescription(idp.getDescription())
                    .withMetadataXML(Base64.getEncoder().encodeToString(idp.getMetadataXML().getBytes("UTF-8")))
                    .withCreated(convert(idp.getCreated()))
                    .withUpdated(convert(idp.getUpdated()))
                    .withValidUntil(convert(idp.getValidUntil()));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this exception is not expected and is
            // wrapped as unchecked.
            throw new RuntimeException(e);
        }
    }
}
