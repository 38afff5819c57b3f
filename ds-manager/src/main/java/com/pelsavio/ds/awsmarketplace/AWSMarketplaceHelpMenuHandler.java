/*
 * Builds the AWS Marketplace help menu, which holds one support link whose click opens a support
 * screen in a popup window.
 */
package com.pelsavio.ds.awsmarketplace;

import com.dranotix.commoncore.resources.ResourceManager;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.ui.AbstractLinkMenuHandler;
import com.pelsavio.ds.platform.objects.ui.LinkItem;
import com.pelsavio.ds.platform.plugin.PluginContext;

import java.util.ArrayList;
import java.util.List;

public class AWSMarketplaceHelpMenuHandler extends AbstractLinkMenuHandler {
    private PluginContext pc;
    
    /**
     * The plugin context is kept so the link's localized label can be looked up.
     */
    public AWSMarketplaceHelpMenuHandler(PluginContext pluginContext) {
        this.pc = pluginContext;
    }

    /**
     * Returns a new list on each call, holding only the support link. The ResourceManager call
     * first loads the module's resource bundle for the caller's locale, and its result is
     * discarded.
     */
    @Override
    public List<LinkItem> getMenuLinkItems(ILimitedContext context) {

        // just to load the resource bundle
        ResourceManager.getInstance(context.getLocale(), AWSMarketplacePluginConstants.NAMESPACE);

        List<LinkItem> menuLinkItemList = new ArrayList<LinkItem>();
        LinkItem supportCenterPopup = new LinkItem("SUPPORT", pc.getResource("help.menu.contactSupport"), null, null);
        // The inline script opens the support screen in a 900 by 570 window named supportCenter
        // and shows any script error in an alert. It returns false so the browser does not follow
        // the link itself.
        supportCenterPopup.setOnclick("try { "
            + "windowOpen(\"com.pelsavio.ds.awsmarketplace--SalesforceSupport.screen\", true, 900, 570, \"supportCenter\");"
            + "}catch (e) {alert(e.description);}return false;");
        menuLinkItemList.add(supportCenterPopup);
        return menuLinkItemList;
    }
}
