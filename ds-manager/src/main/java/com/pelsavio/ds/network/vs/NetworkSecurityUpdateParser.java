/*
 * Builds a localized plain-text summary of the DPI payload filters in a security update, grouped
 * under their connection type names. Every ConnectionType element is collected, but a
 * PayloadFilter2 element is kept only when its Issued time equals vsuLong. Both lists are sorted
 * case-insensitively by name. Each connection type that owns at least one kept filter is then
 * written as a heading line followed by tab-indented filter names. When no filter is kept, the
 * result is the empty string.
 */
package com.pelsavio.ds.network.vs;

import com.dranotix.manager.core.vs.SecurityUpdateApplier;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.vs.ISecurityUpdateParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses the Network Vulnerability Shield Updates View to create the metadata.
 */
public class NetworkSecurityUpdateParser implements ISecurityUpdateParser {

    public NetworkSecurityUpdateParser() {
    }

    /**
     * Parses the TMDSContent vulnerability shield updates view to create the meta-data.
     * 
     * @param vsuXML
     *            the Document
     * @param vsuLong
     *            the Date but only time is stored as a long for comparison
     * @param in
     *            the Locale
     * @param c
     *            the ILimitedContext
     * @return a String object
     */
    public String getContents(Document vsuXML, long vsuLong, Locale in, ILimitedContext c) throws Exception {
        // get a list of all payload filter 2's, and then check each one to see if this
        // is the latest version.

        NodeList connectionTypeNodes = vsuXML.getElementsByTagName("ConnectionType");
        // Both node lists are read up front; the connection type list supplies the group headings
        // and the filter list supplies the lines under them.
        NodeList payloadFilter2Nodes = vsuXML.getElementsByTagName("PayloadFilter2");
        List<MiniConnectionType> connectionTypes = new ArrayList<MiniConnectionType>();
        List<MiniPayloadFilter2> payloadFilters = new ArrayList<MiniPayloadFilter2>();

        // look in the update for any DPI rules.

        MiniConnectionType mct;
        MiniPayloadFilter2 mpf;
        Element element;
        long issued;
        // Every connection type is copied, whether or not any filter refers to it; types with no
        // kept filter are dropped later by the count check.
        int nodesLengthCT = connectionTypeNodes.getLength();
        for (int ii = 0; ii < nodesLengthCT; ii++) {
            element = (Element) connectionTypeNodes.item(ii);
            mct = new MiniConnectionType();
            mct.tbuid = SecurityUpdateApplier.getString(element, "TBUID");
            mct.name = SecurityUpdateApplier.getString(element, "Name");
            connectionTypes.add(mct);
        }
        int nodesLengthPF = payloadFilter2Nodes.getLength();
        for (int ii = 0; ii < nodesLengthPF; ii++) {
            element = (Element) payloadFilter2Nodes.item(ii);
            // An element with no Issued date takes vsuLong as its time, so it always passes the
            // equality test below.
            if (SecurityUpdateApplier.getDate(element, "Issued") != null) {
                issued = SecurityUpdateApplier.getDate(element, "Issued").getTime();
            } else {
                issued = vsuLong;
            }
            // Only filters issued at exactly the update time are listed, e.g. with vsuLong 1000 an
            // Issued time of 1000 is kept and 999 is skipped.
            if (vsuLong == issued) {
                mpf = new MiniPayloadFilter2();
                mpf.connectionTypeTBUID = SecurityUpdateApplier.getString(element, "ConnectionTypeTBUID");
                // The display name joins the Identifier and Name children with " - ", so sorting
                // below orders filters by identifier first.
                mpf.name = SecurityUpdateApplier.getString(element, "Identifier") + " - " + SecurityUpdateApplier.getString(element, "Name");
                mpf.issued = issued;
                payloadFilters.add(mpf);
            }
        }
        // Sorting fixes the output order, with headings alphabetical and filters alphabetical
        // within each heading; Collections.sort is stable, so equal names keep document order.
        Collections.sort(connectionTypes, new Comparator<MiniConnectionType>() {

            public int compare(MiniConnectionType o1, MiniConnectionType o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        });
        Collections.sort(payloadFilters, new Comparator<MiniPayloadFilter2>() {

            public int compare(MiniPayloadFilter2 o1, MiniPayloadFilter2 o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        });

        // build the string to return
        StringBuilder sb = new StringBuilder();
        // With no kept filter, even the header is skipped and an empty string is returned.
        if (payloadFilters.size() > 0) {
            // The header text is looked up in the caller's locale from the network plugin resource
            // namespace.
            sb.append(new Resource(NetworkPluginConstants.NAMESPACE, "all.vs.theVulnerabilityShieldUpdateContainsDPI").getString(in)
                    + '\n');
            int count;
            // A first pass counts the matching filters so that a heading is written only for a
            // type with at least one filter. A filter whose connection TBUID matches no
            // ConnectionType never appears in the output.
            for (MiniConnectionType ct : connectionTypes) {
                count = 0;
                for (MiniPayloadFilter2 pf : payloadFilters) {
                    if (pf.connectionTypeTBUID.equals(ct.tbuid)) {
                        ++count;
                    }
                }
                if (count > 0) {
                    sb.append('\n');
                    sb.append(ct.name);
                    sb.append('\n');
                    for (MiniPayloadFilter2 pf : payloadFilters) {
                        if (pf.connectionTypeTBUID.equals(ct.tbuid)) {
                            sb.append('\t');
                            sb.append(pf.name);
                            sb.append('\n');

                        }
                    }
                }
            }
            // Two trailing newlines separate this block from any text the caller appends after it.
            sb.append("\n\n");
        }
        return sb.toString();
    }

    /**
     * Holds the TBUID and name of one connection type; both default to the empty string.
     */
    protected static class MiniConnectionType {

        protected String tbuid = "";
        protected String name = "";
    }

    /**
     * Holds one kept filter's display name, the connection type TBUID used for grouping, and its
     * issued time.
     */
    protected static class MiniPayloadFilter2 {

        protected String name = "";
        protected String connectionTypeTBUID = "";
        protected long issued = 0;
    }
}
