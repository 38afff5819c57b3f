package com.pelsavio.ds.awsmarketplace.rest.object;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One metered billing record of AWS Marketplace: the interval it ends, the billing category, how
 * many instances were counted and its billing state.
 */
@XmlRootElement(name = "MMSSummary")
public class MMSSummary {
    private Date usageDate;
    private String category;
    private int instanceCount;
    private String status;

    public MMSSummary() {
        super();
    }

    public Date getUsageDate() {
        return usageDate;
    }

    public void setUsageDate(Date usageDate) {
        this.usageDate = usageDate;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
