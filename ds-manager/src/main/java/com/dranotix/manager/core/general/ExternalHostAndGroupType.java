package com.dranotix.manager.core.general;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.hosts.AbstractExternalHostAndGroupTypeProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A kind of computer group that a plugin adds to the computers tree (a cloud account, a
 * connector, ...). Its tree entries are named by prefixes followed by the host group ID: the
 * top-group prefix for the group of the whole account, the mid-group prefix for groups inside it.
 */
public class ExternalHostAndGroupType
{
    private static final ThingsByNamespace<ExternalHostAndGroupType> types = new ThingsByNamespace<ExternalHostAndGroupType>();
    private static final ThingsByNamespace<AbstractExternalHostAndGroupTypeProvider> providers = new ThingsByNamespace<AbstractExternalHostAndGroupTypeProvider>();

    private final String type;
    private final String topGroupPrefix;
    private final String midGroupPrefix;
    private final String groupPropertyScreen;

    /**
     * @param type a name usable in JavaScript function names
     * @param topGroupPrefix prefix of the account's own group, or null when it has none
     * @param midGroupPrefix prefix of the groups inside the account
     * @param groupPropertyScreen the screen that edits the account's group
     */
    public ExternalHostAndGroupType(String type, String topGroupPrefix, String midGroupPrefix, String groupPropertyScreen)
    {
        this.type = type;
        this.topGroupPrefix = topGroupPrefix;
        this.midGroupPrefix = midGroupPrefix;
        this.groupPropertyScreen = groupPropertyScreen;
    }

    public String getType()
    {
        return type;
    }

    public String getTopGroupPrefix()
    {
        return topGroupPrefix;
    }

    public String getMidGroupPrefix()
    {
        return midGroupPrefix;
    }

    public String getGroupPropertyScreen()
    {
        return groupPropertyScreen;
    }

    /**
     * The host group ID of a selected tree entry of this type, or null when the entry is of
     * another type.
     */
    public String isMenuSelectedThisType(String menuSelected)
    {
        if (menuSelected == null)
        {
            return null;
        }
        for (String prefix : new String[] { topGroupPrefix, midGroupPrefix })
        {
            if (prefix != null && !prefix.isEmpty() && menuSelected.startsWith(prefix))
            {
                String id = menuSelected.substring(prefix.length());
                if (id.matches("\\d+"))
                {
                    return id;
                }
            }
        }
        return null;
    }

    public static void registerExternalHostAndGroupType(Namespace namespace, ExternalHostAndGroupType type)
    {
        types.addTo(namespace, type);
    }

    public static void registerExternalHostAndGroupTypeProvider(Namespace namespace, AbstractExternalHostAndGroupTypeProvider provider)
    {
        providers.addTo(namespace, provider);
    }

    public static void deregisterAllExternalHostAndGroupTypes(Namespace namespace)
    {
        types.removeAllFrom(namespace);
    }

    public static void deregisterAllExternalHostAndGroupTypeProvider(Namespace namespace)
    {
        providers.removeAllFrom(namespace);
    }

    /**
     * The registered types followed by those the registered providers supply now.
     */
    public static List<ExternalHostAndGroupType> getAllRegisteredTypes()
    {
        List<ExternalHostAndGroupType> all = new ArrayList<ExternalHostAndGroupType>(types.getAll());
        for (AbstractExternalHostAndGroupTypeProvider provider : providers.getAll())
        {
            all.addAll(provider.getExternalHostAndGroupTypes());
        }
        return all;
    }
}
