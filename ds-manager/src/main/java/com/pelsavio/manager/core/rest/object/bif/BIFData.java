/*
 * Root of the product feedback report that JAXB maps to and from XML, one Product element per list
 * entry.
 */
package com.pelsavio.manager.core.rest.object.bif;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The product feedback report: one entry per product of the installation.
 */
@XmlRootElement(name = "BIFData")
@XmlAccessorType(XmlAccessType.FIELD)
public class BIFData {

    /**
     * The getter returns this live list, so callers add products to it directly.
     */
    @XmlElement(name = "Product")
    private List<BIFProduct> products = new ArrayList<>();

    public List<BIFProduct> getProducts() {
        return products;
    }
}
