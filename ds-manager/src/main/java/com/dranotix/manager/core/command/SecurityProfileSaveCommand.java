package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.BaseCommonBean;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.HostSystemSetting;
import com.dranotix.manager.core.db.HostSystemSettingPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfileSystemSetting;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.SystemSettingPeer;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.status.ModuleStatusProvider;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stores a policy (SECURITY_PROFILE_CREATE for a new one, SECURITY_PROFILE_UPDATE on the policy
 * otherwise), the module states the screen set (through the module status providers), and, for a
 * policy made from a computer, what the wizard plug-ins copy from it (rules and settings). The
 * computers that use a changed policy or its descendants are updated.
 */
public class SecurityProfileSaveCommand extends ObjectSaveCommand<SecurityProfile> {

    /**
     * A module's part of the new-policy wizard: what it copies from the computer the policy is
     * based on.
     */
    public abstract static class SecurityProfileWizardPlugin {

        /** Sets the initial choices (what is copied) for the visible modules. */
        public abstract void init(boolean userChooseToHideUnlicensedModules, ILimitedContext context);

        /** Reads the choices from the wizard's form. */
        public abstract void parsePostback(BaseCommonBean bean);

        /** Reads what would be copied from the computer. */
        public abstract void copyProperties(Integer hostID, TNSession session) throws SQLException;

        /** Stores what is copied (rule assignments) for the new policy. */
        public abstract void save(SecurityProfile profile, Integer hostID, TNSession session) throws SQLException;

        /** Stores the module's settings of the computer as the new policy's. */
        public abstract void saveSettings(SecurityProfile profile, Integer hostID, Map<SystemSetting, String> settingValueMap,
                TNSession session) throws SQLException;

        /** Adds what is copied to the wizard's summary. */
        public abstract void generateSummary(StringBuilder summary, Locale locale);

        /** The choices the wizard shows. */
        public abstract List<SecurityProfileCheckbox> getCheckboxList(boolean userChooseToHideUnlicensedModules, ILimitedContext context);

        /** The values the wizard keeps between its pages. */
        public abstract List<SecurityProfileHidden> getHiddenList(boolean userChooseToHideUnlicensedModules, ILimitedContext context);
    }

    /** A choice of the wizard: a checkbox of a form field name and label. */
    public static class SecurityProfileCheckbox {
        private final String name;
        private final Resource label;
        private final boolean visible;
        private final boolean checked;
        private final boolean disabled;

        public SecurityProfileCheckbox(String name, Resource label, boolean visible, boolean checked, boolean disabled) {
            this.name = name;
            this.label = label;
            this.visible = visible;
            this.checked = checked;
            this.disabled = disabled;
        }

        public String getName() {
            return name;
        }

        public Resource getLabel() {
            return label;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isChecked() {
            return checked;
        }

        public boolean isDisabled() {
            return disabled;
        }
    }

    /** A value the wizard keeps in a hidden form field. */
    public static class SecurityProfileHidden {
        private final String name;
        private final String value;

        public SecurityProfileHidden(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /** Work of the caller inside the save transaction, after the policy is stored. */
    public interface SecurityProfileSaveHook {
        void saveSecurityProfileHook(SecurityProfile securityProfile, SecurityProfileSaveHook saveHookObject, TNTransaction transaction)
            throws Exception;
    }

    /** Work of the caller after the save transaction committed. */
    public interface SecurityProfilePostSaveHook {
        void postSaveSecurityProfileHook(SecurityProfile securityProfile, SecurityProfilePostSaveHook saveHookObject, Context context)
            throws Exception;
    }

    private final Map<ISettingInfo, String> moduleValues;
    private final XMLWriter auditWriter;
    private final Collection<ModuleStatusProvider<SecurityProfile>> providers;
    private final List<SecurityProfileWizardPlugin> plugins;
    private final Integer baseHostID;
    private SecurityProfileSaveHook saveHook;
    private SecurityProfilePostSaveHook postSaveHook;

    /**
     * @param moduleValues the module states set on the screen, by the setting of each provider
     * @param auditWriter where the providers describe their changes, or null
     * @param plugins the wizard plug-ins that copy from the base computer
     * @param baseHostID the computer the new policy is based on, or null
     * @param hideUnlicensedModules whether the screen hid the modules that are not licensed; the module
     *        values are those of the selects it showed, and each is saved
     */
    public SecurityProfileSaveCommand(SecurityProfile securityProfile, Map<ISettingInfo, String> moduleValues, XMLWriter auditWriter,
            Collection<ModuleStatusProvider<SecurityProfile>> providers, List<SecurityProfileWizardPlugin> plugins, Integer baseHostID,
            boolean hideUnlicensedModules, ILimitedContext context) {
        super(securityProfile, Rights.Right.SECURITY_PROFILE_CREATE, Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, context);
        this.moduleValues = moduleValues;
        this.auditWriter = auditWriter;
        this.providers = providers;
        this.plugins = plugins;
        this.baseHostID = baseHostID;
    }

    public void setSaveHook(SecurityProfileSaveHook saveHook) {
        this.saveHook = saveHook;
    }

    public void setPostSaveHook(SecurityProfilePostSaveHook postSaveHook) {
        this.postSaveHook = postSaveHook;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (object.isNew()) {
            if (!can(Rights.Right.SECURITY_PROFILE_CREATE)) {
                throw new AuthorizationException();
            }
        } else if (!canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, object.getSecurityProfileID())) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        object.validate();
        Integer parentID = object.getParentSecurityProfileID();
        if (parentID != null && object.getSecurityProfileID() != null
                && SecurityProfileChainUtils.getDescendants(object.getSecurityProfileID(), true, transaction).contains(parentID)) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.securityProfileParentIsChild"));
        }
    }

    @Override
    protected void postSave(boolean created, TNTransaction transaction) throws Exception {
        if (providers != null && moduleValues != null) {
            for (ModuleStatusProvider<SecurityProfile> provider : providers) {
                if (moduleValues.containsKey(provider.getSettingInfo())) {
                    provider.setValue(object, moduleValues.get(provider.getSettingInfo()), auditWriter, transaction);
                }
            }
            // The providers set the module states on the policy's extensions, which the save stores.
            object.save(transaction);
        }
        if (baseHostID != null && plugins != null && !plugins.isEmpty()) {
            Map<SystemSetting, String> hostSettings = getHostSettings(baseHostID, transaction);
            copyCoreSettings(hostSettings, transaction);
            for (SecurityProfileWizardPlugin plugin : plugins) {
                plugin.save(object, baseHostID, transaction);
                plugin.saveSettings(object, baseHostID, hostSettings, transaction);
            }
        }
        if (saveHook != null) {
            saveHook.saveSecurityProfileHook(object, saveHook, transaction);
        }
        if (!created) {
            for (Integer id : SecurityProfileChainUtils.getDescendants(object.getSecurityProfileID(), true, transaction)) {
                HostPeer.requireUpdateOnAllHostsUsingSecurityProfile(id, transaction);
            }
        }
    }

    /** The computer's own setting values, by setting. */
    static Map<SystemSetting, String> getHostSettings(Integer hostID, TNSession session) throws SQLException {
        Map<Integer, SystemSetting> settings = new HashMap<Integer, SystemSetting>();
        for (SystemSetting setting : SystemSettingPeer.doSelect(new Criteria(), session)) {
            settings.put(setting.getSystemSettingID(), setting);
        }
        Map<SystemSetting, String> values = new HashMap<SystemSetting, String>();
        for (HostSystemSetting hostSetting : HostSystemSettingPeer.doSelect(new Criteria(new Where(HostSystemSetting.HOSTID, hostID)), session)) {
            SystemSetting setting = settings.get(hostSetting.getSystemSettingID());
            if (setting != null) {
                values.put(setting, hostSetting.getValue());
            }
        }
        return values;
    }

    /** The core's settings of the base computer become the new policy's (the plug-ins copy theirs). */
    private void copyCoreSettings(Map<SystemSetting, String> hostSettings, TNTransaction transaction) throws SQLException {
        String prefix = CoreNamespace.CNS.getNamespace();
        for (Map.Entry<SystemSetting, String> entry : hostSettings.entrySet()) {
            if (entry.getKey().getUniqueKey().startsWith(prefix)) {
                SecurityProfileSystemSetting profileSetting = new SecurityProfileSystemSetting();
                profileSetting.setSecurityProfileID(object.getSecurityProfileID());
                profileSetting.setSystemSettingID(entry.getKey().getSystemSettingID());
                profileSetting.setValue(entry.getValue());
                profileSetting.save(transaction);
            }
        }
    }

    @Override
    protected void postTransactionBody() throws Exception {
        SecurityProfileChainUtils.clearMappedProfileCache(context.getTenantInfo());
        pokeScheduler(JobScheduler.Type.HOST);
        if (postSaveHook != null) {
            postSaveHook.postSaveSecurityProfileHook(object, postSaveHook, (Context) context);
        }
    }
}
