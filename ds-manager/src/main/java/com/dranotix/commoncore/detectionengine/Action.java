package com.dranotix.commoncore.detectionengine;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.Serializable;

/**
 * What a detection rule does when its condition holds.
 */
public abstract class Action implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Checks that the action is complete. */
    public abstract void validate() throws ValidationException;

    /** Writes the action as an element of the rule's XML. */
    public abstract void toXML(XMLWriter writer);
}
