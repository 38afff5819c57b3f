/*
 * Adds Application Control usage counts to the feedback data gathered by the BIF feedback job. It
 * selects the non-hidden hosts whose effective app control state is 0, collects the IDs of shared
 * file and shared hash rulesets, counts how many of those hosts use a shared ruleset and how many
 * have lockdown on, and appends the counts as an XML fragment to the first product's server entry.
 * Any failure while gathering or marshalling is logged at debug level and leaves the feedback
 * without this fragment.
 */
package com.pelsavio.ds.appcontrol.jobs;

import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.BIFFeedbackPlugin;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.appcontrol.db.AppControlHost;
import com.pelsavio.ds.appcontrol.db.AppControlRuleset;
import com.pelsavio.ds.appcontrol.db.AppControlRulesetPeer;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.rest.object.bif.BIFData;
import com.pelsavio.manager.core.rest.object.bif.BIFServer;

import java.io.StringWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppControlBIFFeedback extends BIFFeedbackPlugin {
    protected static final Log log = LogFactory.getLog(AppControlBIFFeedback.class);

    public void addBIFdata(BIFData data, ILimitedContext context, TNSession tnSession, T0Session t0session)
    {
        // Read outside the try block, so an empty product list throws out of this method instead
        // of being logged below.
        BIFServer server = data.getProducts().get(0).getServer();

        try
        {
            // hosts whose effective app control state is 0
            List<AppControlHost> acHosts = HostPeer.doSelectNoHidden(new Criteria(), tnSession).stream().map((host)
                    -> ((AppControlHost)host.getExtension(AppControlPluginConstants.NAMESPACE))).
                    filter( acHost ->  {
                        try {
                            // SQLException cannot leave a lambda, so it is wrapped in a
                            // RuntimeException, which ends the stream and is caught by the outer
                            // catch.
                            return acHost.getEffectiveAppControlState(tnSession, null) == 0;
                        } catch (SQLException e1) {
                            throw new RuntimeException(e1);
                        }
                    } ).collect(Collectors.toList());


            // Only the ruleset ID is populated, since only the IDs are compared below.
            Criteria criteria = AppControlRuleset.TYPE.eq(AppControlRuleset.RULESET_TYPE_SHARED_FILE).or(AppControlRuleset.TYPE.eq(AppControlRuleset.RULESET_TYPE_SHARED_HASH))
                    .criteria()
                    .addPropertyToPopulate(AppControlRuleset.ACRULESETID);
            Set<Long> sharedRulesetIDs = AppControlRulesetPeer.doSelect(criteria, tnSession)
                    .stream()
                    .map( ruleset -> ruleset.getRulesetID()).collect(Collectors.toSet());

            int numHosts = acHosts.size();

            int numSharedRulesets = sharedRulesetIDs.size();

            long countHostsWithSharedRuleset = acHosts.stream().filter((acHost) -> {
                try {
                    // A host counts when its effective ruleset ID is in the shared set, e.g.
                    // shared IDs 3 and 8 match a host on ruleset 8 but not one on ruleset 5.
                    return sharedRulesetIDs.contains(acHost.getEffectiveRulesetID(tnSession));
                } catch(SQLException e1) {
                    throw new RuntimeException(e1);
                }
            }).count();
            // count() returns a long; clamping to Integer.MAX_VALUE keeps the cast from wrapping
            // to a negative int.
            int numHostsWithSharedRuleset = (int) Math.min(countHostsWithSharedRuleset, Integer.MAX_VALUE);

            long countHostsWithLockdown = acHosts.stream().filter((acHost) -> {
                try {
                    return acHost.getEffectiveLockdown(tnSession);
                } catch(SQLException e1) {
                    throw new RuntimeException(e1);
                }
            }).count();
            int numHostsWithLockdown = (int) Math.min(countHostsWithLockdown, Integer.MAX_VALUE);

            AppControlFeedbackData acData = new AppControlFeedbackData();
            acData.setNumHostsWithAppControl(numHosts);
            acData.setNumHostsWithLockdownEnabled(numHostsWithLockdown);
            acData.setNumHostsWithSharedRulesets(numHostsWithSharedRuleset);
            acData.setNumSharedRulesets(numSharedRulesets);

            StringWriter writer = new StringWriter();

            JAXBContext jaxbContext = JAXBContext.newInstance(AppControlFeedbackData.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // The fragment property leaves out the XML declaration, so the output can be appended
            // inside the larger feedback document.
            jaxbMarshaller.setProperty( "jaxb.fragment" , Boolean.TRUE);
            jaxbMarshaller.marshal(acData, writer);
            server.appendPluginFeedbackData(writer.getBuffer().toString());
        }
        catch (Exception e) {
            // Appending is the last step in the try, so any exception means nothing was added for
            // this plugin.
            log.debug("Error retrieving app control usage information",e);

        }

    }

}
