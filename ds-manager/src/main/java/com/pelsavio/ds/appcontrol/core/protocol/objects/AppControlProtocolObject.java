/*
 * Builds the App Control settings that the manager sends to an agent and writes them as one XML
 * "AppControl" element. The flags become attributes, and each added ruleset becomes a nested
 * "Ruleset" entry under "Rulesets". The context must be set before writeBean runs if any ruleset
 * was added, because each ruleset's id and filename are built from it.
 * AppControlProtocolObjectFactory fills the object and adds the local or shared ruleset before the
 * global one.
 */
package com.pelsavio.ds.appcontrol.core.protocol.objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.dranotix.commoncore.general.beanwriter.BeanWriter;
import com.pelsavio.ds.appcontrol.AppControlFileProvider;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.util.AppControlRulesetUtilities;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean representing an Application Control configuration element that is passed to the agent.
 */
public class AppControlProtocolObject extends ProtocolObject {
	/**
	 * Values for the buildInventory attribute. writeBean picks between the off and regular values
	 * based on the buildInventory flag.
	 */
	private static final String BUILD_INVENTORY_OFF = "none";
	private static final String BUILD_INVENTORY_REGULAR = "fast";
	private static final String BUILD_INVENTORY_LOWIMPACT = "slow";

	/**
	 * Holds no value until setContext is called. writeBean reads the tenant ID and ruleset
	 * filenames from it.
	 */
	private Context context;
	private boolean buildInventory = false;
	private boolean lockdown = false;
	private boolean trueFileTypeCheck = false;
	/**
	 * Rulesets are written in the order they were added.
	 */
	private List<AppControlRuleset> rulesets = new ArrayList<AppControlRuleset>();

	public void setContext(Context context) {
		this.context = context;
	}

	public void setBuildInventory(boolean buildInventory) {
		this.buildInventory = buildInventory;
	}

	public void setLockdown(boolean lockdown) {
		this.lockdown = lockdown;
	}

	public void setTrueFileTypeCheck(boolean trueFileTypeCheck) {
		this.trueFileTypeCheck = trueFileTypeCheck;
	}

	public void addRuleset(AppControlRuleset ruleset) {
		rulesets.add(ruleset);
	}

	@Override
	public void writeBean(XMLWriter xmlWriter) {
		xmlWriter.writeStartElement("AppControl");
		xmlWriter.writeAttributeString("lockdown", lockdown ? "1" : "0");
		xmlWriter.writeAttributeString("trueFileTypeCheck", trueFileTypeCheck ? "1" : "0");
		// Both inventory attributes come from the same flag. For example, true writes
		// buildInventory="fast" and whitelistInventory="1", and false writes "none" and "0".
		xmlWriter.writeAttributeString("buildInventory", buildInventory ? AppControlProtocolObject.BUILD_INVENTORY_REGULAR : AppControlProtocolObject.BUILD_INVENTORY_OFF);
		xmlWriter.writeAttributeString("whitelistInventory", buildInventory ? "1" : "0");

		BeanWriter beanWriter = new BeanWriter(xmlWriter);
		beanWriter.getXMLIntrospector().getIntrospectorOptions().useAttributesForPrimitives(true);
		beanWriter.getXMLIntrospector().getIntrospectorOptions().wrapCollectionsInElement(false);
		beanWriter.getXMLIntrospector().getIntrospectorOptions().capitalizeElementNames(true);

		// The Rulesets element is written even when no ruleset was added, and it is then empty.
		xmlWriter.writeStartElement("Rulesets");
		if (rulesets != null) {
			for (AppControlRuleset ruleset : rulesets) {
				xmlWriter.writeStartElement("Ruleset");
				xmlWriter.writeAttributeString("id", AppControlRulesetUtilities.buildRulesetIdentifier(context.getTenantInfo().getID(), ruleset.getRulesetID(), ruleset.getVersion(), ruleset.getType()));
				xmlWriter.writeAttributeString("filename", AppControlFileProvider.getPackageItemFilename(ruleset, context));
				// A ruleset with no encryption algorithm is written with only its id and filename,
				// without key or iv.
				if (ruleset.getEncryptionAlgorithm() != null) {
					xmlWriter.writeAttributeString("encalg", ruleset.getEncryptionAlgorithm());
					xmlWriter.writeAttributeString("key", ruleset.getKey());
					xmlWriter.writeAttributeString("iv", ruleset.getIV());
				}
				xmlWriter.writeEndElement();
			}
		}
		xmlWriter.writeEndElement();

		// Closes the AppControl element that was opened first, after Rulesets has been closed.
		xmlWriter.writeEndElement();
	}

	private static JsonElement createInterpreterObject(String executableName,  String... extensions) {
		final JsonObject interpreter = new JsonObject();
		interpreter.addProperty("fileName", executableName);
		final JsonArray extensionList = new JsonArray();
		for (String extension : extensions) {
			extensionList.add(new JsonPrimitive(extension));
		}
		interpreter.add("ext", extensionList);
		return interpreter;
	}
}
