package com.dranotix.manager.core.license;

import com.dranotix.manager.core.db.ModuleStatus;
import com.dranotix.manager.core.db.ModuleStatusPeer;
import com.dranotix.manager.core.util.ValidationStatus;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The license state of one tenant, read from its module status rows (one per license code, made
 * not activated when its module is installed, kept by activation and license updates; a row that
 * names no activation code and has no expiration date licenses nothing). A license code counts
 * as licensed until its grace date, or its expiration date when it has no grace date; updates are
 * allowed only until the expiration date. A row for LicenseCode.ALL_MODULES licenses every
 * protection module.
 * <p>
 * ManagerGlobals keeps one instance per tenant, made by createLicenseStatus so that a plugin can
 * swap the license model (setLicenseFactory), and calls reloadAll when the license changes.
 */
public class LicenseStatus implements Serializable
{
    static final long serialVersionUID = 1L;

    protected static final Log log = LogFactory.getLog(LicenseStatus.class);

    /**
     * Makes the LicenseStatus objects of a license model other than activation codes.
     */
    public interface ILicenseStatusFactory
    {
        LicenseStatus createLicenseStatus();
    }

    /**
     * Adds details about a license code that a plugin keeps itself, e.g. for the license screens.
     */
    public interface MetadataProvider
    {
        Map<String, String> getMetadata(LicenseCode licenseCode, ILimitedContext context);
    }

    private static volatile ILicenseStatusFactory licenseFactory = null;

    private static final Map<Integer, MetadataProvider> metadataProviders = new ConcurrentHashMap<Integer, MetadataProvider>();

    /** Module status rows by license code, as of the last reloadAll. */
    private Map<Integer, ModuleStatus> statusByLicenseCode = Collections.emptyMap();

    public static void setLicenseFactory(ILicenseStatusFactory factory)
    {
        licenseFactory = factory;
    }

    /**
     * A new, not yet loaded, LicenseStatus of the current license model.
     */
    public static LicenseStatus createLicenseStatus()
    {
        ILicenseStatusFactory factory = licenseFactory;
        return factory == null ? new LicenseStatus() : factory.createLicenseStatus();
    }

    public static void registerMetadataProvider(LicenseCode lc, MetadataProvider provider)
    {
        metadataProviders.put(Integer.valueOf(lc.getCode()), provider);
    }

    public static void deregisterMetadataProvider(LicenseCode lc)
    {
        if (lc != null)
        {
            metadataProviders.remove(Integer.valueOf(lc.getCode()));
        }
    }

    /**
     * The details the plugin of this license code registered, or an empty map.
     */
    public static Map<String, String> getMetadata(LicenseCode lc, ILimitedContext context)
    {
        MetadataProvider provider = metadataProviders.get(Integer.valueOf(lc.getCode()));
        if (provider == null)
        {
            return Collections.emptyMap();
        }
        Map<String, String> metadata = provider.getMetadata(lc, context);
        return metadata == null ? Collections.<String, String> emptyMap() : metadata;
    }

    /**
     * Reads the tenant's module status rows again.
     */
    synchronized public void reloadAll(ILimitedContext lcontext) throws SQLException
    {
        Map<Integer, ModuleStatus> loaded = new HashMap<Integer, ModuleStatus>();
        try (TNConnection connection = lcontext.beginConnection())
        {
            List<ModuleStatus> rows = ModuleStatusPeer.doSelect(new Criteria(), connection);
            for (ModuleStatus row : rows)
            {
                if (row.getLicenseCode() != null && (row.getActivationCodeID() != null || row.getExpirationDate() != null))
                {
                    loaded.put(row.getLicenseCode(), row);
                }
            }
        }
        statusByLicenseCode = loaded;
    }

    private ModuleStatus getStatus(LicenseCode lc)
    {
        return lc == null ? null : statusByLicenseCode.get(Integer.valueOf(lc.getCode()));
    }

    /**
     * The row that licenses lc: its own, or else the all-modules row for a protection module.
     */
    private ModuleStatus getEffectiveStatus(LicenseCode lc)
    {
        ModuleStatus own = getStatus(lc);
        if (own != null || lc == null || lc.isAdditionalFeature())
        {
            return own;
        }
        return statusByLicenseCode.get(LicenseCode.ALL_MODULES);
    }

    private static Date lastDay(ModuleStatus status)
    {
        if (status.getGraceDate() != null)
        {
            return status.getGraceDate();
        }
        return status.getExpirationDate();
    }

    /**
     * Licensed: there is a row for the license code and its grace date (else expiration date) has
     * not passed. A row without any date is a license without end.
     */
    public synchronized boolean isLicensed(LicenseCode lc)
    {
        ModuleStatus status = getEffectiveStatus(lc);
        if (status == null)
        {
            return false;
        }
        Date last = lastDay(status);
        return last == null || !last.before(new Date());
    }

    /**
     * Checks if a particular module is licensed that is by active and subscribed, active on server
     * but not subscribed or active on client but not on server.
     */
    public boolean isLicensed(ModuleCode mc)
    {
        return mc != null && isLicensed(mc.getLicenseCode());
    }

    /**
     * Checks if a particular module is licensed <b>and</b> active on server <b>and</b> active on
     * clients that should be updated: licensed and not yet in its grace period.
     */
    public synchronized boolean canUpdate(ModuleCode mc)
    {
        if (mc == null)
        {
            return false;
        }
        ModuleStatus status = getEffectiveStatus(mc.getLicenseCode());
        if (status == null)
        {
            return false;
        }
        Date expires = status.getExpirationDate();
        return expires == null || !expires.before(new Date());
    }

    /**
     * Whether one more agent may be activated. Activation codes carry no seat limit here, so the
     * limit applies only in license models that count seats (they override this).
     */
    public ValidationStatus canActivateAnotherAgent()
    {
        return new ValidationStatus(true);
    }

    /**
     * The last day the license code counts as licensed (the grace date when there is one), or
     * the epoch when no license is stored for it.
     */
    public synchronized Date getExpireDate(LicenseCode lc)
    {
        ModuleStatus status = getEffectiveStatus(lc);
        Date last = status == null ? null : lastDay(status);
        return last == null ? new Date(0) : last;
    }

    /**
     * Days between the expiration date and the grace date; 0 without both.
     */
    public synchronized long getGracePeriodDays(LicenseCode lc)
    {
        ModuleStatus status = getEffectiveStatus(lc);
        if (status == null || status.getGraceDate() == null || status.getExpirationDate() == null)
        {
            return 0L;
        }
        long millis = status.getGraceDate().getTime() - status.getExpirationDate().getTime();
        return Math.max(0L, TimeUnit.MILLISECONDS.toDays(millis));
    }

    /**
     * The expiration date before any grace period, or the epoch when no license is stored.
     */
    public synchronized Date getExpirationDateWithoutGracePeriod(LicenseCode lc)
    {
        ModuleStatus status = getEffectiveStatus(lc);
        Date expires = status == null ? null : status.getExpirationDate();
        return expires == null ? new Date(0) : expires;
    }

    /**
     * Whether the in-product promotions may be shown under this license model.
     */
    public boolean isFlywheelSupported()
    {
        return true;
    }
}
