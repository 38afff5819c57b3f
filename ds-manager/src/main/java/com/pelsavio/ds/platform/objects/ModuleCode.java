package com.pelsavio.ds.platform.objects;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A module of the manager (firewall, intrusion prevention, integrity monitoring ...): its code
 * ("FW"), the name the APIs use ("firewall"), its display name, whether it protects computers and
 * the license code that licenses it. Plug-ins register their modules per namespace.
 */
public class ModuleCode implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final ThingsByNamespace<ModuleCode> registered = new ThingsByNamespace<>();

    private final String code;
    private final String apiName;
    private final Resource resource;
    private final boolean protection;
    private final LicenseCode licenseCode;

    public ModuleCode(String code, String apiName, Resource resource, boolean protection, LicenseCode licenseCode) {
        this.code = code;
        this.apiName = apiName;
        this.resource = resource;
        this.protection = protection;
        this.licenseCode = licenseCode;
    }

    public static void addModuleCode(ModuleCode mc, Namespace namespace) {
        registered.removeFrom(namespace, mc);
        registered.addTo(namespace, mc);
    }

    public static void removeModuleCodes(Namespace namespace) {
        registered.removeAllFrom(namespace);
    }

    /**
     * @return the namespace the module code was registered in, or null when it is not registered
     */
    public static Namespace getNamespaceOf(ModuleCode mc) {
        for (Namespace ns : registered.getNamespaces()) {
            if (registered.getAllFrom(ns).contains(mc)) {
                return ns;
            }
        }
        return null;
    }

    public static List<ModuleCode> getAllFrom(Namespace namespace) {
        return registered.getAllFrom(namespace);
    }

    /**
     * @return the registered modules, in order
     */
    public static Set<ModuleCode> getAll() {
        return new LinkedHashSet<>(registered.getAll());
    }

    public static Set<ModuleCode> getAllProtection() {
        Set<ModuleCode> l = new LinkedHashSet<>();
        for (ModuleCode mc : getAll()) {
            if (mc.protection) {
                l.add(mc);
            }
        }
        return l;
    }

    public static Set<ModuleCode> getAllNonProtection() {
        Set<ModuleCode> l = new LinkedHashSet<>();
        for (ModuleCode mc : getAll()) {
            if (!mc.protection) {
                l.add(mc);
            }
        }
        return l;
    }

    /**
     * @return the license codes of the registered modules, in order, each once
     */
    public static Set<LicenseCode> getAllLicenseCodes() {
        Set<LicenseCode> s = new LinkedHashSet<>();
        for (ModuleCode mc : getAll()) {
            if (mc.licenseCode != null) {
                s.add(mc.licenseCode);
            }
        }
        return s;
    }

    public static Set<LicenseCode> getAllProtectionLicenseCodes() {
        Set<LicenseCode> s = new LinkedHashSet<>();
        for (ModuleCode mc : getAllProtection()) {
            if (mc.licenseCode != null) {
                s.add(mc.licenseCode);
            }
        }
        return s;
    }

    /**
     * @return the license code of a registered module with that number, or null
     */
    public static LicenseCode getLicenseCode(int licenseCodeNumber) {
        for (ModuleCode mc : getAll()) {
            if (mc.licenseCode != null && mc.licenseCode.getCode() == licenseCodeNumber) {
                return mc.licenseCode;
            }
        }
        return null;
    }

    public LicenseCode getLicenseCode() {
        return licenseCode;
    }

    public String getModuleCodeString() {
        return code;
    }

    public String getModuleCodeAPIName() {
        return apiName;
    }

    public Resource getResource() {
        return resource;
    }

    public boolean isProtection() {
        return protection;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ModuleCode) && ((ModuleCode) o).code.equals(code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return code;
    }
}
