/*
 * Loads a host's integrity monitoring status and protection status summary, then writes them as
 * attributes of one IntegrityStatus XML element. loadData fetches the host's integrity extension
 * and fills its last-scan summary fields. It also caches the protection provider's icon, text,
 * override title and override flag in fields, and loads recommendation data. writeXML then reads
 * those fields and the extension back out. loadData must run first, because integrityHost stays
 * null until it does and writeXML dereferences it straight away.
 */
package com.pelsavio.ds.integrity.rpcs;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.util.PopulatedSingleHost;
import com.dranotix.manager.webclient.rpcs.HostStatusBean;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.db.IntegrityHost;
import com.pelsavio.ds.integrity.models.IntegrityUIExtensions;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;

/**
 * Integrity monitoring module runtime data (host scoped read-only queries).
 */
public class IntegrityStatusBean extends HostStatusBean
{
    /**
     * Set only by loadData and stays null until then.
     */
    private IntegrityHost integrityHost = null;
    /**
     * These four fields hold the protection provider results computed in loadData, so writeXML
     * needs no session; loadData replaces the empty-string and false defaults.
     */
    private String iconPath = "";
    private String summaryText = "";
    private String overrideTitle = "";
    private boolean overridesModuleDefaults = false;


    /**
     * Load data.
     * 
     * @param session the tenant session
     * @throws SQLException
     */
    public void loadData(TNSession session) throws SQLException
    {
        // The cast throws ClassCastException if the host's extension under the integrity namespace
        // is of another type.
        this.integrityHost = (IntegrityHost)host.getExtension(IntegrityPluginConstants.NAMESPACE);

        // Fills the summary fields on the extension that writeXML later reads for the last
        // integrity scan and last full baseline attributes.
        this.integrityHost.populateIntegrityMonitoringLastTimestampSummaryFields(this.rm, session);

        // Get protection status data.
        IntegrityUIExtensions.IntegrityHostStatusProvider protectionStatusProvider = new IntegrityUIExtensions.IntegrityHostStatusProvider();
        PopulatedSingleHost populatedSingleHost = new PopulatedSingleHost(this.host, session);
        // Protection status is computed from the host that PopulatedSingleHost supplies for this
        // session, not from this.host directly.
        Host protectionStatusHost = populatedSingleHost.getProtectionStatusHost();

        this.iconPath = protectionStatusProvider.getSummaryMergedIcon(protectionStatusHost);
        this.summaryText = protectionStatusProvider.getSummaryMergedText(protectionStatusHost, locale);
        this.overrideTitle = protectionStatusProvider.getOverrideTitle().getString(this.locale);
        this.overridesModuleDefaults = protectionStatusProvider.overridesModuleDefaults(protectionStatusHost);

        // Retrieve the children for faster lookup later.
        this.host.cacheChildHostForCans(session);

        // load recommendation data
        loadRecommendationData(session);

    }


    /**
     * Write out XML for data loaded by this status bean.
     * 
     * @param xmlWriter the writer to append XML data to
     */
    public void writeXML(XMLWriter xmlWriter)
    {
        xmlWriter.writeStartElement("IntegrityStatus");
        xmlWriter.writeAttributeString("lastIntegrityScanComplete", integrityHost.getSummaryMergedLastIntegrityScanComplete());
        xmlWriter.writeAttributeString("lastFullBaselineComplete", integrityHost.getSummaryMergedLastFullBaselineComplete());

        // The two capability flags are evaluated at write time against this.context, not during
        // loadData, and are written as "true" or "false".
        xmlWriter.writeAttributeString("canScanForChanges", Boolean.toString(this.integrityHost.canScanForChanges(this.context)));
        xmlWriter.writeAttributeString("canRebuildBaseline", Boolean.toString(this.integrityHost.canRebuildBaseline(this.context)));

        // Append the protection status data.
        xmlWriter.writeAttributeString("statusProviderIconPath", this.iconPath);
        xmlWriter.writeAttributeString("statusProviderSummaryText", this.summaryText);
        xmlWriter.writeAttributeString("statusProviderOverrideTitle", this.overrideTitle);
        xmlWriter.writeAttributeString("statusProviderOverridesModuleDefaults", Boolean.toString(this.overridesModuleDefaults));

        // append the recommendation
        writeRecommendation(xmlWriter);

        // The element is closed only after writeRecommendation, so the recommendation output is
        // written between the start and end of IntegrityStatus.
        xmlWriter.writeEndElement();
    }


    @Override
    public SecurityConfigurationElementAssignmentAction.ElementType[] getHostRecommendationTypes() {
        // Only integrity rules count as recommendation types for this bean, and a new one-element
        // array is returned on every call.
        return new SecurityConfigurationElementAssignmentAction.ElementType[]{IntegrityPluginConstants.INTEGRITYRULE};
    }
}
