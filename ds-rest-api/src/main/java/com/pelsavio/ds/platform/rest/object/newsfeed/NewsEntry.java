/*
 * Models one news feed item as a JAXB bean. Each field has two setters: a plain setX, and a
 * chainable withX that sets the same field and returns this. An entry can therefore be built in
 * one expression, for example new NewsEntry().withID(1L).withTitle(title). ID, title and critical
 * are marked required, while link and date may be left out.
 */
package com.pelsavio.ds.platform.rest.object.newsfeed;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One entry of the manager's news feed: a titled link, its date (milliseconds since the epoch)
 * and whether it is critical.
 */
@XmlRootElement(name = "NewsEntry")
public class NewsEntry
{
    private Long ID;
    private String title;
    private String link;
    /**
     * The value counts milliseconds from the epoch start, so 60000 means one minute after it.
     */
    private Long date;
    /**
     * This is a primitive boolean, so it defaults to false, can never be null, and is always
     * written.
     */
    private boolean critical;

    @XmlElement(required = true)
    public Long getID()
    {
        return ID;
    }

    public void setID(Long ID)
    {
        this.ID = ID;
    }

    public NewsEntry withID(Long ID)
    {
        this.ID = ID;
        return this;
    }

    @XmlElement(required = true)
    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public NewsEntry withTitle(String title)
    {
        this.title = title;
        return this;
    }

    @XmlElement(required = false)
    public String getLink()
    {
        return link;
    }

    public void setLink(String link)
    {
        this.link = link;
    }

    public NewsEntry withLink(String link)
    {
        this.link = link;
        return this;
    }

    @XmlElement(required = false)
    public Long getDate()
    {
        return date;
    }

    public void setDate(Long date)
    {
        this.date = date;
    }

    public NewsEntry withDate(Long date)
    {
        this.date = date;
        return this;
    }

    /**
     * The getter uses the get prefix rather than is, which JAXB accepts for a boolean property
     * named critical.
     */
    @XmlElement(required = true)
    public boolean getCritical()
    {
        return critical;
    }

    public void setCritical(boolean critical)
    {
        this.critical = critical;
    }

    public NewsEntry withCritical(boolean critical)
    {
        this.critical = critical;
        return this;
    }
}
