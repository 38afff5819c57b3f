package com.dranotix.manager.core.webservice.util;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.manager.core.AgentVersionInfo;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The banner that asks to upgrade relays too old for this manager. For each tenant the check
 * result is kept until something that may change it (a sign-in, a relay or relay setting change)
 * asks for it to run again:
 * <ul>
 * <li>1: some of the tenant's own relays need an upgrade (full message with a link to the relays);</li>
 * <li>2: the tenant uses the primary tenant's relays, and some of those need an upgrade;</li>
 * <li>0: no banner.</li>
 * </ul>
 */
public class DSRVersionCheckBanner
{
    private static final Log log = LogFactory.getLog(DSRVersionCheckBanner.class);

    public static final int OPTION_NONE = 0;
    public static final int OPTION_OWN_RELAYS = 1;
    public static final int OPTION_SHARED_RELAYS = 2;

    /** The last check result by tenant ID; a tenant without an entry is checked again. */
    private static final Map<Integer, Integer> optionByTenant = new ConcurrentHashMap<Integer, Integer>();

    /** The banner applies where relays are shown to administrators. */
    public static boolean isEnableDSRVersionCheckBanner()
    {
        try
        {
            return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.enableRelayVisibility);
        }
        catch (Exception e)
        {
            log.debug("Relay visibility setting not readable", e);
            return false;
        }
    }

    /** Asks the check of this tenant to run again (refresh) or keeps the last result. */
    public static void setRunDSRVersionCheckBannerRefresh(ILimitedContext context, boolean refresh)
    {
        if (refresh && context.getTenantInfo() != null)
        {
            optionByTenant.remove(context.getTenantInfo().getID());
        }
    }

    public static void setRunDSRVersionCheckBannerRefresh(TNSession session, boolean refresh)
    {
        setRunDSRVersionCheckBannerRefresh(session.getContext(), refresh);
    }

    /** The primary tenant's relays changed: every tenant that may use them checks again. */
    public static void setRunDSRVersionCheckBannerRefreshForOtherTenants()
    {
        optionByTenant.clear();
    }

    /** Runs the check of this tenant when it was asked to (or never ran). */
    public static void checkIfRelaysUpgradeRequired(ILimitedContext context)
    {
        if (context.getTenantInfo() == null || optionByTenant.containsKey(context.getTenantInfo().getID()))
        {
            return;
        }
        int option = OPTION_NONE;
        try (TNConnection connection = context.beginConnection())
        {
            if (hasOldRelay(connection))
            {
                option = OPTION_OWN_RELAYS;
            }
            else if (!context.isT0() && Settings.loadSystemSettingAsBoolean(SystemSettingEditable.importT0RelayList, connection)
                    && Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.exportT0RelayList))
            {
                try (TNConnection t0Connection = Tenants.getT0SystemContext().beginConnection())
                {
                    if (hasOldRelay(t0Connection))
                    {
                        option = OPTION_SHARED_RELAYS;
                    }
                }
            }
        }
        catch (SQLException e)
        {
            log.warn("Unable to check the versions of the relays", e);
            return;
        }
        optionByTenant.put(context.getTenantInfo().getID(), Integer.valueOf(option));
    }

    /** Whether a relay of the session's tenant runs an agent older than relays must be. */
    static boolean hasOldRelay(TNSession session) throws SQLException
    {
        for (Host host : HostPeer.doSelectNoHidden(new Criteria(new Where("AgentType", Integer.valueOf(4))), session))
        {
            AgentVersion version = host.getAgentVersion();
            if (host.isRelayServer() && version != null && version.compareTo(AgentVersionInfo.relaySupportVersion) < 0)
            {
                return true;
            }
        }
        return false;
    }

    /** The tenant's banner option (see the class comment), checking first when needed. */
    public static int getShowDSRVersionCheckBannerOption(ILimitedContext context)
    {
        checkIfRelaysUpgradeRequired(context);
        if (context.getTenantInfo() == null)
        {
            return OPTION_NONE;
        }
        Integer option = optionByTenant.get(context.getTenantInfo().getID());
        return option == null ? OPTION_NONE : option.intValue();
    }
}
