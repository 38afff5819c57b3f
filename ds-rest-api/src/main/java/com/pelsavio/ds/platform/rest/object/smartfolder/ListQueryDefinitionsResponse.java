/*
 * Carries a required list of query definition groups. The list is set all at once through the
 * setter or the chaining with-method.
 */
package com.pelsavio.ds.platform.rest.object.smartfolder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListQueryDefinitionsResponse")
public class ListQueryDefinitionsResponse {

    /**
     * The list starts empty, so a response that was never filled in reports no groups instead of
     * null. Both setters store the caller's list object itself.
     */
    private List<QueryDefinitionGroup> queryDefinitionGroups = new ArrayList<>();

    @XmlElement(required = true)
    public List<QueryDefinitionGroup> getQueryDefinitionGroups() {
        return queryDefinitionGroups;
    }

    public void setQueryDefinitionGroups(List<QueryDefinitionGroup> queryDefinitionGroups) {
        this.queryDefinitionGroups = queryDefinitionGroups;
    }

    public ListQueryDefinitionsResponse withQueryDefinitionGroups(List<QueryDefinitionGroup> queryDefinitionGroups) {
        this.queryDefinitionGroups = queryDefinitionGroups;
        return this;
    }
}
