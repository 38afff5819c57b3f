/*
 * Saves a role, then rewrites its link tables for rights, hosts, host groups and security
 * profiles, and reloads the tenant's rights once the transaction body ends. Each list argument
 * follows the same rule: null leaves the stored links untouched, and a list replaces them
 * entirely, so an empty list clears them. For hosts, host groups and profiles, a set all flag on
 * the role clears the links whatever the list holds. Rights are given as unique keys and are
 * matched against the stored rights.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.AdministratorRole;
import com.dranotix.manager.core.db.AdministratorRoleHost;
import com.dranotix.manager.core.db.AdministratorRoleHostGroup;
import com.dranotix.manager.core.db.AdministratorRoleHostGroupPeer;
import com.dranotix.manager.core.db.AdministratorRoleHostPeer;
import com.dranotix.manager.core.db.AdministratorRoleRight;
import com.dranotix.manager.core.db.AdministratorRoleRightPeer;
import com.dranotix.manager.core.db.AdministratorRoleSecurityProfile;
import com.dranotix.manager.core.db.AdministratorRoleSecurityProfilePeer;
import com.dranotix.manager.core.db.Right;
import com.dranotix.manager.core.db.RightPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stores an administrator role with its rights (by unique key) and, for a role that does not
 * cover everything, the computers, host groups and policies it reaches (ADMINISTRATOR_ROLE_CREATE
 * for a new role, ADMINISTRATOR_ROLE_UPDATE otherwise). Signed-in administrators of the role get
 * its new rights at once.
 */
public class AdministratorRoleSaveCommand extends ObjectSaveCommand<AdministratorRole> {

    /**
     * Holds unique keys of rights, not ids; a key that matches no stored right is dropped without
     * an error.
     */
    private final Collection<String> rights;
    private final List<Integer> hostIDs;
    private final List<Integer> hostGroupIDs;
    private final List<Integer> securityProfileIDs;

    public AdministratorRoleSaveCommand(AdministratorRole administratorRole, Collection<String> rights, List<Integer> hostIDs,
            List<Integer> hostGroupIDs, List<Integer> securityProfileIDs, ILimitedContext context) {
        super(administratorRole, Rights.Right.ADMINISTRATOR_ROLE_CREATE, Rights.Right.ADMINISTRATOR_ROLE_UPDATE, context);
        this.rights = rights;
        this.hostIDs = hostIDs;
        this.hostGroupIDs = hostGroupIDs;
        this.securityProfileIDs = securityProfileIDs;
    }

    @Override
    protected void validate(TNTransaction transaction) throws Exception {
        object.validate();
    }

    @Override
    protected void audit(boolean created, TNTransaction transaction) throws Exception {
        if (created) {
            object.auditCreated(transaction);
        } else {
            object.auditUpdated(transaction);
        }
    }

    @Override
    protected void postSave(boolean created, TNTransaction transaction) throws Exception {
        Integer roleID = object.getAdministratorRoleID();
        // postSave runs once the role has been stored, so a newly created role already has its id
        // here.
        Where byRole = new Where(AdministratorRole.ADMINISTRATORROLEID, roleID);
        if (rights != null) {
            AdministratorRoleRightPeer.doDelete(byRole, transaction);
            List<AdministratorRoleRight> roleRights = new ArrayList<AdministratorRoleRight>();
            // Every stored right is read and filtered in memory. For example, keys {A, B, Z},
            // where Z names no right, produce two rows.
            for (Right right : RightPeer.doSelect(new Criteria(), transaction)) {
                if (rights.contains(right.getUniqueKey())) {
                    AdministratorRoleRight roleRight = new AdministratorRoleRight();
                    roleRight.setAdministratorRoleID(roleID);
                    roleRight.setRightID(right.getRightID());
                    roleRights.add(roleRight);
                }
            }
            // An empty result, such as from an empty collection, leaves the role with no rights
            // and skips the batch insert.
            if (!roleRights.isEmpty()) {
                AdministratorRoleRightPeer.doBatchInsert(roleRights, transaction);
            }
        }
        // With all hosts set, the old rows are deleted even when hostIDs is null; the check below
        // tests getAllHosts first, so hostIDs is never read in that case.
        if (hostIDs != null || object.getAllHosts()) {
            AdministratorRoleHostPeer.doDelete(byRole, transaction);
            // Host rows are written only for a role limited to chosen hosts. For example, allHosts
            // false with hostIDs [3, 7] gives two rows, and [] gives none.
            if (!object.getAllHosts() && !hostIDs.isEmpty()) {
                List<AdministratorRoleHost> rows = new ArrayList<AdministratorRoleHost>();
                for (Integer hostID : hostIDs) {
                    AdministratorRoleHost row = new AdministratorRoleHost();
                    row.setAdministratorRoleID(roleID);
                    row.setHostID(hostID);
                    rows.add(row);
                }
                AdministratorRoleHostPeer.doBatchInsert(rows, transaction);
            }
        }
        // Same rule as the host block, and governed by the same all hosts flag.
        if (hostGroupIDs != null || object.getAllHosts()) {
            AdministratorRoleHostGroupPeer.doDelete(byRole, transaction);
            if (!object.getAllHosts() && !hostGroupIDs.isEmpty()) {
                List<AdministratorRoleHostGroup> rows = new ArrayList<AdministratorRoleHostGroup>();
                for (Integer hostGroupID : hostGroupIDs) {
                    AdministratorRoleHostGroup row = new AdministratorRoleHostGroup();
                    row.setAdministratorRoleID(roleID);
                    row.setHostGroupID(hostGroupID);
                    rows.add(row);
                }
                AdministratorRoleHostGroupPeer.doBatchInsert(rows, transaction);
            }
        }
        // Profiles follow their own flag, getAllSecurityProfiles, instead of the all hosts flag.
        if (securityProfileIDs != null || object.getAllSecurityProfiles()) {
            AdministratorRoleSecurityProfilePeer.doDelete(byRole, transaction);
            if (!object.getAllSecurityProfiles() && !securityProfileIDs.isEmpty()) {
                List<AdministratorRoleSecurityProfile> rows = new ArrayList<AdministratorRoleSecurityProfile>();
                for (Integer securityProfileID : securityProfileIDs) {
                    AdministratorRoleSecurityProfile row = new AdministratorRoleSecurityProfile();
                    row.setAdministratorRoleID(roleID);
                    row.setSecurityProfileID(securityProfileID);
                    rows.add(row);
                }
                AdministratorRoleSecurityProfilePeer.doBatchInsert(rows, transaction);
            }
        }
    }

    @Override
    protected void postTransactionBody() throws Exception {
        // Done after the transaction body rather than in postSave, so the reload follows the rows
        // written there.
        Security.reloadAllRightsForTenant(context);
    }
}
