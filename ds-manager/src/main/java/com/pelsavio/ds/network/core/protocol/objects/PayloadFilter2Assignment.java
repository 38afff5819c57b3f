/*
 * Records one assignment of a payload filter, by its ID, to an interface, an interface type or all
 * interfaces, each held as a value with a presence flag that its setter sets and its delete method
 * clears. equals and hashCode are defined over those values and flags, and validate accepts any
 * state.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

/*
    PayloadFilter2Assignment is a class for assigning PayloadFilters to interfaces
 */
public class PayloadFilter2Assignment extends ProtocolObject {

    private int m_payloadFilter2Id;
    private boolean m_has_payloadFilter2Id;
    private int m_interfaceTypeId;
    private boolean m_has_interfaceTypeId;
    private boolean m_all;
    private boolean m_has_all;
    private int m_interfaceId;
    private boolean m_has_interfaceId;

    public PayloadFilter2Assignment() {
    }


    public void deleteAll() {
        this.m_has_all = false;
    }

    public void deleteInterfaceTypeId() {
        this.m_has_interfaceTypeId = false;
    }

    public void deletePayloadFilter2Id() {
        this.m_has_payloadFilter2Id = false;
    }

    public void deleteInterfaceId() {
        this.m_has_interfaceId = false;
    }

    public boolean getAll() {
        return this.m_all;
    }


    public int getInterfaceTypeId() {
        return this.m_interfaceTypeId;
    }


    public int getInterfaceId() {
        return this.m_interfaceId;
    }

    public int getPayloadFilter2Id() {
        return this.m_payloadFilter2Id;
    }


    public boolean hasAll() {
        return this.m_has_all;
    }


    public boolean hasInterfaceTypeId() {
        return this.m_has_interfaceTypeId;
    }


    public boolean hasInterfaceId() {
        return this.m_has_interfaceId;
    }

    public boolean hasPayloadFilter2Id() {
        return this.m_has_payloadFilter2Id;
    }

    public void setAll(boolean value) {
        this.m_all = value;
        this.m_has_all = true;
    }


    public void setInterfaceTypeId(int value) {
        this.m_interfaceTypeId = value;
        this.m_has_interfaceTypeId = true;
    }


    public void setInterfaceId(int value) {
        this.m_interfaceId = value;
        this.m_has_interfaceId = true;
    }

    public void setPayloadFilter2Id(int value) {
        this.m_payloadFilter2Id = value;
        this.m_has_payloadFilter2Id = true;
    }


    public void validate() {
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null)
            return false;
        if (obj instanceof PayloadFilter2Assignment) {
            PayloadFilter2Assignment other = (PayloadFilter2Assignment)obj;
            // Two assignments are equal only when all four flags match and all four values match,
            // values of deleted fields included: clearing interfaceId on two objects that held 3
            // and 4 still leaves them unequal.
            return (this.hasAll()                == other.hasAll()               &&
                    this.hasInterfaceId()        == other.hasInterfaceId()       &&
                    this.hasInterfaceTypeId()    == other.hasInterfaceTypeId()   &&
                    this.hasPayloadFilter2Id()   == other.hasPayloadFilter2Id()  &&

                    this.getAll()                == other.getAll()               &&
                    this.getInterfaceId()        == other.getInterfaceId()       &&
                    this.getInterfaceTypeId()    == other.getInterfaceTypeId()   &&
                    this.getPayloadFilter2Id()   == other.getPayloadFilter2Id()
            );
        }

        return false;

    }

    @Override
    public int hashCode() {
        StringBuilder sb = new StringBuilder();

        // The hash string joins only present values with no separator, so different assignments
        // can collide; e.g. interfaceId 1 with interfaceTypeId 23 and interfaceId 12 with
        // interfaceTypeId 3 both give "123". equals still tells them apart, and equal objects
        // always build the same string.
        if (this.hasAll())               { sb.append(this.getAll());               }
        if (this.hasInterfaceId())       { sb.append(this.getInterfaceId());       }
        if (this.hasInterfaceTypeId())   { sb.append(this.getInterfaceTypeId());   }
        if (this.hasPayloadFilter2Id())  { sb.append(this.getPayloadFilter2Id());  }

        return sb.toString().hashCode();
    }
}
