/*
 * Holds a named MAC list with an optional numeric id and a string of items, and checks both before
 * the object is used. The id's presence is tracked by its own flag instead of by a sentinel value.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.util.ValidationUtilities;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

/**
 * <p/>
 *
 * The type Mac list
 */
public class MacList extends ProtocolObject {
    /** The M id. */
    private int m_id;
    /** The M has id. */
    private boolean m_has_id;
    /** The M name. */
    private String m_name;
    /** The M items. */
    private String m_items;

    public MacList() {
    }

    /**
     * Only the flag is cleared; m_id keeps its old value, so callers should check hasId before
     * reading getId.
     */
    public void deleteId() {
        m_has_id = false;
    }

    public int getId() {
        return m_id;
    }

    public String getItems() {
        return m_items;
    }

    public String getName() {
        return m_name;
    }

    public boolean hasId() {
        return m_has_id;
    }

    /**
     * Setting any id, including 0, marks it as present.
     */
    public void setId(int id) {
        m_id = id;
        m_has_id = true;
    }

    public void setItems(String items) {
        m_items = items;
    }

    public void setName(String name) {
        m_name = name;
    }

    /** Validate.
     * @throws ProtocolValidationException the protocol validation exception
     */
    public void validate() throws ProtocolValidationException {
        
    	String name = getName();
    	// A name of only spaces counts as blank, so " " is rejected like null.
    	if(name == null || name.trim().length() == 0) throw new ProtocolValidationException("MacList.validate() - Name can not be blank");

    	// The name is checked first, so a blank name is reported even when the items are also
    	// invalid.
    	if(ValidationUtilities.isValidMACList(m_items, true) == false) throw new ProtocolValidationException("MacList.validate() - invalid Mac List : " + m_items);         
    }
}
