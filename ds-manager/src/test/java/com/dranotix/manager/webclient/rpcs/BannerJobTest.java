package com.dranotix.manager.webclient.rpcs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.dranotix.manager.start.RunningManager;

/**
 * DynamicBannerRPC.rpc and XDRMarketingPromotionBannerRPC.rpc: the top-of-page banners. With no
 * relay to upgrade and no promotion server here both say the banner is hidden; without a session
 * the RPC is refused.
 */
class BannerJobTest {

    @Test
    void theBannersAreHiddenWhenNothingIsToShow() throws Exception {
        HttpClient client = RunningManager.signedIn();
        String relay = RunningManager.get(client, "DynamicBannerRPC.rpc?refresh=true").body();
        assertTrue(relay.contains("<Banner dsrUpgradeBanner=\"false\" dsrUpgradeBanner_text=\"\"/>"), relay);
        String promotion = RunningManager.get(client, "XDRMarketingPromotionBannerRPC.rpc").body();
        assertTrue(promotion.contains("<Banner xdrMarketingPromotionBanner=\"false\" xdrMarketingPromotionBanner_text=\"\"/>"), promotion);

        String refused = RunningManager.get(RunningManager.newClient(), "DynamicBannerRPC.rpc").body();
        assertTrue(refused.contains("errorCode=\"1001\""), refused);
    }
}
