package com.pelsavio.ds.appcontrol.core.protocol.objects;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.protocol.objects.Feature;
import com.dranotix.manager.core.protocol.objects.PackageItem;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationElement;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationSet;

import java.sql.SQLException;

public class AppControlProtocolObjectFactory
{
	/**
	 * Construct configuration objects required by the agent for
	 * enabling and configuring Application Control functionality.
	 *
	 * @param whitelistMode - Type of whitelisting mode, 0 builds an inventory, null if no local or shared ruleset applies
	 * @param lockdown - true if in lockdown mode, false otherwise
	 * @param trueFileTypeCheck - true if in true file type check mode, false otherwise
	 * @param localOrSharedRuleset - set to local or shared ruleset
	 * @param globalRuleset - set to global ruleset
	 * @param session - {@link TNSession} associated with the task that executing this call
	 *
	 * @return {@link ConfigurationSet} object
	 * that contains an {@link AppControlConfigurationElement} wrapping the
	 * {@link com.pelsavio.ds.appcontrol.core.protocol.objects.AppControlProtocolObject}.
	 *
	 * @throws ValidationException if any of the values supplied are not valid
	 * @throws SQLException if a database error occurs
	 */
	public static ConfigurationSet getSecurityConfigurationComponents(Integer whitelistMode, Boolean lockdown,
			Boolean trueFileTypeCheck, AppControlRuleset localOrSharedRuleset, AppControlRuleset globalRuleset,
			TNSession session) throws ValidationException, SQLException
	{
		ConfigurationSet securityConfigComponents = new ConfigurationSet();
		AppControlProtocolObject protocolObject = new AppControlProtocolObject();
		protocolObject.setContext((Context) session.getContext());
		// A null whitelistMode sends neither inventory building nor the local or shared ruleset.
		// The global ruleset is still added below.
		if (whitelistMode != null) {
			// Only mode 0 turns on inventory building. Any other non-null mode only attaches the
			// local or shared ruleset.
			if (whitelistMode == 0) {
				protocolObject.setBuildInventory(true);
			}
			// The local or shared ruleset is added before the global one, so it is written first
			// inside Rulesets.
			if (localOrSharedRuleset != null) {
				protocolObject.addRuleset(localOrSharedRuleset);
			}
		}
		if (globalRuleset != null) {
			protocolObject.addRuleset(globalRuleset);
		}
		// Null lockdown and trueFileTypeCheck values are both treated as false.
		protocolObject.setLockdown(lockdown != null ? lockdown.booleanValue() : false);
		protocolObject.setTrueFileTypeCheck(trueFileTypeCheck != null && trueFileTypeCheck.booleanValue());
		securityConfigComponents.elements.add(new AppControlConfigurationElement(protocolObject));
		return securityConfigComponents;
	}

	/**
	 * Construct the feature on/off state for use in global or policy tasks where the toggling of whitelisting is desired.
	 */
	public static ConfigurationElement getFeatureState(boolean isFeatureOn)
	{
		// The feature is identified by the AC module code string, with an on or off state.
		Feature f = new Feature(AppControlPluginConstants.AC.getModuleCodeString(), isFeatureOn ? Feature.FEATURE_ON : Feature.FEATURE_OFF);
		return new ConfigurationElement(Feature.class, f);
	}

	/**
	 * Configure a dranotix.manager.Package object for an
	 * {@link AppControlRuleset} and prepare it for use in a
	 * {@link com.dranotix.manager.core.protocol.objects.CommonChannel}.
	 *
	 * @param ruleset
	 * @param packageFilename
	 * @return {@link com.dranotix.manager.core.protocol.objects.Package} prepared for use
	 * in a {@link com.dranotix.manager.core.protocol.objects.CommonChannel}
	 */
	public static com.dranotix.manager.core.protocol.objects.Package getPackage(AppControlRuleset ruleset, String packageFilename)
	{
		com.dranotix.manager.core.protocol.objects.Package packageForRelay = new com.dranotix.manager.core.protocol.objects.Package();
		packageForRelay.setFilename(packageFilename);
		// The relay Package uses the package hash, algorithm and size. getPackageItem uses the
		// ruleset file's own hash, algorithm and size instead.
		packageForRelay.setHash(ruleset.getPackageHash());
		packageForRelay.setHashalg(ruleset.getPackageHashAlgorithm());
		packageForRelay.setSize(ruleset.getPackageSize().intValue());
		// Tags the entry as a ruleset for the channel message.
		packageForRelay.setIs("ruleset");
		return packageForRelay;
	}

	/**
	 * Configure a {@link PackageItem} object for an
	 * {@link AppControlRuleset} and prepare it for use directly in a
	 * {@link com.dranotix.manager.core.protocol.objects.CommonChannel} message to
	 * an Agent.
	 *
	 * @param ruleset
	 * @param rulesetFilename
	 * @return {@link PackageItem} prepared for use
	 * in a {@link com.dranotix.manager.core.protocol.objects.CommonChannel}
	 */
	public static PackageItem getPackageItem(AppControlRuleset ruleset, String rulesetFilename)
	{
		PackageItem packageItemForAgent = new PackageItem();
		packageItemForAgent.setFilename(rulesetFilename);
		packageItemForAgent.setHash(ruleset.getHash());
		packageItemForAgent.setHashalg(ruleset.getHashAlgorithm());
		packageItemForAgent.setSize(ruleset.getSize().intValue());
		packageItemForAgent.setIs("ruleset");
		return packageItemForAgent;
	}
}
