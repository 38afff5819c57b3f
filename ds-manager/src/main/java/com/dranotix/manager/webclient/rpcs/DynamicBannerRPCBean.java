/*
 * Returns a Banner XML element that tells the client whether to show the relay upgrade warning,
 * and with what text. If the "refresh" parameter is "true" in any letter case and the
 * version-check banner is enabled, it first sets the flag that makes the relay version check run
 * again. It then asks ApplicationBean whether the banner applies and whether to use the full
 * message. Any failure becomes a ModelException.
 */
package com.dranotix.manager.webclient.rpcs;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.webservice.util.DSRVersionCheckBanner;
import com.dranotix.manager.webclient.RPCBean;
import com.dranotix.manager.webclient.screens.ApplicationBean;
import com.pelsavio.ds.utils.io.XMLWriter;

public class DynamicBannerRPCBean extends RPCBean {
	
	@Override
	public boolean processRequest() throws ModelException, AuthenticationException {
		
		XMLWriter xml = null;

		try {
			String toRefresh = this.getParameterAsString("refresh");
			if ( "true".equalsIgnoreCase(toRefresh) && DSRVersionCheckBanner.isEnableDSRVersionCheckBanner() ) {
				log.debug("Try to update the flag of relay version check to run the check.");
				DSRVersionCheckBanner.setRunDSRVersionCheckBannerRefresh(context, true);
			}
			boolean showDSRUpgradeBanner = ApplicationBean.isShowDSRUpgradeRequiredBanner(context);
			
			xml = new XMLWriter(false);
			xml.writeStartElement("Banner");
			if ( showDSRUpgradeBanner ) {
				String message = "";
				// The full message has two links, help and relay management, and both call
				// refreshDynamicBanner with this RPC's name afterwards so the banner polls again.
				// The short message only links to help.
				if ( ApplicationBean.isShowFullDSRUpgradeRequiredMessage(context) ) {
					message = rm.format("all.dsrUpgradeBanner.warning.relayManagementLink",
							new Object[] {"javascript:doHelp(HelpLinks.RELAY_UPGRADE);refreshDynamicBanner('"+this.getRPCName("DynamicBannerRPC")+"');",
							"javascript:"+ApplicationBean.getRelayManagementURL(context)+"refreshDynamicBanner('"+this.getRPCName("DynamicBannerRPC")+"');"});
				} else {
					message = rm.format("all.dsrUpgradeBanner.warning",new Object[] {"javascript:doHelp(HelpLinks.RELAY_UPGRADE)"});
				}
				xml.writeAttributeString("dsrUpgradeBanner", "true");
				xml.writeAttributeString("dsrUpgradeBanner_text", message);
			} else {
				// Both attributes are written in every case, so the client always reads the same
				// pair, with empty text when the banner is hidden.
				xml.writeAttributeString("dsrUpgradeBanner", "false");
				xml.writeAttributeString("dsrUpgradeBanner_text", "");
			}
			xml.writeEndElement();
			
			response.getWriter().println(xml.toString());
		}
		catch (Exception ex) {
			throw new ModelException("Error on rpc",ex);
		}
		
		return true;
	}

}
