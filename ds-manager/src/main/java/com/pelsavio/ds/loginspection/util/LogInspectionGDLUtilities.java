package com.pelsavio.ds.loginspection.util;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.util.GDLUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.utils.io.XPathHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Expands GDL controls of type 'level' into severity select lists.
 */
public class LogInspectionGDLUtilities extends GDLUtilities {
	/**
	 * This is the log inspection implementation of the custom controls expander. It turns controls of type 'level'
	 * into select controls listing the log severities.
	 *
	 * @param gDLDocument
	 * @param rm
	 * @throws Exception
	 */
	public static void expandCustomControls(Document gDLDocument, ResourceManager rm) throws Exception {
		// Matches both the capitalised and lower-case element names.
		NodeList nodeList = XPathHelper.selectNodeList(gDLDocument,
				"*//Control[@type='level']|*//control[@type='level']");
		Element e = null;
		int i = 0;
		int o = 0;
		int nodeListLength = nodeList.getLength();

		for (i = 0; i < nodeListLength; i++) {
			e = (Element) nodeList.item(i);

			// Mutate it
			e.setAttribute("type", "select");
			e.setAttribute("style", "width:150px");

			String defaultString = e.getAttribute("default");
			// A non-empty default adds a leading option with value -1 labelled "Default -
			// <severity>", where "0" shows the ignore label. A non-numeric default fails to parse,
			// is logged and skipped, and the other options are still added.
			if (defaultString.length() > 0) {
				try {
					addOption(e, PlatformResources.DEFAULT.getString(rm.getLocale()) + " - "
							+ (defaultString.equals("0") ? rm.getString("all.logInspection.severity.ignore")
									: rm.getString("all.logInspection.severity." + Integer.parseInt(defaultString))),
							"-1");
				} catch (Exception ex) {
					log.warn("Unusable default for custom control type='level'");
				}
			}

			// Add the ignore option with value 0
			addOption(e, rm.getString("all.logInspection.severity.ignore"), String.valueOf(0));

			// Inject the options
			for (o = 0; o <= 15; o++) {
				// Level 0 was already added as the ignore option, so only 1 to 15 are added here,
				// giving options 0 to 15 in ascending order.
				if (o != 0) {
					addOption(e, rm.getString("all.logInspection.severity." + o), String.valueOf(o));
				}
			}
		}
	}
}
