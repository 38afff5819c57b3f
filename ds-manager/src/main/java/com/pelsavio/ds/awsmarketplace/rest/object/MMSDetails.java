/*
 * JAXB data holder for one usage record: the usage date, a category, an instance count, a status
 * string and a nested MMSComputerListing, marshalled as an MMSDetails XML element.
 */
package com.pelsavio.ds.awsmarketplace.rest.object;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "MMSDetails")
public class MMSDetails {
    private Date usageDate;
    private String category;
    /**
     * Primitive int, so an unset count reads as 0, while the other fields read as null.
     */
    private int instanceCount;
    private String status;
    /**
     * Nested wrapper, so the computers appear as an inner MMSComputerListing element.
     */
    private MMSComputerListing computerListing;
    
    public MMSDetails() {
        super();
    }

    public Date getUsageDate() {
        return usageDate;
    }
    
    /**
     * The parameter is named billingDate, but the value is stored as the usage date.
     */
    public void setUsageDate(Date billingDate) {
        this.usageDate = billingDate;
    }
    
    public String getCategory() {
        return category;
    }
    
    public void setCategory(String category) {
        this.category = category;
    }

	public int getInstanceCount() {
		return instanceCount;
	}

	public void setInstanceCount(int instanceCount) {
		this.instanceCount = instanceCount;
	}

	public MMSComputerListing getComputerListing() {
		return computerListing;
	}

	public void setComputerListing(MMSComputerListing computerListing) {
		this.computerListing = computerListing;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String billingStatus) {
		this.status = billingStatus;
	}
}
