/*
 * Exposes create, read, update, delete and search for policies stored as security profiles, plus
 * default and per-policy setting endpoints, several of which hand off to SettingUtility. Most
 * request methods first copy the request's UserContext into a field that the private helpers and
 * hooks read later. Reads build a SecurityProfileStatus per profile and convert it, resolving -1
 * values through the profile chain and collecting every module extension. Writes copy the non-null
 * request fields onto a profile and run a SecurityProfileSaveCommand with this object as its save
 * and post-save hook; the save hook writes settings and module extensions on the transaction it is
 * given. After the command, writes clear caches and re-read the policy.
 */
package com.pelsavio.ds.api.base.policy.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.command.SecurityProfileDeleteCommand;
import com.dranotix.manager.core.command.SecurityProfileSaveCommand;
import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.InterfaceTypePeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.PopulatedSingleSecurityProfile;
import com.dranotix.manager.core.util.SecurityProfileChainData;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.interfacetype.impl.InterfaceTypeAPI;
import com.pelsavio.ds.api.base.interfacetype.objects.InterfaceTypes;
import com.pelsavio.ds.api.base.policy.contract.IPolicyAPI;
import com.pelsavio.ds.api.base.policy.objects.Policies;
import com.pelsavio.ds.api.base.policy.objects.Policy;
import com.pelsavio.ds.api.base.policyfirewall.impl.PolicyFirewallAPI;
import com.pelsavio.ds.api.base.policyintegritymonitoring.impl.PolicyIntegrityMonitoringAPI;
import com.pelsavio.ds.api.base.policyintrusionprevention.impl.PolicyIntrusionPreventionAPI;
import com.pelsavio.ds.api.base.policyloginspection.impl.PolicyLogInspectionAPI;
import com.pelsavio.ds.api.base.setting.impl.SettingsImpl;
import com.pelsavio.ds.api.base.setting.objects.DefaultPolicySettings;
import com.pelsavio.ds.api.base.setting.objects.SettingValue;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.api.utils.SettingUtility;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Request handlers and save hooks share three instance fields, so a save must set context and
 * policy before the command runs; the hook methods read them back from the hook object they
 * receive.
 */
public class PolicyAPI extends API<Integer> implements IPolicyAPI, SecurityProfileSaveCommand.SecurityProfileSaveHook,
                                                                   SecurityProfileSaveCommand.SecurityProfilePostSaveHook {
    /**
     * Request context taken from the request attribute; convert, save and the hooks open their
     * connections and resolve locale and tenant from it.
     */
    private UserContext context;
    /**
     * Request body of the current save, kept so saveSecurityProfileHook can reach the settings and
     * module extensions that the save command does not copy itself.
     */
    private Policy policy;
    /**
     * Computed in save from the status of the profile about to be saved and passed to the save
     * command.
     */
    private boolean hideUnlicensedModules;

    /**
     * Maps each API search field to its database column; the choice columns take a map built from
     * the enum, so a filter on recommendationScanMode or autoRequiresUpdate is matched against the
     * stored values.
     */
    public PolicyAPI() {
        super(SecurityProfile.getSchemaTableStatic());
        addStringSearchColumn("name"                   , "Name");
        addStringSearchColumn("description"            , "Description");
        addNumericSearchColumn("parentID"              , "ParentSecurityProfileID");
        addChoiceSearchColumn("recommendationScanMode" , "DetectionEngineState", APIEnum.getValueMap(Policy.RecommendationScanMode.class));
        addChoiceSearchColumn("autoRequiresUpdate"     , "AutoRequiresUpdate", APIEnum.getValueMap(Policy.AutoRequiresUpdate.class));
    }

    @Override
    public Policies listPolicies(HttpServletRequest request, Boolean overrides) throws Exception {
        // A null filter makes getFilteredCriteria return every profile that the view restrictions
        // allow.
        return searchPolicies(request, null, overrides);
    }

    @Override
    public Policies searchPolicies(HttpServletRequest request, SearchFilter searchFilter, Boolean overrides) throws Exception {
        context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        List<SecurityProfileStatus> securityProfileStatusList = new ArrayList<>();
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
        try (TNConnection connection = context.beginConnection()) {
            Criteria criteria = getFilteredCriteria(searchFilter, context);
            // Narrows the query to profiles this user may view, so the listing and both counts
            // never include hidden profiles.
            Security.appendToCriteriaSecurityProfileViewRestrictions(context, criteria, "securityprofiles", "SecurityProfileID");
            List<SecurityProfile> securityProfileList = SecurityProfilePeer.doSelect(criteria, connection);
            // Recorded before filterPostProcess, so this count is the number of rows read from the
            // database, not the number returned after post-filtering.
            request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", securityProfileList.size());
            filterPostProcess(searchFilter, (List)securityProfileList);
            for (SecurityProfile securityProfile: securityProfileList) {
                // Statuses are built while the connection is open; conversion happens after it
                // closes, and convert opens its own connection for each policy.
                PopulatedSingleSecurityProfile populatedSingleSecurityProfile = new PopulatedSingleSecurityProfile(securityProfile, connection);
                SecurityProfileStatus securityProfileStatus = new SecurityProfileStatus(populatedSingleSecurityProfile, false, null, rm, null, context);
                securityProfileStatusList.add(securityProfileStatus);
            }
        }

        Policies responseList = new Policies();
        for (SecurityProfileStatus securityProfileStatus: securityProfileStatusList) {
            // A null overrides flag counts as false, so by default inherited values are resolved
            // through the chain.
            responseList.add(convert(securityProfileStatus, overrides != null && overrides));
        }

        // Count after post-filtering and conversion, so it can be smaller than
        // DATABASE_ITEMS_PULLED.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
        return responseList;
    }

    @Override
    public Policy createPolicy(HttpServletRequest request, Policy requestPolicy, Boolean overrides) throws Exception {
        context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        if (requestPolicy == null) {
            throw new BadRequestException();
        }
        // A fresh SecurityProfile has no ID, and the save command assigns one; save returns it so
        // the new policy can be re-read.
        Integer policyID = save(new SecurityProfile(), requestPolicy);
        // Re-reading through describePolicy applies the view-permission check and returns the
        // stored state, including values filled in by the save, rather than echoing the request.
        return describePolicy(request, policyID, overrides);
    }

    @Override
    public Policy describePolicy(HttpServletRequest request, Integer policyID, Boolean overrides) throws Exception {
        context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // Checked before any database access, so a policy the user cannot view yields Forbidden
        // whether or not it exists.
        if (!Security.canViewSecurityProfile(context, policyID)) {
            throw new ForbiddenException();
        }

        SecurityProfileStatus securityProfileStatus;
        try (TNConnection connection = context.beginConnection()) {
            // Throws NotFoundException when the ID is null or no row matches.
            SecurityProfile securityProfile = get(policyID, connection);
            PopulatedSingleSecurityProfile populatedSingleSecurityProfile = new PopulatedSingleSecurityProfile(securityProfile, connection);

            ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
            securityProfileStatus = new SecurityProfileStatus(populatedSingleSecurityProfile, false, null, rm, null, context);
        }

        return convert(securityProfileStatus, overrides != null && overrides);
    }

    @Override
    public Policy modifyPolicy(HttpServletRequest request, Integer policyID, Policy requestPolicy, Boolean overrides) throws Exception {
        context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        if (!Security.canViewSecurityProfile(context, policyID)) {
            throw new ForbiddenException();
        }

        SecurityProfile securityProfile;
        try (TNConnection connection = context.beginConnection()) {
            // Loading first means a missing policy is reported as NotFound even when the body is
            // also missing.
            securityProfile = get(policyID, connection);
        }

        if (requestPolicy == null) {
            throw new BadRequestException();
        }
        // Only fields present in requestPolicy are changed; the loaded profile keeps every other
        // value.
        save(securityProfile, requestPolicy);
        return describePolicy(request, policyID, overrides);
    }

    @Override
    public void deletePolicy(HttpServletRequest request, Integer policyID) throws Exception {
        context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        if (!Security.canViewSecurityProfile(context, policyID)) {
            throw new ForbiddenException();
        }
        // A null ID is rejected as a bad request before the delete command is built.
        if (policyID == null) {
            throw new BadRequestException();
        }
        try {
            new SecurityProfileDeleteCommand(policyID, context).execute();
        } catch (ObjectNotFoundSQLException e) {
            // the policy has already been deleted = deletePolicy() is idempotent
        } catch (ValidationException e) {
            // Validation failures from the delete command surface as Forbidden, with the original
            // exception as the cause.
            throw new ForbiddenException(e);
        }
    }

    @Override
    public SettingValue describeDefaultSetting(HttpServletRequest request, String name) {
        // Delegates name lookup and response building to SettingUtility; this method keeps no
        // state.
        return SettingUtility.describeDefaultPolicySetting(request, name);
    }

    @Override
    public SettingValue modifyDefaultSetting(HttpServletRequest request, String name, SettingValue settingValue) throws Exception {
        return SettingUtility.modifyDefaultPolicySetting(request, name, settingValue);
    }

    @Override
    public SettingValue resetDefaultSetting(HttpServletRequest request, String name) throws Exception {
        return SettingUtility.resetDefaultPolicySetting(request, name);
    }

    @Override
    public DefaultPolicySettings listDefaultSettings(HttpServletRequest request) throws Exception {
        context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // Re-reads every default policy setting, so callers get the stored values rather than the
        // request.
        return SettingsImpl.convertDefaultPolicySettings(context);
    }

    @Override
    public DefaultPolicySettings modifyDefaultSettings(HttpServletRequest request, DefaultPolicySettings requestSettings) throws Exception {
        context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        if (requestSettings == null) {
            throw new BadRequestException();
        }

        // Validation and saving share one transaction and commit is only reached when both
        // succeed; a validation error throws before any default setting is saved.
        try (TNTransaction transaction = context.beginTransaction()) {
            SettingsImpl.validateAllSettings(requestSettings, transaction);
            SettingsImpl.saveDefaultPolicySettings(requestSettings, transaction);
            transaction.commit();
        }

        // Returns the full stored set, not only the settings that were sent.
        return listDefaultSettings(request);
    }

    @Override
    public SettingValue describePolicySetting(HttpServletRequest request, Integer policyID, String name, Boolean overrides) throws Exception {
        // Per-policy setting access is delegated to SettingUtility with the same overrides flag as
        // the policy endpoints.
        return SettingUtility.describePolicySetting(request, policyID, name, overrides);
    }

    @Override
    public SettingValue modifyPolicySetting(HttpServletRequest request, Integer policyID, String name, SettingValue settingValue, Boolean overrides) throws Exception {
        return SettingUtility.modifyPolicySetting(request, policyID, name, settingValue, overrides);
    }

    @Override
    public SettingValue resetPolicySetting(HttpServletRequest request, Integer policyID, String name, Boolean overrides) throws Exception {
        return SettingUtility.resetPolicySetting(request, policyID, name, overrides);
    }

    /**
     * Loads a profile by ID and returns it through a PopulatedSingleSecurityProfile wrapper; a
     * null ID and a missing row both end in NotFoundException, so callers never receive null.
     */
    private SecurityProfile get(Integer policyID, TNSession session) throws SQLException {
        if (policyID != null) {
            try {
                SecurityProfile securityProfile = SecurityProfilePeer.retrieveByPK(policyID, session);
                PopulatedSingleSecurityProfile populated = new PopulatedSingleSecurityProfile(securityProfile, session);
                return populated.getSecurityProfile();
            } catch (ObjectNotFoundSQLException e) {
                throw new NotFoundException(e);
            }
        }
        throw new NotFoundException();
    }

    /**
     * Applies a partial update: each request field is copied only when non-null, so omitted fields
     * keep their stored values, and a new profile keeps whatever the SecurityProfile constructor
     * set.
     */
    private Integer save(SecurityProfile securityProfile, Policy requestPolicy) throws Exception {
        // Stored on the instance because the save hook reads the request body from the hook
        // object, not from a parameter.
        policy = requestPolicy;
        if (policy.getParentID() != null) {
            // parentID 0 means remove the parent, null means leave it unchanged, and any other
            // value becomes the new parent ID; for example 0 stores null while 7 stores 7.
            if (policy.getParentID() == 0) {
                securityProfile.setParentSecurityProfileID(null);
            } else {
                securityProfile.setParentSecurityProfileID(policy.getParentID());
            }
        }
        if (policy.getName() != null) {
            securityProfile.setName(policy.getName());
        }
        if (policy.getDescription() != null) {
            securityProfile.setDescription(policy.getDescription());
        }
        if (policy.getRecommendationScanMode() != null) {
            // Enums are stored by their numeric value, which convert later maps back with
            // forValue.
            securityProfile.setDetectionEngineState(policy.getRecommendationScanMode().getValue());
        }
        if (policy.getAutoRequiresUpdate() != null) {
            securityProfile.setAutoRequiresUpdate(policy.getAutoRequiresUpdate().getValue());
        }

        // decide whether unlicensed modules are hidden for this policy before saving it
        try (TNConnection connection = context.beginConnection()) {
            PopulatedSingleSecurityProfile populatedSingleSecurityProfile = new PopulatedSingleSecurityProfile(securityProfile, connection);
            ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
            SecurityProfileStatus securityProfileStatus = new SecurityProfileStatus(populatedSingleSecurityProfile, false, null, rm, null, context);
            hideUnlicensedModules = securityProfileStatus.hideUnlicensedModules();
        }

        // This instance must be registered as both hooks before execute, since the command calls
        // back into it to save settings and module extensions.
        SecurityProfileSaveCommand saveCommand = new SecurityProfileSaveCommand(securityProfile, null, null, null, Collections.emptyList(), null, hideUnlicensedModules, context);
        saveCommand.setSaveHook(this);
        saveCommand.setPostSaveHook(this);
        saveCommand.execute();

        // After a save the cached profile mapping for this tenant is cleared and settings are
        // refreshed, so later reads see the new values; the host scheduler is then poked.
        SecurityProfileChainUtils.clearMappedProfileCache(context.getTenantInfo());
        Settings.refreshCache (true, context);
        Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());

        // getSaved supplies the ID assigned by the save, which for a create is the only way to
        // learn the new policy's ID.
        return saveCommand.getSaved().getSecurityProfileID();
    }

    @Override
    public void saveSecurityProfileHook(SecurityProfile securityProfile, SecurityProfileSaveCommand.SecurityProfileSaveHook saveHookObject, TNTransaction transaction) throws Exception {
        // The hook object is cast to PolicyAPI, so this hook only works when the command was
        // configured by save, which sets the context and policy fields it reads.
        PolicyAPI savePolicyAPI = (PolicyAPI)saveHookObject;
        UserContext saveContext = savePolicyAPI.context;
        Policy savePolicy = savePolicyAPI.policy;

        // Status is built on the given transaction so the module savers see the profile as written
        // within it, including a newly assigned ID.
        PopulatedSingleSecurityProfile populatedSingleSecurityProfile = new PopulatedSingleSecurityProfile(securityProfile, transaction);
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
        SecurityProfileStatus securityProfileStatus = new SecurityProfileStatus(populatedSingleSecurityProfile, false, null, rm, null, saveContext);

        // All policy settings are validated before any are written, so an invalid value throws
        // before savePolicySettings runs.
        SettingsImpl.validateAllSettings(savePolicy.getPolicySettings(), transaction);
        SettingsImpl.savePolicySettings(securityProfile.getSecurityProfileID(), savePolicy.getPolicySettings(), transaction);
        // Each module extension is saved in turn with the same status, request and transaction;
        // the order here is the order of the writes.
        new PolicyAntimalwareAPI().save(securityProfileStatus, savePolicy, transaction);
        new PolicyWebReputationAPI().save(securityProfileStatus, savePolicy, transaction);
        new PolicyActivityMonitoringAPI().save(securityProfileStatus, savePolicy, transaction);
        new PolicyFirewallAPI().save(securityProfileStatus, savePolicy, transaction);
        new PolicyIntrusionPreventionAPI().save(securityProfileStatus, savePolicy, transaction);
        new PolicyIntegrityMonitoringAPI().save(securityProfileStatus, savePolicy, transaction);
        new PolicyLogInspectionAPI().save(securityProfileStatus, savePolicy, transaction);
        new PolicyApplicationControlAPI().save(securityProfileStatus, savePolicy, transaction);
        new PolicySAPAPI().save(securityProfileStatus, savePolicy, transaction);
    }

    @Override
    public void postSaveSecurityProfileHook(SecurityProfile securityProfile, SecurityProfileSaveCommand.SecurityProfilePostSaveHook saveHookObject, Context lContext) throws Exception {
        // Reads the saving request's context from the hook object, while the connection and locale
        // come from the context passed in by the command.
        PolicyAPI savePolicyAPI = (PolicyAPI)saveHookObject;
        UserContext saveContext = savePolicyAPI.context;

        // build the status of the saved policy on a fresh connection after the save was committed
        try (TNConnection connection = lContext.beginConnection()) {
            PopulatedSingleSecurityProfile populatedSingleSecurityProfile = new PopulatedSingleSecurityProfile(securityProfile, connection);
            ResourceManager rm = ResourceManager.getInstance(lContext.getLocale(), CoreNamespace.CNS);
            new SecurityProfileStatus(populatedSingleSecurityProfile, false, null, rm, null, saveContext);
        }
    }

    /**
     * Builds the API Policy from a status, using -1 as the marker for a value not set on this
     * profile; with overridesOnly only the profile's own values are reported, otherwise unset
     * values are resolved from the chain and then from system settings.
     */
    private Policy convert(SecurityProfileStatus securityProfileStatus, boolean overridesOnly) throws Exception {
        SecurityProfile securityProfile = securityProfileStatus.getSecurityProfile();
        Integer securityProfileID = securityProfile.getSecurityProfileID();
        int detectionEngineState = securityProfile.getDetectionEngineState();
        int autoRequiresUpdate = securityProfile.getAutoRequiresUpdate();
        InterfaceTypes interfaceTypes = null;
        List<SecurityProfile> securityProfileChain;
        // Opens its own connection from the context field, so the request method must have set
        // that field first.
        try (TNConnection connection = context.beginConnection()) {
            SecurityProfileChainData securityProfileChainData = new SecurityProfileChainData(securityProfileID, connection);
            if (overridesOnly) {
                // With overridesOnly the chain passed to the module converters holds just this
                // profile, so they see no inherited values.
                securityProfileChain = new ArrayList<>();
                securityProfileChain.add(0, securityProfile);
            } else {
                securityProfileChain = securityProfileChainData.getProfilesInChainOrder(securityProfileID);
            }
            if (!overridesOnly) {
                // A -1 value takes the first non -1 value found in chain order; a value already
                // set on the profile is kept. For example an own value of -1 with chain values -1,
                // 2, 1 resolves to 2.
                for (SecurityProfile sp: securityProfileChain) {
                    if (detectionEngineState == -1) {
                        detectionEngineState = sp.getDetectionEngineState();
                    }

                    if (autoRequiresUpdate == -1) {
                        autoRequiresUpdate = sp.getAutoRequiresUpdate();
                    }
                }
                // When no profile in the chain sets a value, the system-wide setting is used.
                if (detectionEngineState == -1) {
                    detectionEngineState = Settings.loadSystemSettingAsInt(SystemSettingEditable.detectionEngineState, connection);
                }
                if (autoRequiresUpdate == -1) {
                    boolean isAutoRequiresUpdate = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.autoRequiresUpdate, connection);
                    // The system setting is boolean, so it is mapped to the ON or OFF enum value
                    // to match what profiles store.
                    autoRequiresUpdate = (isAutoRequiresUpdate) ? Policy.AutoRequiresUpdate.ON.getValue() : Policy.AutoRequiresUpdate.OFF.getValue();
                }
            }
            // Interface types are read only when the profile is flagged as having several; they
            // are ordered by InterfaceTypeID.
            if (securityProfile.getMultipleInterfaceTypes()) {
                Criteria criteria = new Criteria().where("SecurityProfileID", securityProfileID);
                criteria.orderBy("interfacetypes", "InterfaceTypeID", Types.INTEGER, true);
                List<InterfaceType> dbInterfaceTypeList = InterfaceTypePeer.doSelect(criteria, connection);
                // An empty result leaves interfaceTypes null rather than an empty collection.
                if (!dbInterfaceTypeList.isEmpty()) {
                    InterfaceTypeAPI interfaceTypeAPI = new InterfaceTypeAPI();
                    interfaceTypes = new InterfaceTypes();
                    for (InterfaceType dbInterfaceType: dbInterfaceTypeList) {
                        interfaceTypes.add(interfaceTypeAPI.convert(dbInterfaceType));
                    }
                }
            }
        }
        Policy.RecommendationScanMode recommendationScanMode = null;
        // A value still -1 here, which happens with overridesOnly when the profile sets nothing,
        // gives a null enum rather than calling forValue with -1.
        if (detectionEngineState != -1) {
            recommendationScanMode = Policy.RecommendationScanMode.forValue(detectionEngineState);
        }
        Policy.AutoRequiresUpdate autoRequiresUpdateObject = null;
        if (autoRequiresUpdate != -1) {
            autoRequiresUpdateObject = Policy.AutoRequiresUpdate.forValue(autoRequiresUpdate);
        }
        // Settings and each module extension are converted with the same chain and overridesOnly
        // flag, so inherited versus own-only reporting is consistent across the whole policy.
        return new Policy()
            .withID(securityProfile.getSecurityProfileID())
            .withParentID(securityProfile.getParentSecurityProfileID())
            .withName(securityProfile.getName())
            .withDescription(securityProfile.getDescription())
            .withRecommendationScanMode(recommendationScanMode)
            .withAutoRequiresUpdate(autoRequiresUpdateObject)
            .withPolicySettings(SettingsImpl.convertPolicySettings(securityProfile.getSecurityProfileID(), overridesOnly, context))
            .withAntiMalwarePolicyExtension(new PolicyAntimalwareAPI().convert(securityProfileStatus, securityProfileChain, overridesOnly, context))
            .withWebReputationPolicyExtension(new PolicyWebReputationAPI().convert(securityProfileStatus, securityProfileChain, overridesOnly, context))
            .withActivityMonitoringPolicyExtension(new PolicyActivityMonitoringAPI().convert(securityProfileStatus, securityProfileChain, overridesOnly, context))
            .withFirewallPolicyExtension(new PolicyFirewallAPI().convert(securityProfileStatus, securityProfileChain, overridesOnly, context))
            .withIntrusionPreventionPolicyExtension(new PolicyIntrusionPreventionAPI().convert(securityProfileStatus, securityProfileChain, overridesOnly, context))
            .withIntegrityMonitoringPolicyExtension(new PolicyIntegrityMonitoringAPI().convert(securityProfileStatus, securityProfileChain, overridesOnly, context))
            .withLogInspectionPolicyExtension(new PolicyLogInspectionAPI().convert(securityProfileStatus, securityProfileChain, overridesOnly, context))
            .withApplicationControlPolicyExtension(new PolicyApplicationControlAPI().convert(securityProfileStatus, securityProfileChain, overridesOnly, context))
            .withSAPPolicyExtension(new PolicySAPAPI().convert(securityProfileStatus, securityProfileChain, overridesOnly, context))
            .withInterfaceTypes(interfaceTypes);
    }
}
