/*
 * Response bound to the ListDisplayElementsResponse root element, carrying two flags named for an
 * AWS tag check box and a GCP label check box. Each flag can be set through its setter or through
 * a chainable withshow method that writes the same field.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListDisplayElementsResponse")
public class ListDisplayElementsResponse {

    private boolean showAwsTagCheckBox;
    private boolean showGcpLabelCheckBox;
    
    /**
     * A get prefix on a boolean is still a valid bean getter, so JAXB pairs it with the setter as
     * the property showAwsTagCheckBox.
     */
    @XmlElement(required = true)
    public boolean getShowAwsTagCheckBox() {
        return showAwsTagCheckBox;
    }
    
    @XmlElement(required = true)
    public boolean getShowGcpLabelCheckBox() {
        return showGcpLabelCheckBox;
    }

    public void setShowAwsTagCheckBox(boolean showAwsTagCheckBox) {
        this.showAwsTagCheckBox = showAwsTagCheckBox;
    }
 
    public void setShowGcpLabelCheckBox(boolean showGcpLabelCheckBox) {
        this.showGcpLabelCheckBox = showGcpLabelCheckBox;
    }
    
    // Fluid API
    
    public ListDisplayElementsResponse withshowAwsTagCheckBox(boolean showAwsTagCheckBox) {
        this.showAwsTagCheckBox = showAwsTagCheckBox;
        return this;
    }
    
    public ListDisplayElementsResponse withshowGcpLabelCheckBox(boolean showGcpLabelCheckBox) {
        this.showGcpLabelCheckBox = showGcpLabelCheckBox;
        return this;
    }
}
