package com.pelsavio.ds.platform.rest.object;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "BarDataElement")
public class BarDataElement {
    
    private double barData;
    private String linkText;

    /**
     * JAXB needs this no-arg constructor. The defaults keep linkText non-null, so an unset element
     * marshals with an empty link text.
     */
    public BarDataElement() {
        // default values
        barData = 0.0;
        linkText = "";
    }
    
    /**
     * Both values are stored as passed, so a null linkText stays null.
     */
    public BarDataElement(double barData, String linkText) {
        this.barData = barData;
        this.linkText = linkText;
    }

    /**
     * @return the barData
     */
    public double getBarData() {
        return barData;
    }

    /**
     * @param barData the barData to set
     */
    public void setBarData(double barData) {
        this.barData = barData;
    }

    /**
     * @return the linkText
     */
    public String getLinkText() {
        return linkText;
    }

    /**
     * @param linkText the linkText to set
     */
    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }
}
