/*
 * Holds one decoder as carried in the protocol: an ID, name, type, decoder text, confidential flag
 * and sort order. The id, type and confidential values each have a has-flag that the setter sets
 * and the delete method clears. This lets a caller tell an unset value from a default 0 or false.
 * Deleting leaves the stored value unchanged. Name and decoders have no such flag.
 */
package com.pelsavio.ds.loginspection.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

/**
 * Object for decoders.
 *
 */
public class LogInspectionDecoder extends ProtocolObject {
	private int m_id;
	private boolean m_has_id;
	private String m_name;
	private int m_type;
	private boolean m_has_type;
	private String m_decoders;
	private boolean m_confidential;
	private boolean m_has_confidential;
	/**
	 * Stays -1 until setSortOrder is called.
	 */
	private int sortOrder = -1;

	public void deleteId() {
		m_has_id= false;
	}
	
	public void deleteType() {
		m_has_type= false;
	}

	public void deleteConfidential() {
		m_has_confidential= false;
	}

	public int getId() {
        return this.m_id;
    }

    public String getName() {
        return this.m_name;
    }

	public String getDecoders() {
        return this.m_decoders;
    }	

	public int getType() {
        return this.m_type;
    }	

	public boolean getConfidential() {
        return this.m_confidential;
    }
	
	public boolean hasId() {
        return this.m_has_id;
    }

	public boolean hasType() {
        return this.m_has_type;
    }

	public boolean hasConfidential() {
        return this.m_has_confidential;
    }
	
	public void setId(int id) {
        this.m_id = id;
        this.m_has_id = true;
    }

	public void setName(String name) {
        this.m_name = name;
    }

	public void setType(int type) {
        this.m_type = type;
		this.m_has_type = true;
    }

	public void setDecoders(String decoders) {
        this.m_decoders = decoders;
    }

	public void setConfidential(boolean confidential) {
		m_confidential= confidential;
		m_has_confidential= true;
    }

	@Override
	public void validate() throws ProtocolValidationException {
		// A name made only of whitespace counts as blank, so it fails validation just like null or
		// an empty string.
		if (getName()==null || getName().trim().length()== 0) {
			throw new ProtocolValidationException("LogInspectionDecoder.validate() - decoder name can not be blank.");
		}
	}


    public int getSortOrder() {
        return this.sortOrder;
    }


    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Returns false whatever sortOrder holds, unlike the other has-methods, which follow their
     * setters.
     */
    public boolean hasSortOrder() {

        return false;
    }
}
