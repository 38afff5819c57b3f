package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.InterfaceType;
import com.dranotix.manager.core.db.InterfaceTypePeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.SecurityProfileSystemSetting;
import com.dranotix.manager.core.db.SecurityProfileSystemSettingPeer;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.HashMap;

/**
 * Makes a copy of a policy (SECURITY_PROFILE_CREATE, and the policy must be one the
 * administrator may see): the policy under a new name, its own settings and interface types, and
 * what the plug-ins copy through their callbacks (rule assignments and the like).
 */
public class SecurityProfileDuplicateCommand extends TransactionalCommand {

    /** A plug-in's part of the copy. */
    public interface ISecurityProfileDuplicateCallback {
        /**
         * @param oldInterfaceTypeToNew the copied interface types, by the ID of the original
         */
        void callback(Integer fromSecurityProfileID, Integer toSecurityProfileID, HashMap<Integer, Integer> oldInterfaceTypeToNew,
                TNTransaction connection) throws Exception;
    }

    private static final ThingsByNamespace<ISecurityProfileDuplicateCallback> callbacks = new ThingsByNamespace<ISecurityProfileDuplicateCallback>();

    public static void registerDuplicateCallback(Namespace namespace, ISecurityProfileDuplicateCallback callback) {
        callbacks.addTo(namespace, callback);
    }

    public static void deregisterDuplicateCallbacks(Namespace namespace) {
        callbacks.removeAllFrom(namespace);
    }

    private final Integer securityProfileID;
    private SecurityProfile copy;

    public SecurityProfileDuplicateCommand(Integer securityProfileID, ILimitedContext context) {
        super(context);
        this.securityProfileID = securityProfileID;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.SECURITY_PROFILE_CREATE) || !com.dranotix.manager.core.security.Security.canViewSecurityProfile(context, securityProfileID)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        SecurityProfile original = SecurityProfilePeer.retrieveByPK(securityProfileID, transaction);
        copy = (SecurityProfile) original.clone();
        copy.setNew(true);
        copy.setSecurityProfileID(null);
        copy.setTBUID("");
        copy.setName(SecurityProfilePeer.getUniqueName(original.getName(), transaction));
        copy.save(transaction);
        Integer copyID = copy.getSecurityProfileID();

        Where ofOriginal = new Where(SecurityProfileSystemSetting.SECURITYPROFILEID, securityProfileID);
        for (SecurityProfileSystemSetting setting : SecurityProfileSystemSettingPeer.doSelect(new Criteria(ofOriginal), transaction)) {
            SecurityProfileSystemSetting settingCopy = new SecurityProfileSystemSetting();
            settingCopy.setSecurityProfileID(copyID);
            settingCopy.setSystemSettingID(setting.getSystemSettingID());
            settingCopy.setValue(setting.getValue());
            settingCopy.save(transaction);
        }

        HashMap<Integer, Integer> oldInterfaceTypeToNew = new HashMap<Integer, Integer>();
        for (InterfaceType interfaceType : InterfaceTypePeer.doSelect(new Criteria(new Where(InterfaceType.SECURITYPROFILEID, securityProfileID)),
                transaction)) {
            InterfaceType interfaceTypeCopy = new InterfaceType();
            interfaceTypeCopy.setSecurityProfileID(copyID);
            interfaceTypeCopy.setName(interfaceType.getName());
            interfaceTypeCopy.setDescription(interfaceType.getDescription());
            interfaceTypeCopy.setMatches(interfaceType.getMatches());
            interfaceTypeCopy.save(transaction);
            oldInterfaceTypeToNew.put(interfaceType.getInterfaceTypeID(), interfaceTypeCopy.getInterfaceTypeID());
        }

        for (ISecurityProfileDuplicateCallback callback : callbacks.getAll()) {
            callback.callback(securityProfileID, copyID, oldInterfaceTypeToNew, transaction);
        }
        copy.auditCreated(transaction);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        SecurityProfileChainUtils.clearMappedProfileCache(context.getTenantInfo());
    }
}
