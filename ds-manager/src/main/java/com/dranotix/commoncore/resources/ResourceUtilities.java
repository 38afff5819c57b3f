package com.dranotix.commoncore.resources;

import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.Locale;

/**
 * Localizes the objects that a pattern is formatted with.
 */
public class ResourceUtilities {

    private ResourceUtilities() {
    }

    /**
     * @return a copy of the objects in which each Resource is replaced by its string and each
     *         ${key} in a string by the string of that key in the core bundle
     */
    public static Object[] findResourcesAndReplace(Locale locale, Object[] objects) {
        return findResourcesAndReplace(locale, objects, ResourceManager.getInstance(locale, CoreNamespace.CNS));
    }

    static Object[] findResourcesAndReplace(Locale locale, Object[] objects, ResourceManager references) {
        if (objects == null) {
            return null;
        }
        Object[] result = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Object o = objects[i];
            if (o instanceof Resource) {
                result[i] = ((Resource) o).getString(locale);
            } else if (o instanceof String) {
                result[i] = references.replaceResourceReferences((String) o);
            } else {
                result[i] = o;
            }
        }
        return result;
    }
}
