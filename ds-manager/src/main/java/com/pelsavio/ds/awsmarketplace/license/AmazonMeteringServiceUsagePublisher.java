package com.pelsavio.ds.awsmarketplace.license;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.marketplacemetering.AWSMarketplaceMeteringClient;
import com.amazonaws.services.marketplacemetering.model.MeterUsageRequest;
import com.dranotix.manager.core.db.TenantHostUsage;
import com.pelsavio.manager.core.cloud.amazon.AmazonUtilities;

import java.util.Date;

public class AmazonMeteringServiceUsagePublisher {
        
    public AmazonMeteringServiceUsagePublisher(){		
    }

    /**
     * @param   variantType
     *          Must match a usage dimension that was configured when this product was listed for use on AWS Marketplace.
     * @param   quantity
     *          Must correspond to the incremental positive integer value of usage for this dimension since the last meterUsage call made for this billing period.
     * @param   intervalEnding
     *          The time period during which the usage being reported applies.  Should match to the appropriate hour unit of measure.
     * @param   productCode
     *          The product code associated with the product
     */
    public void submitUsageData (TenantHostUsage.Variant variantType, Integer quantity, Date intervalEnding, String productCode)
    {
        // A new client is made for each submission and shut down in finally, even if meterUsage
        // throws. Exceptions from meterUsage reach the caller.
        AWSMarketplaceMeteringClient meteringClient = getMeteringClient();
        
        try 
        {
            // DryRun is FALSE, so each call is a real metering submission.
            MeterUsageRequest request = new MeterUsageRequest()
	            .withProductCode(productCode)
	            .withUsageDimension(variantType.asString())
	            .withUsageQuantity(quantity)
	            .withTimestamp(intervalEnding)
	            .withDryRun(Boolean.FALSE);
	            
        	meteringClient.meterUsage(request);
        } finally {
            meteringClient.shutdown();
        }
    }
    
    private static AWSMarketplaceMeteringClient getMeteringClient() throws AmazonClientException
    {
        ClientConfiguration config = AmazonUtilities.getClientConfiguration();
        
        AWSMarketplaceMeteringClient client = new AWSMarketplaceMeteringClient(config);
        // Regions.getCurrentRegion returns null when not running on EC2. The client then keeps its
        // default region.
        Region region = Regions.getCurrentRegion();
        if (region != null) {
            client.setRegion(region);
        }
        
        return client;
    }
}
