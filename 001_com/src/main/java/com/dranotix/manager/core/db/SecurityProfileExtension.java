package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A module's row of a policy: the module's own fields of the policy, in the module's table, one
 * row a policy (keyed by SecurityProfileID). The module's SecurityProfilePlugin loads it with the
 * policy (as a join) and saves it when the policy is saved.
 */
public abstract class SecurityProfileExtension extends TNPersistentObject
{
    /** The element of a policy's exported XML that holds the policy's own value of a setting. */
    public static final String SETTING_ELEMENT = "Setting";

    /**
     * The policy the row belongs to.
     */
    protected SecurityProfile securityProfile;

    public SecurityProfile getSecurityProfile()
    {
        return securityProfile;
    }

    public void setSecurityProfile(SecurityProfile securityProfile)
    {
        this.securityProfile = securityProfile;
    }

    public abstract Integer getSecurityProfileID();

    public abstract void setSecurityProfileID(Integer securityProfileID);

    /**
     * Checks the module's fields before the policy is saved.
     */
    public abstract void validate(TNSession session) throws ValidationException;

    /**
     * Saves the row alone (the policy is saved already).
     */
    public void saveExtensionOnly(ITNSession session) throws SQLException
    {
        save(session);
    }

    /**
     * Takes the policy's own setting values that an imported policy carries under the element
     * (Setting elements with name and value attributes) into the policy, to be saved with it.
     */
    protected void settingsFromXML(Element element)
    {
        if (securityProfile == null)
        {
            return;
        }
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node instanceof Element && SETTING_ELEMENT.equals(node.getNodeName()))
            {
                Element setting = (Element)node;
                ISettingInfo info = SystemSetting.getInfoForUniqueKey(setting.getAttribute("name"));
                if (info instanceof IHostSettingInfo)
                {
                    securityProfile.setImportedSetting((IHostSettingInfo)info, setting.getAttribute("value"));
                }
            }
        }
    }
}
