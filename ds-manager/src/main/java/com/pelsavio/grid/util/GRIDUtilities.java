package com.pelsavio.grid.util;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GRIDUtilities {
  protected static final Log log = LogFactory.getLog(GRIDUtilities.class);

  /**
   * Get the GRID host, as configured in the resources unless overridden by a system setting.
   * 
   * @return GRID host.
   */
  public static String getGRIDhost(ILimitedContext context) {
    String gridHost = "https://grid-global.vendor.example:443";
    gridHost = new Resource(IntegrityPluginConstants.NAMESPACE, "url.gridACL.globalHost")
        .getString(context.getDefaultLocale());
    
    // Check the system setting for a host override
    String gridServiceHostOverride = Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.defaultGRIDServiceHostOverride);
    // A null or empty override is ignored, so the resource value is used and the result is never
    // replaced by an empty host.
    if (null != gridServiceHostOverride && !gridServiceHostOverride.isEmpty()) {
        gridHost = gridServiceHostOverride;
    }
    return gridHost;
  }

  /**
   * Get the GRID authentication service end point. As:
   * GRID host + "/ws/level-0/authentication"
   * 
   * @return GRID authentication service URL.
   */
  public static String getGRIDAuthServiceEndPoint(ILimitedContext context) {
    String gridAuthServiceURL = "";
    gridAuthServiceURL = getGRIDhost(context) + "/ws/level-0/authentication";
    if (log.isDebugEnabled()) {
      log.debug("The GRID authentication service end point:" + gridAuthServiceURL);
    }
    return gridAuthServiceURL;
  }

  /**
   * Get the GRID file service end point. As:
   * GRID host + "/ws/level-0/files;api-key=" + password
   * 
   * @param password
   *          The password used to connect to GRID.
   * @return GRID file service URL.
   */
  public static String getGRIDFileServiceEndPoint(ILimitedContext context, String password) {
    String gridFileServiceURL = "";
    gridFileServiceURL = getGRIDhost(context) + "/ws/level-0/files;api-key=";
    if (log.isDebugEnabled()) {
      log.debug("The GRID file service end point:" + gridFileServiceURL);
    }
    // Attach the password
    gridFileServiceURL += password;
    return gridFileServiceURL;
  }
}
