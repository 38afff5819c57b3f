package com.pelsavio.ds.platform.objects.tasks;

import com.dranotix.manager.core.db.ScheduledTask;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.util.Locale;

/**
 * A type of task that administrators can schedule or run on events: its type number (unique in
 * its namespace), its names, and what its settings screens offer. Its strings are the name
 * resource's key followed by ".short" (short name) and ".description".
 */
public abstract class AbstractTaskType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Resource nameResource;

    /**
     * @param nameResource the name of the type
     */
    protected AbstractTaskType(Resource nameResource) {
        this.nameResource = nameResource;
    }

    /**
     * @return the type number that tasks of the type store
     */
    public abstract int getType();

    public Resource getNameResource() {
        return nameResource;
    }

    /**
     * @return the short name, which default task names are made of
     */
    public Resource getShortNameResource() {
        return new Resource(nameResource.getNamespace(), nameResource.getKey() + ".short");
    }

    public Resource getDescriptionResource() {
        return new Resource(nameResource.getNamespace(), nameResource.getKey() + ".description");
    }

    /**
     * @return whether tasks of the type can be listed in the session's tenant
     */
    public boolean isVisible(TNSession session) {
        return true;
    }

    /**
     * @return whether the task can be listed in the session's tenant
     */
    public boolean isVisible(ScheduledTask scheduledTask, TNSession session) {
        return isVisible(session);
    }

    /**
     * @return whether tasks of the type may be run now in the session's tenant
     */
    public boolean canRun(TNSession session) {
        return true;
    }

    /**
     * @return true when the type exists in the primary tenant only
     */
    public boolean isT0Only(ILimitedContext context) {
        return false;
    }

    /** Whether tasks of the type act on the hosts their host filter selects. */
    public boolean usesHostFilter() {
        return false;
    }

    /**
     * @return the title of the host filter page, or null to show none
     */
    public Resource getHostFilterDetailTitle(boolean isWizard) {
        return null;
    }

    /** Whether tasks of the type choose which integrity scan (TES hosts or not) they run. */
    public boolean usesTESScanType() {
        return false;
    }

    /**
     * @return the timeouts (minutes) a task of the type may be given, or null when it has none
     */
    public int[] getTimeoutOptions() {
        return null;
    }

    /**
     * @return what the timeout means for tasks of the type, "" when there is nothing to say
     */
    public String getTimeoutTooltip(Locale locale) {
        return "";
    }

    @Override
    public String toString() {
        return nameResource + "#" + getType();
    }
}
