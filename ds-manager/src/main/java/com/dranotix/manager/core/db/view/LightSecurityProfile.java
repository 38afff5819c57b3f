/*
 * Holds a policy's ID, name, description and parent ID as a light row read through the policies'
 * table schema, and gives every policy one fixed icon.
 */
package com.dranotix.manager.core.db.view;

import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.persistence1.PersistentViewObject;
import com.dranotix.persistence1.SchemaTable;

/**
 * A policy as the lists and pickers need it: its ID, name, parent and description, without the
 * rest of its row and without its extensions.
 */
public class LightSecurityProfile extends PersistentViewObject
{
    /**
     * Only these columns are read into the row, and the getters below read nothing else.
     */
    static final String[] PROPERTIES = new String[] { SecurityProfile.SECURITYPROFILEID, SecurityProfile.NAME, SecurityProfile.DESCRIPTION,
        SecurityProfile.PARENTSECURITYPROFILEID };

    public String[] getPropertiesSupported()
    {
        // A copy, so a caller changing the array can't alter the column list shared by every
        // instance.
        return PROPERTIES.clone();
    }

    public SchemaTable getSchemaTable()
    {
        return SecurityProfile.getSchemaTableStatic();
    }

    public Integer getSecurityProfileID()
    {
        return getPropertyAsInteger(SecurityProfile.SECURITYPROFILEID);
    }

    public String getName()
    {
        return getPropertyAsString(SecurityProfile.NAME);
    }

    public String getDescription()
    {
        return getPropertyAsString(SecurityProfile.DESCRIPTION);
    }

    public Integer getParentSecurityProfileID()
    {
        return getPropertyAsInteger(SecurityProfile.PARENTSECURITYPROFILEID);
    }

    public String getIcon()
    {
        // The same icon for every policy, whatever the row holds.
        return SecurityProfileChainUtils.iconPath.getEffectivePath();
    }

    public String toString()
    {
        return getName();
    }
}
