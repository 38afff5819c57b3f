/*
 * Carries a search request as JSON under the root name searchFilter: a result limit, an array of
 * SearchCriteria and a flag for sorting by object ID. Every field is boxed, so null marks a value
 * the client did not send. Instances can be built with setters or with chained with methods, and
 * withSearchCriteria appends a single criterion each time it is called.
 */
package com.pelsavio.ds.api;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@JsonRootName("searchFilter")
@ApiModel(description = "Allows clients to obtain a filtered list of objects based on various search criteria.")
public class SearchFilter
{
    @ApiModelProperty("Limits the number of objects returned. Default 5000.")
    private Integer maxItems;
    
    @ApiModelProperty("Array of search critiera used to filter objects. Searching with multiple criteria returns results that satisfy all of the criteria. Searching with no criteria returns all objects.")
    private SearchCriteria[] searchCriteria;
    
    @ApiModelProperty("If true, forces the response objects to be sorted by ID, overriding the default sort order. Default \"false\".")
    private Boolean sortByObjectID;

    public Integer getMaxItems()
    {
        return this.maxItems;
    }
    
    public void setMaxItems(Integer maxItems)
    {
        this.maxItems = maxItems;
    }
    
    public SearchFilter withMaxItems(Integer maxItems)
    {
        this.maxItems = maxItems;
        return this;
    }
    
    /**
     * Returns the stored array itself, so changes a caller makes to its elements show through in
     * this filter.
     */
    public SearchCriteria[] getSearchCriteria()
    {
        return this.searchCriteria;
    }

    public void setSearchCriteria(SearchCriteria[] searchCriteria)
    {
        this.searchCriteria = searchCriteria;
    }
    
    /**
     * Copies the current criteria, if any, into a list, appends the new one and stores a fresh
     * array one longer, so calling it three times on a new filter leaves three criteria in call
     * order. An array handed in earlier through setSearchCriteria is not modified, and a null
     * argument is appended as a null element.
     */
    public SearchFilter withSearchCriteria(SearchCriteria searchCriteria)
    {
        List<SearchCriteria> list = new ArrayList<SearchCriteria>();
        if (this.searchCriteria != null) {
            for (int i = 0; i < this.searchCriteria.length; ++i) {
                list.add(this.searchCriteria[i]);
            }
        }
        list.add(searchCriteria);
        this.searchCriteria = list.toArray(new SearchCriteria[0]);
        return this;
    }
    
    public Boolean isSortByObjectID()
    {
        return this.sortByObjectID;
    }
    
    public void setSortByObjectID(Boolean sortByObjectID)
    {
        this.sortByObjectID = sortByObjectID;
    }
      
    public SearchFilter withSortByObjectID(Boolean sortByObjectID)
    {
        this.sortByObjectID = sortByObjectID;
        return this;
    }
}
