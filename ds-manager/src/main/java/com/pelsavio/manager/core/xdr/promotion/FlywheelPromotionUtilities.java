package com.pelsavio.manager.core.xdr.promotion;

import com.dranotix.manager.core.ManagerGlobals;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.ds.xdr.provision.impl.XDRProvisionState;
import com.pelsavio.manager.core.xdr.XDRProvisionUtilities;
import com.pelsavio.manager.core.xdr.promotion.models.FlywheelPromotion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The XDR promotion shown to tenants that could use XDR but have not registered. Its content is
 * published as the JSON value of a feature flag, read at most every few minutes per tenant.
 */
public final class FlywheelPromotionUtilities {
    private static final Logger log = LoggerFactory.getLogger(FlywheelPromotionUtilities.class);

    static final String PROMOTION_FEATURE_FLAG = "xdr-flywheel-promotion";
    static final long CACHE_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private static final Map<Integer, CachedPromotion> cache = new ConcurrentHashMap<>();

    private static final class CachedPromotion {
        final FlywheelPromotion promotion;
        final long fetched;

        CachedPromotion(FlywheelPromotion promotion, long fetched) {
            this.promotion = promotion;
            this.fetched = fetched;
        }
    }

    private FlywheelPromotionUtilities() {
    }

    /**
     * Whether the tenant may see the promotion: its license model allows promotions, XDR
     * registration is offered, and the tenant is not registered yet.
     */
    public static boolean isSupportFlywheelPromotion(ILimitedContext context) {
        if (!ManagerGlobals.isFlywheelSupported(context) || !XDRProvisionUtilities.isXDRRegistrationFeatureEnabled(context)) {
            return false;
        }
        String state = XDRProvisionUtilities.getRegistrationState(context);
        return !XDRProvisionState.StateData.REGISTERED.getValue().equals(state)
                && !XDRProvisionState.StateData.FREEMIUM_REGISTERED.getValue().equals(state);
    }

    /**
     * The promotion for the tenant; not successful when none is published or it cannot be read.
     */
    public static FlywheelPromotion fetchCachedPromotionContent(ILimitedContext context) {
        Integer tenantID = XDRProvisionUtilities.getTenantId(context);
        long now = System.currentTimeMillis();
        CachedPromotion cached = cache.get(tenantID);
        if (cached == null || now - cached.fetched > CACHE_MILLIS) {
            cached = new CachedPromotion(fetchPromotionContent(tenantID), now);
            cache.put(tenantID, cached);
        }
        return cached.promotion;
    }

    static FlywheelPromotion fetchPromotionContent(Integer tenantID) {
        String json = FeatureFlagClient.instance().stringVariation(PROMOTION_FEATURE_FLAG, tenantID, "");
        FlywheelPromotion promotion = null;
        if (StringUtils.isNotBlank(json)) {
            try {
                promotion = new Gson().fromJson(json, FlywheelPromotion.class);
            } catch (JsonParseException e) {
                log.warn("Unreadable XDR promotion: {}", e.getMessage());
            }
        }
        if (promotion == null) {
            return new FlywheelPromotion();
        }
        promotion.setSuccessful(true);
        return promotion;
    }
}
