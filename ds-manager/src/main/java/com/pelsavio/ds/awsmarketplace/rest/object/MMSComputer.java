/*
 * Plain JAXB data holder describing one computer by host ID, computer name and instance type,
 * marshalled as an MMSComputer XML element through its public no-argument constructor and
 * getter/setter pairs.
 */
package com.pelsavio.ds.awsmarketplace.rest.object;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "MMSComputer")
public class MMSComputer {
    /**
     * Boxed Integer, so an unset host ID stays null instead of defaulting to zero.
     */
    private Integer hostID;
    private String computerName;
    private String instanceType;
    
    public MMSComputer() {
        super();
    }

	public Integer getHostID() {
		return hostID;
	}

	public void setHostID(Integer hostID) {
		this.hostID = hostID;
	}

	public String getComputerName() {
		return computerName;
	}

	public void setComputerName(String computerName) {
		this.computerName = computerName;
	}

	public String getInstanceType() {
		return instanceType;
	}

	public void setInstanceType(String instanceType) {
		this.instanceType = instanceType;
	}
}
