/*
 * Maps a scheduled task's host filter between its stored columns and the REST host filter object.
 * Reading copies the type and all four target IDs as they are. Applying merges a partial filter
 * into the task in four steps. The type is replaced if one is given, and each supplied ID is
 * checked against that type and, for host, host group and policy, against the session's view
 * rights. Then validation requires every ID the type uses. Finally the IDs the type does not use
 * are cleared.
 */
package com.pelsavio.ds.platform.rest.impl.scheduledtask;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.ScheduledTask;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.rest.object.scheduledtask.HostFilter;

public class HostFilterImpl {

    /**
     * All four IDs are copied whatever the type, so any unused ones appear as they are stored.
     */
    public static HostFilter convert(ScheduledTask dbTask) {
        return new HostFilter()
                .withType(HostFilter.Type.forValue(dbTask.getHostFilterType()))
                .withHostID(dbTask.getHostID())
                .withHostGroupID(dbTask.getHostGroupID())
                .withPolicyID(dbTask.getSecurityProfileID())
                .withSmartFolderID(dbTask.getSmartFolderID())
        ;
    }

    public static void apply(ScheduledTask dbTask, HostFilter hostFilter, TNSession session) throws ValidationException {
        // A null filter means the request left the host filter alone, and the task stays
        // unchanged.
        if (hostFilter == null) return;

        if (hostFilter.getType() != null) {
            dbTask.setHostFilterType(hostFilter.getType().getValue());
        }

        // The type can come from this request or from an earlier save of the task. It is an error
        // only when neither supplied one.
        if (dbTask.getHostFilterType() == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS,
                    "error.rest.scheduledTask.required", "HostFilterType", "HostFilter"));
        }

        // The type after the merge decides which IDs may be set. For example, a request that sends
        // only a host ID is checked against the type already stored on the task.
        HostFilter.Type type = HostFilter.Type.forValue(dbTask.getHostFilterType());

        // Each supplied ID goes through the same two gates before it is stored: the type must use
        // that ID, then the session must be allowed to view the target.
        if (hostFilter.getHostID() != null) {
            if (!type.usesHostID()) {
                throw new ValidationException(new Resource(CoreNamespace.CNS,
                        "error.rest.scheduledTask.notAllowed", "HostID", "HostFilter"));
            }

            if (!Security.canViewHost(session.getContext(), hostFilter.getHostID())) {
                throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_HOST);
            }

            dbTask.setHostID(hostFilter.getHostID());
        }

        if (hostFilter.getHostGroupID() != null) {
            if (!type.usesHostGroupID()) {
                throw new ValidationException(new Resource(CoreNamespace.CNS,
                        "error.rest.scheduledTask.notAllowed", "HostGroupID", "HostFilter"));
            }

            // Unlike the host and policy checks, this one is given the whole session instead of
            // its context.
            if (!Security.canViewHostGroup(hostFilter.getHostGroupID(), session)) {
                throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_GROUP);
            }

            dbTask.setHostGroupID(hostFilter.getHostGroupID());
        }

        if (hostFilter.getPolicyID() != null) {
            if (!type.usesPolicyID()) {
                throw new ValidationException(new Resource(CoreNamespace.CNS,
                        "error.rest.scheduledTask.notAllowed", "PolicyID", "HostFilter"));
            }

            if (!Security.canViewSecurityProfile(session.getContext(), hostFilter.getPolicyID())) {
                throw new ValidationException(PlatformResources.ERROR_FALLBACK_RIGHTS_SECURITY_PROFILE);
            }

            dbTask.setSecurityProfileID(hostFilter.getPolicyID());
        }

        // For the smart folder ID, only the type gate is applied before storing.
        if (hostFilter.getSmartFolderID() != null) {
            if (!type.usesSmartFolderID()) {
                throw new ValidationException(new Resource(CoreNamespace.CNS,
                        "error.rest.scheduledTask.notAllowed", "SmartFolderID", "HostFilter"));
            }

            dbTask.setSmartFolderID(hostFilter.getSmartFolderID());
        }

        // Validation runs after the merge, so an ID kept from an earlier save satisfies the
        // requirement. For example, a host-type task storing host ID 5 passes when the request
        // changes nothing but the schedule.
        validate(dbTask);

        // Clearing drops IDs left over from a previous type. For example, switching from host to
        // host group sets the stored host ID to null so that it is not kept alongside the group.
        if (!type.usesHostID()) {
            dbTask.setHostID(null);
        }
        if (!type.usesHostGroupID()) {
            dbTask.setHostGroupID(null);
        }
        if (!type.usesPolicyID()) {
            dbTask.setSecurityProfileID(null);
        }
        if (!type.usesSmartFolderID()) {
            dbTask.setSmartFolderID(null);
        }
    }

    /**
     * Can be called on its own. It requires a type and, for each of the four IDs the type uses, a
     * non-null value, and it reports the first one missing.
     */
    public static void validate(ScheduledTask dbTask) throws ValidationException {
        if (dbTask.getHostFilterType() == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS,
                    "error.rest.scheduledTask.required", "HostFilterType", "HostFilter"));
        }


        HostFilter.Type type = HostFilter.Type.forValue(dbTask.getHostFilterType());


        if (type.usesHostID()) {
            if (dbTask.getHostID() == null) {
                throw new ValidationException(new Resource(CoreNamespace.CNS,
                        "error.rest.scheduledTask.required", "HostID", "HostFilter"));
            }
        }

        if (type.usesHostGroupID()) {
            if (dbTask.getHostGroupID() == null) {
                throw new ValidationException(new Resource(CoreNamespace.CNS,
                        "error.rest.scheduledTask.required", "HostGroupID", "HostFilter"));
            }
        }

        if (type.usesPolicyID()) {
            if (dbTask.getSecurityProfileID() == null) {
                throw new ValidationException(new Resource(CoreNamespace.CNS,
                        "error.rest.scheduledTask.required", "PolicyID", "HostFilter"));
            }
        }

        if (type.usesSmartFolderID()) {
            if (dbTask.getSmartFolderID() == null) {
                throw new ValidationException(new Resource(CoreNamespace.CNS,
                        "error.rest.scheduledTask.required", "SmartFolderID", "HostFilter"));
            }
        }
    }

}
