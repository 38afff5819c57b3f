/*
 * A bean for one module switch that the manager writes into a request with writeBean. Its state
 * starts as off, and toString gives a short form such as "Feature[FW=1]" for logs.
 */
package com.dranotix.manager.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.utils.io.XMLWriter;

/**
 * Switches one protection module of the agent on or off: {@code <Feature name="FW" state="1"/>}. The name is
 * the module code.
 */
public class Feature extends ProtocolObject {

    public static final int FEATURE_OFF = 0;
    public static final int FEATURE_ON = 1;

    private String name;
    private int state = FEATURE_OFF;

    public Feature() {
    }

    public Feature(String name, int state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Only exactly 1 counts as on, and setState accepts any int, so a value such as 2 reads as off
     * here but is still written unchanged by writeBean.
     */
    public boolean isOn() {
        return state == FEATURE_ON;
    }

    public void writeBean(XMLWriter xmlWriter) {
        xmlWriter.writeStartElement("Feature");
        xmlWriter.writeAttributeString("name", name);
        xmlWriter.writeAttributeString("state", String.valueOf(state));
        xmlWriter.writeEndElement();
    }

    @Override
    public String toString() {
        return "Feature[" + name + "=" + state + "]";
    }
}
