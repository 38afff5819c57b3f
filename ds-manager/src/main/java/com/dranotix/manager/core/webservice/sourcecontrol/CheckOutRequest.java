package com.dranotix.manager.core.webservice.sourcecontrol;

import java.io.Serializable;

/**
 * Names the object (class name and TBUID) to check out, or whose check-out to undo.
 */
public class CheckOutRequest implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String className = "";
    private String tbuid = "";

    public String getClassName() { return className; }

    public void setClassName(String className) { this.className = className; }

    public String getTBUID() { return tbuid; }

    public void setTBUID(String tbuid) { this.tbuid = tbuid; }
}
