package com.pelsavio.ds.platform.api;

import com.dranotix.manager.webclient.FlowWizardModelBean;
import com.pelsavio.ds.platform.objects.Namespace;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the wizard overrides that this platform's namespace registers.
 */
public class WizardManager extends AbstractManager
{
	public static final Log log = LogFactory.getLog(WizardManager.class);

	WizardManager(Platform platform)
	{
		super(platform);
	}

	/**
	 * Used to override CoreNamespace wizards. If you allow another namespace to override a wizard defined in CoreNamespace, then all interface
	 * xml files that reference that overriden wizard will reference your overridden version instead.
	 * 
	 * @param wizardToOverride
	 *          The wizard to override.
	 * @param namespacedOverridingWizardPath
	 *          The ui xml file to use instead of the one provided by wizardToOverride. This must be namespaced by requesting namespace (ie
	 *           "InsightNamespace/wizards.wizard_XYZ"
	 */
	public void registerOverrideWizard(Class<? extends FlowWizardModelBean> wizardToOverride, String namespacedOverridingWizardPath)
	{
		// Keyed by this platform's namespace so that deregisterAll can remove the override.
		FlowWizardModelBean.registerOverrideWizard(platform.getNamespace(), wizardToOverride, namespacedOverridingWizardPath);
	}

	@Override
	public void deregisterAll()
	{
		Namespace namespace = platform.getNamespace();

		// Removes only this namespace's overrides. Overrides from other namespaces stay
		// registered.
		FlowWizardModelBean.deregisterAllOverrideWizards(namespace);
	}
}
