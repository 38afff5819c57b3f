/*
 * Extends the software screen bean to record whether the current postback asked for an immediate
 * update check, and exposes the latest marketplace AMI version through the upgrader.
 */
package com.pelsavio.ds.awsmarketplace.models;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.webclient.screens.SoftwareBean;
import com.pelsavio.ds.awsmarketplace.upgrade.AWSMarketplaceManagerUpgrader;

public class AWSMarketplaceSoftwareBean extends SoftwareBean {

	public static String availableAMIversionForUpgrade() throws Exception {
		return AWSMarketplaceManagerUpgrader.getLatestMarketplaceUpdate();
	}

    public boolean softwareUpdateChecked = false;

    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
    	// The flag is set before the base class handles the request, so it is already true while
    	// super.processRequest runs.
    	if (isPostback() && isCommand("CHECKSOFTWAREUPDATENOW")) {
    		softwareUpdateChecked = true;
    	}
        return super.processRequest();
    }

}
