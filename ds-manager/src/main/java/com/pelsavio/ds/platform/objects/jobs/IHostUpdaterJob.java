package com.pelsavio.ds.platform.objects.jobs;

import com.dranotix.manager.core.db.general.ErrorCode;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;

/**
 * The job that updates an agent, as the modules' configuration providers see it: they record the
 * active host errors the update clears or raises, which the job saves when it ends.
 */
public interface IHostUpdaterJob {

    /**
     * Records that the error of the type is resolved.
     *
     * @param description the text of the event that tells of the resolution, or null for the type's own
     */
    void spoolActiveErrorsOnSuccess(ActiveHostErrorType type, Resource description, Object[] parameters);

    /**
     * Records that the error of the type is raised.
     */
    void spoolActiveErrorsOnError(ActiveHostErrorType type, ErrorCode errorCode, Resource description, String details,
                    Object[] parameters);
}
