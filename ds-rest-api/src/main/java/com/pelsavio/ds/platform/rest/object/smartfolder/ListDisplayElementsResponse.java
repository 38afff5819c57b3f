/*
 * Holds two flags, as a JAXB root element, that say whether the AWS tag and GCP label checkboxes
 * are shown; plain setters and chainable with-methods write the same fields.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListDisplayElementsResponse")
public class ListDisplayElementsResponse {

    /**
     * This is a primitive boolean, so an unset or omitted value reads as false rather than null.
     */
    private boolean showAwsTagCheckBox;
    private boolean showGcpLabelCheckBox;

    /**
     * The getter returns a primitive, so marshalling always writes this element, as false when it
     * was never set.
     */
    @XmlElement(required = true)
    public boolean getShowAwsTagCheckBox() {
        return showAwsTagCheckBox;
    }

    public void setShowAwsTagCheckBox(boolean showAwsTagCheckBox) {
        this.showAwsTagCheckBox = showAwsTagCheckBox;
    }

    @XmlElement(required = true)
    public boolean getShowGcpLabelCheckBox() {
        return showGcpLabelCheckBox;
    }

    public void setShowGcpLabelCheckBox(boolean showGcpLabelCheckBox) {
        this.showGcpLabelCheckBox = showGcpLabelCheckBox;
    }

    /**
     * Returns this so calls chain, e.g. new
     * ListDisplayElementsResponse().withshowAwsTagCheckBox(true).withshowGcpLabelCheckBox(false)
     * sets both flags in one expression.
     */
    public ListDisplayElementsResponse withshowGcpLabelCheckBox(boolean showGcpLabelCheckBox) {
        this.showGcpLabelCheckBox = showGcpLabelCheckBox;
        return this;
    }

    public ListDisplayElementsResponse withshowAwsTagCheckBox(boolean showAwsTagCheckBox) {
        this.showAwsTagCheckBox = showAwsTagCheckBox;
        return this;
    }
}
