/*
 * Supplies demo data for the AWS Marketplace module by giving a demo host one cloud instance
 * record, and deletes those records by host. generateHostData first looks the host up and inserts
 * only when no instance exists, so repeated calls for the same host leave a single record. The
 * instance type is picked at random from the AWS SDK's InstanceType enum. Both delete methods
 * remove every CloudInstance row whose HostID matches: one takes a single ID, the other a list.
 */
package com.pelsavio.ds.awsmarketplace;

import com.amazonaws.services.ec2.model.InstanceType;
import com.dranotix.manager.core.db.cloud.CloudInstance;
import com.dranotix.manager.core.db.cloud.CloudInstancePeer;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.demo.AbstractDemoDataProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AWSMarketplaceDemoDataProvider extends AbstractDemoDataProvider {
    protected static final Log log = LogFactory.getLog(AWSMarketplaceDemoDataProvider.class);

    @Override
    public AbstractDemoDataProvider getInstance() {
        // Each call returns a new provider; the class has no instance fields to carry over.
        return new AWSMarketplaceDemoDataProvider();
    }

    @Override
    public void deleteDataForHost(Integer hostID, TNSession session) throws SQLException {
        CloudInstancePeer.doDelete(new Where("HostID", hostID), session);
    }

    @Override
    public void deleteDataForHost(List<Integer> ids, TNSession session) throws SQLException {
        // The list becomes an IN clause over integer values.
        CloudInstancePeer.doDelete(new Where("HostID", Where.IN, Types.Type.INTEGER, ids.toArray()),
                session);
    }

    @Override
    public void generateHostData(Integer hostID, int maxDayOfFirstEvent, String mac, String ip, Date rangeStartDate,
            Date timeOfFirstEvent, TNSession session, ICheckShutdown container) throws SQLException {
        //only create data if the host has no cloud instance yet
        if (CloudInstancePeer.retrieveByHostID(hostID, session) == null) {
            //create a cloud instance
            CloudInstance instance = new CloudInstance();
            instance.setHostID(hostID);
            int maxIndex = InstanceType.values().length - 1;
            // Math.random() is below 1, so the product stays below maxIndex and rounding gives 0
            // to maxIndex inclusive. With 5 types, maxIndex is 4: products under 0.5 map to index
            // 0 and products from 3.5 up map to index 4, so the two end types get half the range
            // of the middle ones.
            int index = (int) Math.round(Math.random() * maxIndex);
            InstanceType type = InstanceType.values()[index];
            instance.setTypeString(type.toString());
            // The instance ID comes from the host ID, so host 42 gets demo_42.
            instance.setInstanceID("demo_" + hostID);
            instance.setOperatingSystem("windows");
            instance.save(session);
        }

    }

    @Override
    public String getProviderName() {
        return "Data Provider for AWS Marketplace Module";
    }
}
