/*
 * Collects Script entries for a list call, built like ListReportTemplatesResponse: the list starts
 * empty, and addScript appends to it and returns this object.
 */
package com.pelsavio.ds.platform.rest.object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListScriptsResponse")
public class ListScriptsResponse {

    private List<Script> scripts = new ArrayList<Script>();

    @XmlElement(required = false)
    public List<Script> getScripts() {
        return scripts;
    }

    public void setScripts(List<Script> scripts) {
        this.scripts = scripts;
    }

    public ListScriptsResponse withScripts(List<Script> scripts) {
        this.scripts = scripts;
        return this;
    }

    public ListScriptsResponse withScripts(Script... scripts) {
        // copied so that addScript can still append
        this.scripts = new ArrayList<Script>(Arrays.asList(scripts));
        return this;
    }

    /**
     * Appends to whatever list is held, which after setScripts or withScripts(List) is the
     * caller's own list. If that list is null, this throws NullPointerException.
     */
    public ListScriptsResponse addScript(Script script) {
        this.scripts.add(script);
        return this;
    }
}
