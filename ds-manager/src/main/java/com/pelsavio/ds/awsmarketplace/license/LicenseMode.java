/*
 * Maps a stored product code to one of three license modes, then derives display text,
 * multi-tenant visibility and an upgrade feed key from that mode. Instances come either from the
 * constructor or from the loadFromSystemSetting overloads, which read the hidden productCode
 * system setting through a T0 session, a TN session or a limited context. Any code matching
 * neither known constant, including an empty or null code, yields METERED_BILLING.
 */
package com.pelsavio.ds.awsmarketplace.license;

import com.dranotix.manager.core.db.settings.Settings;
import com.pelsavio.ds.awsmarketplace.AWSMarketplacePluginConstants;
import com.pelsavio.ds.awsmarketplace.db.settings.AWSMarketplaceSettingHidden;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNSession;

public class LicenseMode {

  /**
   * Product codes compared case-sensitively by the constructor; only these exact strings select a
   * non-default mode.
   */
  public static final String PAY_PER_USE_CODE = "997ioknddq6g16v8h8iqv5qg3";
  public static final String BYOL_CODE = "9sc4t8suhxrja5nkxqdrnuue5";
  public static final String MMS_CODE = "cqcvf9f0ugw8rkbgmf1c9dtxu";

  /**
   * Feed keys returned by getSoftwarePlatformFeedKey, chosen by mode.
   */
  private static String AWS_MARKETPLACE_BYOL_UPGRADE_KEY = "AWS_Marketplace_BYOL_Upgrade";
  private static String AWS_MARKETPLACE_MMS_UPGRADE_KEY = "AWS_Marketplace_MMS_Upgrade";

  /**
   * toString returns the same text as each constant's name, so printing a Mode gives its enum
   * name.
   */
  public enum Mode {
    BRING_YOUR_OWN_LICENSE("BRING_YOUR_OWN_LICENSE"),
    PAY_PER_USE("PAY_PER_USE"),
    METERED_BILLING("METERED_BILLING");

    private String name;

    Mode(String name) {
      this.name = name;
    }

    public String toString() {
      return name;
    }
  }

  /**
   * The constructor assigns mode on every path, so this initial value is never what callers
   * observe.
   */
  private Mode mode = Mode.METERED_BILLING;

  private String productCode = "";

  /**
   * Picks a resource key by mode and resolves it in the caller's locale; any mode other than
   * PAY_PER_USE or BRING_YOUR_OWN_LICENSE falls through to the metered billing text.
   */
  public String getDisplayString(ITimeZoneAndLocaleProvider contextOrSession) {
    if (mode == Mode.PAY_PER_USE) {
      return Resource.getString(AWSMarketplacePluginConstants.NAMESPACE, contextOrSession
          .getLocale(), "all.licenseMode.ppu");
    } else if (mode == Mode.BRING_YOUR_OWN_LICENSE) {
      return Resource.getString(AWSMarketplacePluginConstants.NAMESPACE, contextOrSession
          .getLocale(), "all.licenseMode.byol");
    }
    return Resource.getString(AWSMarketplacePluginConstants.NAMESPACE, contextOrSession
        .getLocale(), "all.licenseMode.meteredBilling");
  }

  /**
   * The code is stored unchanged; for example, a null code fails both equals checks and gives
   * METERED_BILLING.
   */
  public LicenseMode(String productCode) {
    this.productCode = productCode;
    if (BYOL_CODE.equals(productCode)) {
      this.mode = Mode.BRING_YOUR_OWN_LICENSE;
    }
    else if (PAY_PER_USE_CODE.equals(productCode)) {
      this.mode = Mode.PAY_PER_USE;
    }
    else {
      this.mode = Mode.METERED_BILLING;
    }
  }

  /**
   * True for PAY_PER_USE and METERED_BILLING; only BRING_YOUR_OWN_LICENSE keeps multi-tenant
   * features visible.
   */
  public boolean hideMultiTenant() {
    return mode != Mode.BRING_YOUR_OWN_LICENSE;
  }

  public String getProductCode() {
    return productCode;
  }

  public Mode getMode() {
    return mode;
  }

  public boolean isMode(Mode toCheck) {
    return mode == toCheck;
  }

  //gets from saved system settings
  public static LicenseMode loadFromSystemSetting(T0Session session) {
    return new LicenseMode(Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.productCode, session));
  }

  /**
   * Same lookup through a tenant session; the administration menu handler uses this overload on
   * every menu build.
   */
  public static LicenseMode loadFromSystemSetting(TNSession session) {
    return new LicenseMode(Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.productCode, session));
  }

  public static LicenseMode loadFromSystemSetting(ILimitedContext context) {
    return new LicenseMode(Settings.loadSystemSettingAsString(AWSMarketplaceSettingHidden.productCode, context));
  }


  /**
   * BRING_YOUR_OWN_LICENSE gets its own key, while PAY_PER_USE and METERED_BILLING share the MMS
   * upgrade key.
   */
  public String getSoftwarePlatformFeedKey() {
    if (mode == Mode.BRING_YOUR_OWN_LICENSE) {
      return AWS_MARKETPLACE_BYOL_UPGRADE_KEY;
    }
    return AWS_MARKETPLACE_MMS_UPGRADE_KEY;
  }

}
