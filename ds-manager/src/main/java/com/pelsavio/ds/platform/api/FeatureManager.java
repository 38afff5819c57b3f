/*
 * Turns features on for this platform's namespace by forwarding each enable call to FeatureGlobals
 * with the module code, and for some features a visibility tester. It also registers feature
 * summary handlers and tenant features under the same namespace. No state is kept here, because
 * every registry is keyed by the platform's namespace. deregisterAll undoes everything by
 * namespace: it disables all ten features, removes all summary handlers and deregisters all tenant
 * features.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.FeatureGlobals;
import com.dranotix.manager.core.webservice.util.AbstractFeatureSummaryHandler;
import com.dranotix.manager.core.webservice.util.FeatureSummaryProvider;
import com.pelsavio.ds.platform.objects.AbstractVisibilityTester;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.mt.TenantFeature;

public class FeatureManager extends AbstractManager{

	/**
	 * Enable the component update feature.
	 */
	public void componentUpdateEnable(ModuleCode moduleCode) {
		// Enabling is not recorded in this manager, so what a second call for the same namespace
		// does depends on FeatureGlobals. deregisterAll disables each feature whether or not it
		// was ever enabled.
		FeatureGlobals.componentUpdateEnable(platform.getNamespace() , moduleCode);
	}

	/**
	 * Enable the component update apply latest rule feature.
	 */
	public void componentUpdateApplyLatestRuleEnable(ModuleCode moduleCode) {
		FeatureGlobals.componentUpdateApplyLatestRuleEnable(platform.getNamespace() , moduleCode);
	}

	/**
	 * Enable the interfaces bean list feature.
	 */
	public void interfacesBeanEnable(ModuleCode moduleCode, AbstractVisibilityTester visibilityTester) {
		// The visibility tester is passed through unchanged. Six enable methods here take one
		// (interfaces bean, port scan, port list, schedules, fast path driver and registry
		// scanner); the other four take only the module code.
		FeatureGlobals.interfacesBeanEnable(platform.getNamespace() , moduleCode, visibilityTester);
	}

	/**
	 * Enable the port scan feature.
	 */
	public void portScanEnable(ModuleCode moduleCode, AbstractVisibilityTester visibilityTester) {
	    FeatureGlobals.portScanEnable(platform.getNamespace() , moduleCode, visibilityTester);
	}

	/**
	 * Enable the port list feature.
	 */
	public void portListEnable(ModuleCode moduleCode, AbstractVisibilityTester visibilityTester) {
	    FeatureGlobals.portListEnable(platform.getNamespace() , moduleCode, visibilityTester);

	}

	/**
	 * Enable the schedules feature.
	 */
	public void schedulesEnable(ModuleCode moduleCode,  AbstractVisibilityTester visibilityTester) {
	    FeatureGlobals.schedulesEnable(platform.getNamespace() , moduleCode, visibilityTester);
	}

	/**
	 * Enable the smart feedback feature.
	 */
	public void smartFeedbackEnable(ModuleCode moduleCode) {
		FeatureGlobals.smartFeedbackEnable(platform.getNamespace() , moduleCode);
	}
	
	/**
	 * Enable the connected threat defense feature.
	 */
	public void connectedThreatDefenseEnable(ModuleCode moduleCode) {
		FeatureGlobals.connectedThreatDefenseEnable(platform.getNamespace() , moduleCode);
	}

	/**
	 * Enable the Fast Path Driver feature.
	 */
	public void fastPathDriverEnable(ModuleCode moduleCode, AbstractVisibilityTester visibilityTester) {
	    FeatureGlobals.fastPathDriverEnable(platform.getNamespace() , moduleCode ,visibilityTester);

	}

	/**
	 * Enable the Registry Scanner feature.
	 */
	public void registryScannerEnable(ModuleCode moduleCode, AbstractVisibilityTester visibilityTester) {
	    FeatureGlobals.registryScannerEnable(platform.getNamespace() , moduleCode, visibilityTester);

	}
	
	

	public void registerFeatureSummaryProvider(AbstractFeatureSummaryHandler handler) {
		FeatureSummaryProvider.addHandler(platform.getNamespace() , handler);
	}
	
	/**
	 * Removes one handler under this namespace, while deregisterAll removes all of them.
	 */
	public void deregisterFeatureSummaryHandler(AbstractFeatureSummaryHandler handler) {
		FeatureSummaryProvider.removeHandler(platform.getNamespace() , handler);
	}

	/**
	 * This manager has no way to remove a single tenant feature; tenant features are removed only
	 * all together by deregisterAll.
	 */
	public void registerTenantFeature(TenantFeature feature) {
		TenantFeature.registerFeature(platform.getNamespace(),feature);
	}
	
	public FeatureManager(Platform platform) {
		super(platform);
	}

	@Override
	public void deregisterAll() {
		// The ten disable calls match the ten enable methods one for one, though in a different
		// order, so a new enable method needs its disable call added here as well.
		FeatureGlobals.componentUpdateDisable(platform.getNamespace());
		FeatureGlobals.componentUpdateApplyLatestRuleDisable(platform.getNamespace());
		FeatureGlobals.interfacesBeanDisable(platform.getNamespace());
		FeatureGlobals.portScanDisable(platform.getNamespace());
		FeatureGlobals.portListDisable(platform.getNamespace());
		FeatureGlobals.schedulesDisable(platform.getNamespace());
		FeatureGlobals.smartFeedbackDisable(platform.getNamespace());
		FeatureGlobals.fastPathDriverDisable(platform.getNamespace());
		FeatureGlobals.registryScannerDisable(platform.getNamespace());
		FeatureGlobals.connectedThreatDefenseDisable(platform.getNamespace());
		FeatureSummaryProvider.removeAllHandlers(platform.getNamespace());
		TenantFeature.deregisterAll(platform.getNamespace());
	}
}
