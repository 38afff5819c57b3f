/*
 * Backs the component version page for one host. It loads the host's component list, or that of
 * the appliance protecting it, derives display flags from it, and keeps the host's component
 * version status consistent with that list. processMultiLevelRequest() sets the license flag,
 * loads data, runs commands and reloads after any command, while loadData() does all host work
 * inside one connection. The update and rollback checks and the product-name column depend on
 * flags that loadData() sets, so they read false before it has run for a host.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.FeatureGlobals;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.au.ComponentInfo;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.webclient.MajorFeatureModelBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.List;

/**
 * Server side model logic for the component version page.
 *
 */
public class ComponentVerBean extends MajorFeatureModelBean
{
    private boolean featureLicensed = false;
    private List<ComponentInfo> componentInfoList = null;
    private boolean remotelyProtected = false;
    private boolean productNameVisible = false;
    private boolean hasEditHostRight = false;

    @Override
    public boolean processMultiLevelRequest() throws ModelException, AuthenticationException
    {
        // get feature upsell information
        featureLicensed = FeatureGlobals.componentUpdateIsLicensed(context) || ManagerGlobals.canUpdateDsruFeature(context);

        if (!isFeatureLicensed())
        {
            setMessage(ScreenBean.SEVERITY_LICENSE, PlatformResources.NOT_LICENSED.getString(locale));
        }

        loadData();

        if (isPostback())
        {
        }
        processCommands();

        // After a command the screen reloads so it shows the changed state.
        if (!isCommandNull())
        {
            reload();
        }

        return true;
    }

    @Override
    protected void loadData() throws ModelException
    {
        // Nothing is loaded when the page is not for a single host, which leaves the list null and
        // every host flag false.
        if (isForHost())
        {
            try
            {
                // The try-with-resources closes the connection even when a ModelException escapes.
                try (TNConnection connection = context.beginConnection())
                {
                    this.componentInfoList = loadComponentInfoList(getCurrentHost(), rm, connection);

                    // Must follow the list assignment above, because it reads componentInfoList.
                    productNameVisible = loadProductNameVisible ();

                    // True only for a host whose own agent is not activated, that reports
                    // isVcloudVM, and whose appliance agent is activated.
                    remotelyProtected = !getCurrentHost().isAgentActivated()
                                    && getCurrentHost().isVcloudVM()
                                    && getCurrentHost().isApplianceAgentActivated();

                    hasEditHostRight = canWithHost(Rights.QualifiedRight.HOST_UPDATE,
                            getCurrentHost().getHostID());

                    // get the componentVerionStatus (1: out of date, 2: up to date)
                    if (!this.componentInfoList.isEmpty()) {
                        boolean allUpToDate = true;
                        for (ComponentInfo componentInfo : this.componentInfoList) {
                            if (!componentInfo.isLatest()
                                && componentInfo.isEnableUpdate()) {
                                allUpToDate = false;
                                break;
                            }
                        }
                        // The status changes only when it disagrees with the list. A status-1 host
                        // whose enabled components are all latest becomes 2, and a status-2 host
                        // with an enabled out-of-date component becomes 1; each change refreshes
                        // the summary fields through the connection. Components with updates
                        // disabled are ignored, and an empty list leaves the status unchanged.
                        if (allUpToDate && getCurrentHost().getComponentVersionStatus() == 1) {
                            getCurrentHost().setComponentVersionStatus(2);
                            getCurrentHost().populateSummaryFieldsForPatternStatus(connection);
                        } else if (!allUpToDate && getCurrentHost().getComponentVersionStatus() == 2) {
                            getCurrentHost().setComponentVersionStatus(1);
                            getCurrentHost().populateSummaryFieldsForPatternStatus(connection);
                        }
                    }
                }
            }
            catch (ModelException me)
            {
                // A ModelException is rethrown as it is, so it is not wrapped a second time.
                throw me;
            }
            catch (Exception ex)
            {
                log.error("Error unable to load: ", ex);
                throw new ModelException("Could load data needed for the screen for host id: " + getCurrentHost().getHostID(), ex);
            }
        }
    }

    /**
     * Static so it can be called without a screen instance. Product names are filled in only for a
     * relay server with a non-null list, with the same session passed for both session arguments.
     * Any failure is logged and wrapped with the host id.
     */
    public static List<ComponentInfo> loadComponentInfoList(Host host, ResourceManager rm, TNSession tnSession
    ) throws ModelException
    {
        List<ComponentInfo> componentInfoList;
        try
        {
            componentInfoList = ComponentInfo.getComponentInfosForHostOrProtectingAppliance(host, tnSession);

            if (componentInfoList != null && host.isRelayServer()) {
               ComponentInfo.populateProductName(componentInfoList, rm, tnSession, tnSession);
            }

            return componentInfoList;
        }
        catch (Exception ex)
        {
            log.error("Error unable to load: ", ex);
            throw new ModelException("Could load data needed for the screen for host id: "
                +host.getHostID(), ex);
        }
    }

    /**
     * True only for a relay server whose list has at least one non-empty product name.
     */
    private boolean loadProductNameVisible ()
    {
        if (! getCurrentHost().isRelayServer())
                return false;
        if (componentInfoList != null) {
            for (ComponentInfo ci : componentInfoList)
                if (ci.getProductName() != null && !ci.getProductName().isEmpty())
                    return true;
        }
        return false;
    }

    public boolean canEnableFeature()
    {
        // Requires both edit permission on the screen and a licensed feature.
        return isEditable() && featureLicensed;
    }

    /**
     * This is the flag used to render the notice description at the top of the page.
     * @return
     */
    @Override
    public boolean isFeatureLicensed()
    {
        return featureLicensed;
    }

    //
    // data retrieval methods
    @Override
    protected com.dranotix.manager.core.db.settings.IHostSettingInfo getAutoApplyRecommendedSetting()
    {
        return null;
    }

    @Override
    public String getRecommendationObjectName()
    {
        return null;
    }

    @Override
    public String getRecommendationPluralObjectName()
    {
        return null;
    }

    public List<ComponentInfo> getComponentInfoList()
    {
        // Replaces a null list with an empty one that stays stored, so callers of this getter get
        // an empty list rather than null.
        if (this.componentInfoList != null) {
            return this.componentInfoList;
        } else {
            this.componentInfoList = new ArrayList<>();
            return this.componentInfoList;
        }
    }

    public boolean canComponentUpdate() {
        // hasEditHostRight is set only by loadData(), so both this check and the rollback check
        // return false until host data has loaded.
        return isForHost() && hasEditHostRight && getCurrentHost().isAgentActivated() && getCurrentHost().canComponentUpdate(this.context);
    }

    public boolean canComponentRollback() {
        return isForHost() && hasEditHostRight && getCurrentHost().isAgentActivated() && getCurrentHost().canComponentRollback(this.context);
    }

    public int getComponentNameWidth()
    {
        // Reuses the wizard's width keys, so these columns take the same locale-dependent widths
        // as the wizard's columns.
        return ComponentUpdateWizardBean.COMPONENT_UPDATE_WIZARD_PATTERN_NAME.getWidth(locale);
    }

    public int getVersionWidth()
    {
        return ComponentUpdateWizardBean.COMPONENT_UPDATE_WIZARD_VERSION.getWidth(locale);
    }

    public int getPlatformNameWidth()
    {
        return ComponentUpdateWizardBean.COMPONENT_UPDATE_WIZARD_PLATFORM.getWidth(locale);
    }
    //
    // save
    @Override
    protected void doSave(TNTransaction transaction) throws Exception
    {
        // not implemented
        throw new Exception("Not implemented");
    }

    public int getComponentHash() {
        return ComponentInfo.getComponentHash(componentInfoList);
    }

    /**
     * @return whether or not product name column should be visible
     */
    public boolean isProductNameVisible() {
        return this.productNameVisible;
    }

    /**
     * @return whether or not the host is being remotely protected
     */
    public boolean isRemotelyProtected() {
        return this.remotelyProtected;
    }
}
