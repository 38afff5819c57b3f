/*
 * Serves REST list, create, describe, modify and delete calls for performance profiles, and each
 * call requires the node-management right and the T0 visibility tester. A profile travels over the
 * wire as a Base64 string that holds Java properties text. save decodes and validates that string,
 * checks that its NAME is unique, passes the properties to the scheduler's import routine and then
 * reloads profiles. convert dumps the stored properties back into the same Base64 form. Create and
 * modify both return a fresh read of the stored profile rather than echoing the request.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.PerformanceProfileDeleteCommand;
import com.dranotix.manager.core.db.PerformanceProfile;
import com.dranotix.manager.core.db.PerformanceProfilePeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.api.IPerformanceProfileAPI;
import com.pelsavio.ds.platform.rest.object.performanceprofiles.CreatePerformanceProfileRequest;
import com.pelsavio.ds.platform.rest.object.performanceprofiles.CreatePerformanceProfileResponse;
import com.pelsavio.ds.platform.rest.object.performanceprofiles.DescribePerformanceProfileResponse;
import com.pelsavio.ds.platform.rest.object.performanceprofiles.ListPerformanceProfilesResponse;
import com.pelsavio.ds.platform.rest.object.performanceprofiles.ModifyPerformanceProfileRequest;
import com.pelsavio.ds.platform.rest.object.performanceprofiles.ModifyPerformanceProfileResponse;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

/**
 * Class to handle performance profile RESTful services
 */
public class PerformanceProfileAPI extends AuthorizedAPI implements IPerformanceProfileAPI {

    /**
     * The maximum length of the Base64-encoded profile content.
     */
    private static final int CONTENT_SIZE_LIMIT = 16384;

    /**
     * Reads one capped page of profile rows keyed on the profile ID, with criteria built from op,
     * the given ID and maxItems. The connection is closed before conversion because convert
     * obtains each profile's properties through the context, not through this connection.
     */
    @Override
    public ListPerformanceProfilesResponse listPerformanceProfiles(String sessionID, Integer performanceProfileID, String op, Integer maxItems) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.MANAGE_NODES, AbstractVisibilityTester.T0_VISIBILITY_TESTER);
        List<PerformanceProfile> performanceProfiles;
        try (T0Connection connection = context.beginT0Connection()) {
            Criteria criteria = cappedPagingCriteria(PerformanceProfile.PERFORMANCEPROFILEID, op, performanceProfileID, maxItems, context);
            performanceProfiles = PerformanceProfilePeer.doSelect(criteria, connection);
        }
        // Ordering is adjusted for op only after the connection has closed. Each row is then
        // converted on its own, which dumps that profile's stored properties one profile at a
        // time.
        fixPagingResultOrder(op, performanceProfiles);
        ListPerformanceProfilesResponse response = new ListPerformanceProfilesResponse();
        for (PerformanceProfile performanceProfile : performanceProfiles) {
            response.addPerformanceProfile(convert(performanceProfile, context));
        }
        return response;
    }

    /**
     * A missing body or a missing profile gives a 400. Otherwise save runs with a null ID, which
     * makes it act as a create and reject a NAME already in use.
     */
    @Override
    public CreatePerformanceProfileResponse createPerformanceProfile(String sessionID, CreatePerformanceProfileRequest createPerformanceProfileRequest) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.MANAGE_NODES, AbstractVisibilityTester.T0_VISIBILITY_TESTER);
        if (createPerformanceProfileRequest == null || createPerformanceProfileRequest.getPerformanceProfile() == null) {
            throw new BadRequestException();
        }
        return new CreatePerformanceProfileResponse()
                .withPerformanceProfile(save(createPerformanceProfileRequest.getPerformanceProfile(), null, context));
    }

    /**
     * Loads the row through get, so an unknown ID becomes a 404, then converts it using its stored
     * properties.
     */
    @Override
    public DescribePerformanceProfileResponse describePerformanceProfile(String sessionID, int performanceProfileID) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.MANAGE_NODES, AbstractVisibilityTester.T0_VISIBILITY_TESTER);
        return new DescribePerformanceProfileResponse()
                .withPerformanceProfile(convert(get(performanceProfileID, context), context));
    }

    /**
     * The path ID, not anything in the body, selects the profile to update. save fails with 404
     * when that ID has no row, and it rejects a NAME that belongs to a different profile.
     */
    @Override
    public ModifyPerformanceProfileResponse modifyPerformanceProfile(String sessionID, int performanceProfileID, ModifyPerformanceProfileRequest modifyPerformanceProfileRequest) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.MANAGE_NODES, AbstractVisibilityTester.T0_VISIBILITY_TESTER);
        if (modifyPerformanceProfileRequest == null || modifyPerformanceProfileRequest.getPerformanceProfile() == null) {
            throw new BadRequestException();
        }
        return new ModifyPerformanceProfileResponse()
                .withPerformanceProfile(save(modifyPerformanceProfileRequest.getPerformanceProfile(), performanceProfileID, context));
    }

    /**
     * Delegates deletion entirely to PerformanceProfileDeleteCommand with the authorized context,
     * and any not-found handling is left to that command.
     */
    @Override
    public void deletePerformanceProfile(String sessionID, int performanceProfileID) throws Exception {
        UserContext context = authorize(sessionID, Rights.Right.MANAGE_NODES, AbstractVisibilityTester.T0_VISIBILITY_TESTER);
        new PerformanceProfileDeleteCommand(performanceProfileID, context).execute();
    }

    /**
     * Opens its own T0 connection for each lookup and turns the persistence not-found exception
     * into a JAX-RS NotFoundException, which the REST layer reports as 404.
     */
    private PerformanceProfile get(Integer performanceProfileID, Context context) throws SQLException {
        try (T0Connection connection = context.beginT0Connection()) {
            return PerformanceProfilePeer.retrieveByPK(performanceProfileID, connection);
        } catch (ObjectNotFoundSQLException ex) {
            throw new NotFoundException(ex);
        }
    }

    /**
     * Validates and stores a profile. A null performanceProfileID means a create, and a non-null
     * one means an update of that row.
     */
    private com.pelsavio.ds.platform.rest.object.performanceprofiles.PerformanceProfile save(com.pelsavio.ds.platform.rest.object.performanceprofiles.PerformanceProfile update, Integer performanceProfileID, Context context) throws ValidationException, SQLException {
        if (update.getContent() == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.performanceProfile.content.missing"));
        }
        // The limit applies to the Base64 text itself, so an oversized body is rejected before any
        // decoding. At 16384 characters, the decoded bytes come to at most 16384 / 4 * 3 = 12288.
        if (update.getContent().length() > CONTENT_SIZE_LIMIT) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.performanceProfile.content.tooLarge"));
        }
        Properties properties;
        try {
            // Every failure here, such as an illegal Base64 character or a malformed escape in the
            // properties text, is reported as content.invalid, and the cause is dropped.
            String decoded = new String(Base64.getDecoder().decode(update.getContent()), "UTF-8");
            properties = new Properties();
            properties.load(new StringReader(decoded));
        } catch (Exception ex) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.performanceProfile.content.invalid"));
        }

        // The profile name comes from the NAME property inside the uploaded content, not from a
        // separate request field.
        String name = properties.getProperty("NAME");
        if (name == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.performanceProfile.name.missing"));
        }
        // A NAME that contains "$" anywhere is refused, and the rejected name is passed into the
        // message.
        if (name.contains("$")) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.performanceProfile.name.invalid", new Object[]{name}));
        }

        // The lookup by name runs before the connection opens, and its result drives both
        // duplicate checks below.
        PerformanceProfile existingProfileOrNull = com.dranotix.manager.core.scheduler.PerformanceProfile.getPerformanceProfileByName(name, context);

        PerformanceProfile instance = null;
        try (T0Connection connection = context.beginT0Connection()) {
            // Example: if profile 7 is named Fast, creating another Fast fails here. Modifying 7
            // with NAME=Fast passes, and modifying 9 with NAME=Fast fails with name.exists.
            if (performanceProfileID == null && existingProfileOrNull != null) {
                // Creating a new profile, and a profile already exists with the same label
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.performanceProfile.name.exists", new Object[]{name}));
            } else if (performanceProfileID != null) {
                // Updating an existing profile, and a profile already exists with the same label
                if (existingProfileOrNull != null && !performanceProfileID.equals(existingProfileOrNull.getPerformanceProfileID())) {
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.performanceProfile.name.exists", new Object[]{name}));
                }
                try {
                    // For an update, the current row is loaded so that the import changes that
                    // row. For a create, instance stays null.
                    instance = PerformanceProfilePeer.retrieveByPK(performanceProfileID, connection);
                } catch (ObjectNotFoundSQLException ex) {
                    throw new NotFoundException(ex);
                }
            }
        }

        try {
            // The import returns the stored profile's ID, which overwrites the parameter so the
            // final read also works after a create. Any import failure is reported as
            // content.invalid.
            performanceProfileID = com.dranotix.manager.core.scheduler.PerformanceProfile.importPerformanceProfile(instance, properties, false, context);
        } catch (Exception ex) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.performanceProfile.content.invalid"));
        }
        // Profiles are reloaded after the import and before the read-back, so the response
        // reflects the imported definition.
        com.dranotix.manager.core.scheduler.PerformanceProfile.reloadPerformanceProfiles(true, context);

        // The response is rebuilt from the stored properties, not from the request content.
        return convert(get(performanceProfileID, context), context);
    }

    /**
     * Name and content come from the profile's defined properties, while ID and the preferred flag
     * come from the row.
     */
    private com.pelsavio.ds.platform.rest.object.performanceprofiles.PerformanceProfile convert(PerformanceProfile performanceProfile, Context context) throws SQLException {
        Properties properties = com.dranotix.manager.core.scheduler.PerformanceProfile.dumpDefinedProperties(performanceProfile.getPerformanceProfileID(), context);
        String name = properties.getProperty("NAME");
        try {
            StringWriter writer = new StringWriter();
            // Properties.store writes a timestamp comment line and does not keep the uploaded key
            // order. The returned content is therefore regenerated and generally differs byte for
            // byte from the upload, though it decodes the same way save expects.
            properties.store(writer, null);
            String encoded = Base64.getEncoder().encodeToString(writer.toString().getBytes("UTF-8"));
            return new com.pelsavio.ds.platform.rest.object.performanceprofiles.PerformanceProfile()
                    .withID(performanceProfile.getPerformanceProfileID())
                    .withName(name)
                    .withPreferred(performanceProfile.isPreferred())
                    .withContent(encoded);
        } catch (IOException ex) {
            // StringWriter never throws IOException and UTF-8 is always supported, so this checked
            // exception is only wrapped as an unchecked one.
            throw new IllegalStateException("Unable to create performance profile", ex);
        }
    }

}
