/*
 * Serves list, search, create, describe, modify and delete requests for the interface types of one
 * policy, mapping between database rows and the API model. Each handler that takes a request reads
 * the user context from a request attribute and validates the policy ID, passing the
 * security-profile update right for writes. Writes go through save, which copies the non-null
 * request fields onto a row and runs a save command. Create and delete then call updatePolicy to
 * recount the policy's interface types and sync its multiple-interface-types flag. Every response
 * object is built by convert, which splits the newline-joined matches string back into an array.
 */
package com.pelsavio.ds.api.base.interfacetype.impl;

import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.InterfaceTypeDeleteCommand;
import com.dranotix.manager.core.command.InterfaceTypeSaveCommand;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.InterfaceTypePeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.interfacetype.contract.IInterfaceTypeAPI;
import com.pelsavio.ds.api.base.interfacetype.objects.InterfaceTypes;
import com.pelsavio.ds.api.base.policy.impl.PolicyUtil;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * InterfaceType API
 * Use InterfaceTypes to apply Deep Security policies to specific network interfaces of managed computers.
 */
public class InterfaceTypeAPI extends API<Integer> implements IInterfaceTypeAPI {

    /**
     * Registers the three text fields as string search columns so a SearchFilter can target name,
     * description and matches.
     */
    public InterfaceTypeAPI() {
        super(InterfaceType.getSchemaTableStatic());
        addStringSearchColumn("name", "Name");
        addStringSearchColumn("description", "Description");
        addStringSearchColumn("matches", "Matches");
    }

    @Override
    public InterfaceTypes listInterfaceTypes(HttpServletRequest request, Integer policyID) throws Exception {
        // The full list is a search with a null filter, so both paths share the same policy check,
        // query and conversion.
        return searchInterfaceTypes(request, policyID, null);
    }

    @Override
    public InterfaceTypes searchInterfaceTypes(HttpServletRequest request, Integer policyID, SearchFilter searchFilter) throws Exception {

        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A null right is passed here, so reading the list asks only for a valid policy and not
        // for update permission.
        PolicyUtil.validatePolicyID(policyID, null, null, userContext);

        List<InterfaceType> dbInterfaceTypeList = new ArrayList<>();
        try (TNConnection connection = userContext.beginConnection()) {
            Criteria criteria = getFilteredCriteria(searchFilter, userContext);
            // The policy condition is ANDed onto whatever the filter built, so filter terms can
            // narrow the result but cannot reach rows of another policy.
            criteria.and(new Where("SecurityProfileID", policyID));

            // query
            dbInterfaceTypeList.addAll(InterfaceTypePeer.doSelect(criteria, connection));

            // report the number of items pulled from the database
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", dbInterfaceTypeList.size());

            // post-process the list with the search filter.
            filterPostProcess(searchFilter, (List) dbInterfaceTypeList);
        }

        // Conversion runs after the connection is closed, working only on the rows already loaded
        // into the list.
        InterfaceTypes responseList = new InterfaceTypes();
        for (InterfaceType dbInterfaceType : dbInterfaceTypeList) {
            responseList.add(convert(dbInterfaceType));
        }

        // report the number of items in the response
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
        return responseList;
    }

    @Override
    public com.pelsavio.ds.api.base.interfacetype.objects.InterfaceType createInterfaceType(HttpServletRequest request, Integer policyID, com.pelsavio.ds.api.base.interfacetype.objects.InterfaceType requestInterfaceType) throws Exception {

        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // Unlike the read paths, creating requires the security-profile update right on the
        // policy.
        PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, null, userContext);

        // A missing body is rejected before anything is written or recounted.
        if (requestInterfaceType == null) {
            throw new BadRequestException();
        }

        // A fresh row is passed, so any field left null in the request keeps its default.
        com.pelsavio.ds.api.base.interfacetype.objects.InterfaceType interfaceType = save(new InterfaceType(), policyID, requestInterfaceType, userContext);
        // Runs after the save so the count includes the new row; the policy's first interface type
        // gives a count of 1, which turns the flag on.
        updatePolicy(policyID, userContext);

        return interfaceType;
    }

    @Override
    public com.pelsavio.ds.api.base.interfacetype.objects.InterfaceType describeInterfaceType(HttpServletRequest request, Integer policyID, Integer interfaceTypeID) throws Exception {

        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        PolicyUtil.validatePolicyID(policyID, null, null, userContext);

        InterfaceType dbInterfaceType;
        try (TNConnection connection = userContext.beginConnection()) {
            dbInterfaceType = InterfaceTypePeer.retrieveByPK(interfaceTypeID, connection);
        }
        // A missing ID and an ID that belongs to another policy both end in the same
        // BadRequestException.
        checkPolicy(dbInterfaceType, policyID);

        return convert(dbInterfaceType);
    }

    @Override
    public com.pelsavio.ds.api.base.interfacetype.objects.InterfaceType modifyInterfaceType(HttpServletRequest request, Integer policyID, Integer interfaceTypeID, com.pelsavio.ds.api.base.interfacetype.objects.InterfaceType requestInterfaceType) throws Exception {

        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, null, userContext);

        InterfaceType dbInterfaceType;
        try (TNConnection connection = userContext.beginConnection()) {
            dbInterfaceType = InterfaceTypePeer.retrieveByPK(interfaceTypeID, connection);
        }
        // The stored row is checked before the body, so an unknown ID fails even when the body is
        // also missing.
        checkPolicy(dbInterfaceType, policyID);

        if (requestInterfaceType == null) {
            throw new BadRequestException();
        }

        // No updatePolicy call is needed: checkPolicy has already confirmed the row's policy is
        // policyID, and save keeps it there, so the count cannot change.
        return save(dbInterfaceType, policyID, requestInterfaceType, userContext);
    }

    @Override
    public void deleteInterfaceType(HttpServletRequest request, Integer policyID, Integer interfaceTypeID) throws Exception {

        UserContext userContext = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        PolicyUtil.validatePolicyID(policyID, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, null, userContext);

        // Only a null ID is rejected up front; whether the row exists is left to the delete
        // command.
        if (interfaceTypeID == null) {
            throw new BadRequestException();
        }

        try {
            new InterfaceTypeDeleteCommand(policyID, interfaceTypeID, userContext).execute();
        } catch (ObjectNotFoundSQLException ignored) {}

        // Runs after the delete, so removing the policy's last interface type gives a count of 0
        // and turns the flag off.
        updatePolicy(policyID, userContext);
    }

    /** Ensure the interfaceType belongs to the given policy */
    private void checkPolicy(InterfaceType dbInterfaceType, Integer policyID) throws BadRequestException {
        // Objects.equals also covers a row whose stored policy ID is null, which never matches a
        // non-null policyID.
        if (dbInterfaceType == null || !Objects.equals(dbInterfaceType.getSecurityProfileID(), policyID)) {
            throw new BadRequestException();
        }
    }

    /** Save an interfaceType to db */
    private com.pelsavio.ds.api.base.interfacetype.objects.InterfaceType save(InterfaceType dbInterfaceType, Integer policyID, com.pelsavio.ds.api.base.interfacetype.objects.InterfaceType interfaceType, UserContext userContext) throws Exception {
        // The policy ID is always written from the path, never taken from the request body.
        dbInterfaceType.setSecurityProfileID(policyID);

        // Null request fields leave the row unchanged, so modify acts as a partial update.
        if (interfaceType.getName() != null) {
            dbInterfaceType.setName(interfaceType.getName());
        }

        if (interfaceType.getDescription() != null) {
            dbInterfaceType.setDescription(interfaceType.getDescription());
        }

        if (interfaceType.getMatches() != null) {
            // Null and empty patterns are dropped before joining: ["eth*", "", null, "wlan0"] is
            // stored as "eth*\nwlan0", and an empty array is stored as "".
            String matches = Stream.of(interfaceType.getMatches()).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining("\n"));
            dbInterfaceType.setMatches(matches);
        }

        try {
            new InterfaceTypeSaveCommand(policyID, dbInterfaceType, userContext).execute();
        } catch (AuthorizationException ex) {
            // Only an authorization failure becomes a 403; any other failure from the command
            // passes to the caller unchanged.
            throw new ForbiddenException();
        }

        return convert(dbInterfaceType);
    }

    /** Convert InterfaceType database model to base.interfaceType model */
    public com.pelsavio.ds.api.base.interfacetype.objects.InterfaceType convert(InterfaceType dbInterfaceType) {
        // Stays null when the stored string is empty, so a type with no patterns is returned with
        // null matches rather than an empty array.
        String[] matches = null;
        if (!dbInterfaceType.getMatches().isEmpty()) {
            // The pattern also eats spaces around each newline, so "eth* \n  wlan0" gives ["eth*",
            // "wlan0"]; spaces before the first pattern and after the last are kept.
            matches = dbInterfaceType.getMatches().split("\\s*\n\\s*");
        }

        com.pelsavio.ds.api.base.interfacetype.objects.InterfaceType interfaceType = new com.pelsavio.ds.api.base.interfacetype.objects.InterfaceType()
                .withID(dbInterfaceType.getInterfaceTypeID())
                .withName(dbInterfaceType.getName())
                .withDescription(dbInterfaceType.getDescription())
                .withMatches(matches);

        return interfaceType;
    }

    /** Keep the policy's multiple-interface-types flag in line with whether it has any interface types */
    private void updatePolicy(Integer policyID, UserContext userContext) throws SQLException {
        // One connection covers the read, the count and any save.
        try (TNConnection connection = userContext.beginConnection()) {
            SecurityProfile securityProfile = SecurityProfilePeer.retrieveByPK(policyID, connection);
            Criteria c = new Criteria();
            c.where(new Where("SecurityProfileID", policyID));
            int count = InterfaceTypePeer.doCount(c, connection);
            // The profile is saved only when the flag disagrees with the count, so a create or
            // delete that leaves it right writes nothing.
            if (securityProfile.getMultipleInterfaceTypes()) {
                if (count == 0) {
                    securityProfile.setMultipleInterfaceTypes(false);
                    securityProfile.save(connection);
                }
            } else {
                if (count != 0) {
                    securityProfile.setMultipleInterfaceTypes(true);
                    securityProfile.save(connection);
                }
            }
        }
    }
}
