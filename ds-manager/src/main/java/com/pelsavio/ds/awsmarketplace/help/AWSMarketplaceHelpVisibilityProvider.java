/*
 * Supplies help visibility flags for AWS Marketplace deployments. addAttributes always sets "aws"
 * to true and sets "t0mt" to the opposite of the license mode's hideMultiTenant answer, so "t0mt"
 * is true only when that mode does not hide multi-tenancy.
 */
package com.pelsavio.ds.awsmarketplace.help;

import com.dranotix.manager.core.help.Help;
import com.pelsavio.ds.awsmarketplace.license.LicenseMode;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;

import java.util.HashMap;

public class AWSMarketplaceHelpVisibilityProvider extends Help.HelpVisibilityProvider
{
	final LicenseMode licenseMode;
	
	public AWSMarketplaceHelpVisibilityProvider(LicenseMode licenseMode)
	{
		this.licenseMode = licenseMode;
	}
	
	@Override
	public void addAttributes(HashMap<String, Boolean> attributeMap, ILimitedContext context)
	{
		attributeMap.put("aws", Boolean.TRUE);
		if (licenseMode.hideMultiTenant())
		{
			attributeMap.put("t0mt", Boolean.FALSE);
		}
		else
		{
			attributeMap.put("t0mt", Boolean.TRUE);
		}
	}
}
