package com.dranotix.manager.core.tagging;

import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Who may tag what: tagging needs the right to tag and, for objects of a computer, the right to
 * see the computer (for objects of no computer, the right to see objects of no computer).
 */
public final class TagSecurityUtilities {

    private TagSecurityUtilities() {
    }

    public static boolean userHasRightsToTagObject(ITagableObject object, ILimitedContext context) {
        if (object == null || !Security.can(context, Rights.Right.TAG)) {
            return false;
        }
        return canSee(object, context, new HashMap<Integer, Boolean>());
    }

    /**
     * Whether the user may tag every one of the objects.
     */
    public static boolean userHasRightsToTagObjects(List<? extends ITagableObject> objects, ILimitedContext context) {
        if (objects == null) {
            return false;
        }
        if (!Security.can(context, Rights.Right.TAG)) {
            return false;
        }
        Map<Integer, Boolean> hosts = new HashMap<Integer, Boolean>();
        for (ITagableObject object : objects) {
            if (!canSee(object, context, hosts)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each object of a list, by its ID, whether the user may tag it (for the tag buttons of
     * event lists).
     */
    public static Map<Number, Boolean> getRightMap(List<? extends ITagableObject> objects, ILimitedContext context) {
        Map<Number, Boolean> rights = new LinkedHashMap<Number, Boolean>();
        if (objects == null) {
            return rights;
        }
        boolean canTag = Security.can(context, Rights.Right.TAG);
        Map<Integer, Boolean> hosts = new HashMap<Integer, Boolean>();
        for (ITagableObject object : objects) {
            if (object.getID() != null) {
                rights.put(object.getID(), Boolean.valueOf(canTag && canSee(object, context, hosts)));
            }
        }
        return rights;
    }

    private static boolean canSee(ITagableObject object, ILimitedContext context, Map<Integer, Boolean> hosts) {
        Integer hostID = object.getHostID();
        if (hostID == null) {
            return !TaggingStatics.isTypeTiedToHost(object.getTagableObjectType()) || Security.canViewNonHost(context);
        }
        Boolean known = hosts.get(hostID);
        if (known == null) {
            known = Boolean.valueOf(Security.canViewHost(context, hostID));
            hosts.put(hostID, known);
        }
        return known.booleanValue();
    }
}
