/*
 * JAXB-bound response carrying three news-feed summary values: whether a critical entry exists,
 * whether a communication error occurred, and a count of new entries. Each value is read through
 * an annotated getter. It is set either by a plain setter or by a fluent with-method that changes
 * this instance and returns it.
 */
package com.pelsavio.ds.platform.rest.object.newsfeed;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DescribeNewsFeedResponse")
public class DescribeNewsFeedResponse
{
    /**
     * Primitive fields default to false and 0, so a response that was never set reports no
     * critical entry, no error and zero new entries.
     */
    private boolean hasCriticalEntry;
    private boolean hasCommunicationError;
    private int newEntries;

    @XmlElement(required = true)
    public boolean getHasCriticalEntry()
    {
        return hasCriticalEntry;
    }

    public void setHasCriticalEntry(boolean hasCriticalEntry)
    {
        this.hasCriticalEntry = hasCriticalEntry;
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

    @XmlElement(required = true)
    public int getNewEntries()
    {
        return newEntries;
    }

    public void setNewEntries(int newEntries)
    {
        this.newEntries = newEntries;
    }
    public DescribeNewsFeedResponse withHasCriticalEntry(boolean hasCriticalEntry)
    {
        this.hasCriticalEntry = hasCriticalEntry;
        return this;
    }

    public DescribeNewsFeedResponse withHasCommunicationError(boolean hasCommunicationError) 
    {
        this.hasCommunicationError = hasCommunicationError;
        return this;
    }
    public DescribeNewsFeedResponse withtNewEntries(int newEntries) 
    {
        this.newEntries = newEntries;
        return this;
    }
}
