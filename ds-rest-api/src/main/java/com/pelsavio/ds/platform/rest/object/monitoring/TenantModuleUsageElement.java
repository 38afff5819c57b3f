/*
 * JAXB root element TenantModuleUsage pairing a module name with a flag saying whether that module
 * is enabled.
 */
package com.pelsavio.ds.platform.rest.object.monitoring;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "TenantModuleUsage")
public class TenantModuleUsageElement {

    private String moduleName;
    private boolean moduleEnabled;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }
    
    /**
     * JAXB accepts the is-prefix on a boolean getter, so the element is moduleEnabled. It defaults
     * to false when never set.
     */
    public boolean isModuleEnabled() {
        return moduleEnabled;
    }

    public void setModuleEnabled(boolean moduleEnabled) {
        this.moduleEnabled = moduleEnabled;
    }
    
}
