/*
 * JAXB root element JVMUsageListing wrapping a list of JVM usage samples.
 */
package com.pelsavio.ds.platform.rest.object.monitoring;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "JVMUsageListing")
public class JVMUsageListing {
    
    private List<JVMUsageElement> usages;

    public JVMUsageListing() {
    }

    public JVMUsageListing(List<JVMUsageElement> usages) {
        this.usages = usages;
    }
    
    /**
     * Each entry is written as a repeated JVMUsage element directly under the root, with no extra
     * wrapper element.
     */
    @XmlElement(name = "JVMUsage")
    public List<JVMUsageElement> getUsages() {
        return usages;
    }

    public void setUsages(List<JVMUsageElement> usages) {
        this.usages = usages;
    }
    
    
}
