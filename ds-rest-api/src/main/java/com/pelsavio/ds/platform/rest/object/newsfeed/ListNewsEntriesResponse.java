/*
 * JAXB-bound response holding a list of news entries plus a communication-error flag; setters and
 * fluent with-methods both replace the stored value in place.
 */
package com.pelsavio.ds.platform.rest.object.newsfeed;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListNewsEntriesResponse")
public class ListNewsEntriesResponse
{
    /**
     * Starts as an empty list so a new response marshals with no entries instead of null. The
     * setter and withNewsEntries store the caller's list by reference, so later changes to that
     * list show up here.
     */
    private List<NewsEntry> newsEntries = new ArrayList<>();
    private boolean hasCommunicationError;

    @XmlElement(required = true)
    public List<NewsEntry> getNewsEntries()
    {
        return newsEntries;
    }

    public void setNewsEntries(List<NewsEntry> newsEntries)
    {
        this.newsEntries = newsEntries;
    }

    public ListNewsEntriesResponse withNewsEntries(List<NewsEntry> newsEntries) {
    	this.newsEntries = newsEntries;
        return this;
    }

    @XmlElement(required = true)
    public boolean getHasCommunicationError()
    {
        return hasCommunicationError;
    }

    public void setHasCommunicationError(boolean hasCommunicationError)
    {
        this.hasCommunicationError = hasCommunicationError;
    }

    public ListNewsEntriesResponse withHasCommunicationError(boolean hasCommunicationError)
    {
        this.hasCommunicationError = hasCommunicationError;
        return this;
    }
}
