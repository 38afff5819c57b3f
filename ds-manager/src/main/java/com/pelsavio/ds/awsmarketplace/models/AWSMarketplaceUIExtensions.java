/*
 * Adds two pieces to the manager UI: an alert bar offering a manager upgrade, and an
 * administration menu entry for metered billing data. The static register methods hand these to
 * the platform's UI extension and menu managers. The alert bar writes inline script and HTML on
 * each render and is hidden with display:none when the upgrader reports no upgrade. The menu
 * handler acts only in METERED_BILLING mode, in the T0 context and for users allowed to view
 * billing information.
 */
package com.pelsavio.ds.awsmarketplace.models;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.webclient.screens.UpgradeAgentSoftwareBean;
import com.pelsavio.ds.antimalware.models.AntiMalwareUIExtensions;
import com.pelsavio.ds.awsmarketplace.AWSMarketplacePluginConstants;
import com.pelsavio.ds.awsmarketplace.license.LicenseMode;
import com.pelsavio.ds.awsmarketplace.upgrade.AWSMarketplaceManagerUpgrader;
import com.pelsavio.ds.platform.api.MenuManager;
import com.pelsavio.ds.platform.api.UIExtensionsManager;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.objects.ui.AbstractAlertBarProvider;
import com.pelsavio.ds.platform.objects.ui.AbstractMenuHandler;
import com.pelsavio.ds.platform.objects.ui.MenuItem;
import com.pelsavio.ds.platform.objects.ui.MenuLevel;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AWSMarketplaceUIExtensions {

  /**
   * The logger is created under the AntiMalwareUIExtensions class name, so its output appears
   * under that category.
   */
  final static Log log = LogFactory.getLog(AntiMalwareUIExtensions.class);

  /**
   * Used both as the banner div's id and in the close link's jQuery selector, so the two always
   * refer to the same element.
   */
  public static final String ALERTBAR_ID = "AWSMarketplace_AMIupgrade";

  public static void addAlertBarExtension(UIExtensionsManager manager) {
    manager.registerAlertBarProvider(new AlertBarProvider());
  }

  public static void registerSoftwareMenuProvider(MenuManager manager, final PluginContext pluginContext) {
    // The plugin context is kept so the handler can build the metered billing screen path.
    manager.registerMenuHandler(new AdministrationMenuHandler(pluginContext));
  }

  // Banner to alert the user that a new manager version is available
  static class AlertBarProvider extends AbstractAlertBarProvider
  {
    @Override
    public void writeAlertBar(PageContext pageContext) throws Exception {
      JspWriter out = pageContext.getOut();
      // get the resource manager and context
      ResourceManager rm = (ResourceManager) pageContext.getRequest().getAttribute("rm");
      // Both request attributes must already be set by the hosting page; the casts assume those
      // types.
      Context context = (Context) pageContext.getRequest().getAttribute("context");

      // Banner strings come from the plugin's own namespace, while the page's resource manager is
      // used only for sizing.
      ResourceManager marketplace_rm = ResourceManager.getInstance(context.getLocale(), AWSMarketplacePluginConstants.NAMESPACE);

      String updateAvailable = marketplace_rm.getString("awsmarketplace.software.softwareManagerUpdateAvailableNoVersion");
      String beginUpgrade = marketplace_rm.getString("awsmarketplace.software.btn.upgradeManager");

      // Let's figure out sizing
      long width = UpgradeAgentSoftwareBean.getWidth(rm);
      // Fixed modal height in pixels; only the width depends on the page's resources.
      long height = 460;

      // Defines doUpgradeMarketplace, which opens the upgrade screen in a modal of the computed
      // size and passes a callback that calls post('','').
      out.println("<script type=\"text/javascript\">");
      out.println("function doUpgradeMarketplace() {");
      out.print  ("modalOpen(\"com.pelsavio.ds.awsmarketplace--AWSMarketplaceUpgrade.screen?\", false,");
      out.print(String.valueOf(width)); out.print(",");
      out.print(String.valueOf(height)); out.print(",");
      out.println("function(){post('','');});");
      out.println("}");
      out.println("</script>");

      out.print("<div id=\"");
      out.print(ALERTBAR_ID);
      out.print("\" style=\"height: 40px; float:left; display:");
      // The banner is always written and only its display style changes, so the close link can
      // hide it client-side and reloading the page shows it again while an upgrade is still
      // offered.
      if (AWSMarketplaceManagerUpgrader.showUpgrade(context)) {
        out.print("block;");
      } else {
        out.print("none;");
      }
      out.println(" border:2px; border-color: black; background-color:#e1e9f4; padding:8px; border-bottom:2px solid #4372B7; width:calc(100% - 16px);\">");

      // info icon
      out.println("<div style=\"display:inline; float:left; margin-top:11px; padding-left: 5px; padding-right: 10px; \">");
      out.print("<img src=\"");
      out.print(PlatformAssetPaths.ICON_INFO.getEffectivePath());
      out.print("\" width=\"18px\" />");
      out.println("</div>");

      // info level text (dark grey)
      out.print("<div style=\"display:inline; float:left; margin-top: 11px; padding-right: 20px;\"><p style=\"color: #3d3d3d;\">");
      out.print(updateAvailable);
      out.println("</p></div>");

      // action button
      out.println("<div style=\"display:inline; float: left; height:15px; margin-left: 10px; margin-top: 4px\">");
      out.println("<input type=\"button\"");
      out.println("class=\"btn\"");
      out.print("value=\"");
      out.print(beginUpgrade);
      out.println("\"");
      out.println("style=\"width:200px\"\n");
      // disable the button if the user does not have the correct privileges.
      if (!Security.can(context, Rights.Right.MANAGE_NODES)) {
        out.println("disabled");
      }
      out.println("onclick=\"doUpgradeMarketplace();\"/>");
      out.println("</div>");

      // close button
      out.println("<div style=\"display:inline; float:right; padding-top: 12px; padding-right: 5px;\">");
      // Returning false from the handler keeps the href="#" from moving the page after the banner
      // is hidden.
      out.print("<a class=\"close\" style=\"color: black;\" href=\"#\" onclick=\"$('#");
      out.print(ALERTBAR_ID);
      out.println("').hide(); return false;\">");
      out.println("&times;</a>");
      out.println("</div>");

      out.println("</div>");
    }
  }

  static class AdministrationMenuHandler extends AbstractMenuHandler {

    private final PluginContext pluginContext;

    public AdministrationMenuHandler(PluginContext pluginContext) {
      this.pluginContext = pluginContext;
    }

    @Override
    public void handle(MenuItem root, MenuLevel menuLevel, Object dataObject, boolean hideUnlicensedModules, TNSession session) throws SQLException {

      // The mode is reloaded from the system setting on every menu build, so a changed product
      // code takes effect without a restart.
      LicenseMode licenseMode = LicenseMode.loadFromSystemSetting(session);
      if (licenseMode.isMode(LicenseMode.Mode.METERED_BILLING)) {
        handleMeteredBillingData(root, menuLevel, session);
      }
    }

    /**
     * The T0 and right checks run before the item is built; the item is inserted only at the
     * administration index level and otherwise discarded.
     */
    private void handleMeteredBillingData(MenuItem root, MenuLevel menuLevel, TNSession session) throws SQLException {

      // if not in the T0 context, then just leave
      if (!session.isT0Context()) {
        return;
      }

      // if you may not view billing info, then leave
      if (!Security.can(session.getContext(), AWSMarketplacePluginConstants.AWS_BILLING_INFO_VIEW)) {
        return;
      }

      // Make menus
      MenuItem meteredBillingData = new MenuItem("meteredBillingData", null,
          new Resource(AWSMarketplacePluginConstants.NAMESPACE, "menu.meteredBillingData"), new AssetPath(AWSMarketplacePluginConstants.NAMESPACE, "images/icons/fcp.svg"),
          pluginContext.getMutableScreenPath("MeteredBillingData", ""));

      // Example: children [a, licenses, b] become [a, licenses, meteredBillingData, b]; with no
      // "licenses" child the item is appended at the end.
      if (menuLevel.equals(MenuLevel.ADMINISTRATION_INDEX)) {
        List<MenuItem> oldChildren = root.getChildren();
        List<MenuItem> newChildren = new ArrayList<MenuItem>();
        boolean added = false;
        for (MenuItem child : oldChildren) {
          newChildren.add(child);
          if (child.getId().equals("licenses")) {
            newChildren.add(meteredBillingData);
            added = true;
          }
        }
        if (!added) {
          newChildren.add(meteredBillingData);
        }
        root.setChildren(newChildren);
      }
    }

    /**
     * Depth-first, parent before children; returns the first item whose ID matches, or null when
     * none does or a leaf has no child list.
     */
    private MenuItem findMenuItem(MenuItem root, String findId) {
      if (root.getId().equals(findId)) {
        return root;
      }
      List<MenuItem> children = root.getChildren();
      if (children == null) {
        return null;
      }
      for (MenuItem menuItem : children) {
        MenuItem found = findMenuItem(menuItem, findId);
        if (found != null) {
          return found;
        }
      }
      return null;
    }
  }
}
