package com.pelsavio.ds.platform.objects;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What an activation code can license: a license code number (the module status rows are kept per
 * number, and several modules can share one), its name, the application name and the module mask
 * bit that activation codes carry for it, and whether it is a protection module or an additional
 * feature (which may require other license codes).
 */
public class LicenseCode implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The license code of a module status row that licenses every protection module. */
    public static final Integer ALL_MODULES = 0;

    private final int code;
    private final Resource resource;
    private final String applicationName;
    private final int mask;
    private final boolean protectionModule;
    private final Set<LicenseCode> requires;

    /**
     * @param code the license code number
     * @param resource the name shown for the license
     * @param applicationName the application name activation codes of this license carry
     * @param mask the module mask bit activation codes of this license carry
     * @param protectionModule true for a protection module, false for an additional feature
     * @param requires the license codes an additional feature needs
     */
    public LicenseCode(int code, Resource resource, String applicationName, int mask, boolean protectionModule,
                    LicenseCode... requires) {
        this.code = code;
        this.resource = resource;
        this.applicationName = applicationName;
        this.mask = mask;
        this.protectionModule = protectionModule;
        this.requires = (requires == null || requires.length == 0) ? null
                        : Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(requires)));
    }

    public int getCode() {
        return code;
    }

    public Resource getResource() {
        return resource;
    }

    public int getMask() {
        return mask;
    }

    public boolean isAdditionalFeature() {
        return !protectionModule;
    }

    /**
     * @return the license codes this one needs, or null when it needs none
     */
    public Set<LicenseCode> getRequires() {
        return requires;
    }

    /**
     * @return the application names an activation code of this license may carry
     */
    public List<String> getApplicationNames() {
        return Collections.singletonList(applicationName);
    }

    /**
     * @return other application names of the license, or null when it has only its own
     */
    public List<String> getSecondaryApplicationNames() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof LicenseCode) && ((LicenseCode) o).code == code && ((LicenseCode) o).mask == mask
                        && ((LicenseCode) o).applicationName.equals(applicationName);
    }

    @Override
    public int hashCode() {
        return code * 31 + mask;
    }

    @Override
    public String toString() {
        return "LicenseCode[" + code + ", " + applicationName + ", " + mask + "]";
    }
}
