/*
 * Answers an RPC with a small XML report on the manager nodes' upgrade state, read from the
 * tenant-zero database. A node whose status is FAILED takes precedence: it sets the failed flag
 * and a failure message, and the UPGRADING query then never runs. Otherwise, any UPGRADING node
 * yields a message naming the first such node's hostname and turns on the upgrading note. Failing
 * both, a generic in-progress message is sent. The connection closes before the XML is built, and
 * any exception is rethrown as a ModelException.
 */
package com.pelsavio.ds.awsmarketplace.rpcs;

import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.upgrade.UpgradeUtilities;
import com.dranotix.manager.webclient.RPCBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.pelsavio.ds.awsmarketplace.AWSMarketplacePluginConstants;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.util.List;

public class AWSMarketplaceUpgradeStatusBean extends RPCBean {
    
    public static int x = 0;
    @Override
    public boolean processRequest() throws ModelException, AuthenticationException {
        try {
            String message = null;
            boolean failed = false;
            boolean displayUpgradingNote = false;
            // try-with-resources closes the tenant-zero connection once the queries finish, before
            // the response is written.
            try (T0Connection connection = context.beginT0Connection()){
                Criteria criteria = new Criteria();
                criteria.addPropertiesToPopulate(new SchemaColumn[] {ManagerNode.MANAGERURL, ManagerNode.UPGRADESTATUS});
                criteria.where(ManagerNode.UPGRADESTATUS.eq(UpgradeUtilities.UpgradeStatus.FAILED.getValue()));
                // Only the count matters here; for example, one FAILED node and one UPGRADING node
                // give failed=true and displayUpgradingNote=false.
                if(ManagerNodePeer.doCount(criteria, connection) > 0) {
                    failed = true;
                    message =
                        new Resource(
                            AWSMarketplacePluginConstants.NAMESPACE, "awsMarketplaceUpgrade.error.upgradeFailed").getString(context);
                } else {
                    // Clears the same Criteria before reuse, so the FAILED condition does not
                    // remain alongside the UPGRADING one.
                    criteria.clear();
                    criteria.addPropertiesToPopulate(new SchemaColumn[] {ManagerNode.MANAGERURL, ManagerNode.UPGRADESTATUS});
                    criteria.where(ManagerNode.UPGRADESTATUS.eq(UpgradeUtilities.UpgradeStatus.UPGRADING.getValue()));
                    List<ManagerNode> upgradingNode = ManagerNodePeer.doSelect(criteria, connection);
                    if(!upgradingNode.isEmpty()) {
                        // When several nodes are upgrading, only the first returned node's
                        // hostname goes into the message.
                        message =
                            new Resource(
                                AWSMarketplacePluginConstants.NAMESPACE, "awsMarketplaceUpgrade.upgradingNode").format(context, new Object[] {upgradingNode.get(0).getManagerHostname()});
                        displayUpgradingNote = true;
                    } else {
                        message =
                            new Resource(
                                AWSMarketplacePluginConstants.NAMESPACE, "awsMarketplaceUpgrade.upgradeInProgress").getString(context);
                    }
                }
            }
            // Builds <upgradeStatus> containing <message>, <failed> and <displayUpgradingNote>,
            // with both flags written as the strings true or false.
            XMLWriter xmlWriter = new XMLWriter(false);
            xmlWriter.writeStartElement("upgradeStatus");
            xmlWriter.writeStartElement("message");
            xmlWriter.writeString(message);
            xmlWriter.writeEndElement();
            xmlWriter.writeStartElement("failed");
            xmlWriter.writeString(Boolean.toString(failed));
            xmlWriter.writeEndElement();
            xmlWriter.writeStartElement("displayUpgradingNote");
            xmlWriter.writeString(Boolean.toString(displayUpgradingNote));
            xmlWriter.writeEndElement();
            xmlWriter.writeEndElement();
            // Writes the XML text as one line to the servlet response; returning true reports that
            // the request was handled.
            response.getWriter().println(xmlWriter.toString());
            return true;
        } catch (Exception e) {
            // Every failure, whether from the database, the resources or the writer, reaches the
            // caller wrapped in a ModelException.
            throw new ModelException("Error on rpc", e);
        }
    }
        
}
