package com.pelsavio.ds.platform.rest.object.mt.tenanttemplate;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The tenant template: the tenant it was made from and when. All fields are null when there is no
 * template.
 */
@XmlRootElement(name = "tenantTemplate")
public class TenantTemplateElement {

    private String tenantName;
    private Integer tenantId;
    private Date dateCreated;

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public Integer getTenantId() {
        return tenantId;
    }

    public void setTenantId(Integer tenantId) {
        this.tenantId = tenantId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
