/*
 * Adds AWS Marketplace details to the BIF data sent as feedback, working only on the server of the
 * first listed product: it reports the license mode as plugin data, refreshes activation codes and
 * sets the product type.
 */
package com.pelsavio.ds.awsmarketplace.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.scheduler.jobschedulers.jobs.BIFFeedbackPlugin;
import com.pelsavio.ds.awsmarketplace.AWSMarketplacePlugin;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.rest.object.bif.BIFData;
import com.pelsavio.manager.core.rest.object.bif.BIFProduct;
import com.pelsavio.manager.core.rest.object.bif.BIFServer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AWSMBIFFeedback extends BIFFeedbackPlugin {
	
	protected static final Log log = LogFactory.getLog(AWSMBIFFeedback.class);

	public void addBIFdata(BIFData bifData, ILimitedContext T0Context,
			TNSession tNSession, T0Session t0Session) {

		// Any exception in these steps is logged at debug level and swallowed, so setting the
		// product type below still runs.
		try {

			// clear existing activation codes before reporting the license mode
			clearActivationCodes(((BIFProduct) bifData.getProducts().get(0)).getServer());
			// The mode string is taken from the plugin's current license mode at the time of
			// reporting.
			String mode = AWSMarketplacePlugin.getLicenseMode().getMode().toString();
			BIFServer.PluginData pluginData = new BIFServer.PluginData("License Mode",mode);
			((BIFProduct) bifData.getProducts().get(0)).getServer().addToBifPluginDataList(pluginData);
			
			// update license activation code
		    updateActivationCodes(((BIFProduct) bifData.getProducts().get(0)).getServer(), tNSession);

		} catch (Exception e) {
			log.debug("Error retrieving tenant account details", e);
		}
		
		((BIFProduct) bifData.getProducts().get(0)).getServer().setProductType("AWSM");
	}

}
