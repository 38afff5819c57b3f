package com.pelsavio.ds.integrity.db;

import com.dranotix.commoncore.resources.ResourceManager;

import java.io.Serializable;

/**
 * One attribute (name, value and display value) of the entity an integrity event describes. Events
 * keep their attributes as a JSON array of these (IntegrityUtilities.getAttributesFromJson), so the
 * field names are the JSON keys.
 */
public class IntegrityEventAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private String friendlyValue;

    public IntegrityEventAttribute() {
    }

    public IntegrityEventAttribute(String name, String value, String friendlyValue) {
        this.name = name;
        this.value = value;
        this.friendlyValue = friendlyValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFriendlyValue() {
        return friendlyValue;
    }

    public void setFriendlyValue(String friendlyValue) {
        this.friendlyValue = friendlyValue;
    }

    /**
     * The attribute name from the integrity bundle ("all.integrity.attribute.name." plus the
     * lower-case name), or the name itself when the bundle has none; the same rule as
     * Attribute2.getLocalizedName.
     */
    public String getLocalizedName(ResourceManager rm) {
        String localized = rm.getString("all.integrity.attribute.name." + name.toLowerCase(), false);
        if (localized.length() > 0) {
            return localized;
        }
        return name;
    }
}
