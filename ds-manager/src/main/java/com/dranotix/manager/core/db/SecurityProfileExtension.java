package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.settings.IHostSettingInfo;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;
import java.util.function.Function;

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

    /**
     * The parent of the row's policy (null when the policy has none, or is not known).
     */
    public Integer getParentSecurityProfileID()
    {
        return securityProfile == null ? null : securityProfile.getParentSecurityProfileID();
    }

    /**
     * The module's value in force for the first policy of the chain (the policy, then its
     * ancestors): the first value of the chain that is set (not null), else the default (also
     * the value when the module is not licensed).
     */
    protected static <P extends SecurityProfileExtension, T> T getEffectivePropertyValue(ModuleCode moduleCode, List<P> securityProfileChain,
        Function<P, T> value, T defaultValue, ILimitedContext context)
    {
        return getEffectivePropertyValue(moduleCode, securityProfileChain, value, defaultValue, defaultValue, context);
    }

    /**
     * As above, with the value given when the module is not licensed apart from the global value
     * that holds when no policy of the chain has a value.
     */
    protected static <P extends SecurityProfileExtension, T> T getEffectivePropertyValue(ModuleCode moduleCode, List<P> securityProfileChain,
        Function<P, T> value, T notLicensedValue, T globalValue, ILimitedContext context)
    {
        if (moduleCode != null && !ManagerGlobals.isLicensed(moduleCode, context))
        {
            return notLicensedValue;
        }
        if (securityProfileChain != null)
        {
            for (P profile : securityProfileChain)
            {
                T own = profile == null ? null : value.apply(profile);
                if (own != null)
                {
                    return own;
                }
            }
        }
        return globalValue;
    }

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
