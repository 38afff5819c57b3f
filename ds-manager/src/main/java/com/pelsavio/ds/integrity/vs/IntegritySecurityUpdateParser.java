/*
 * Builds a localized plain-text summary of the integrity rules in an update document. Each
 * IntegrityRule element is kept only when its Issued date, or lastRun if it has none, equals
 * lastRun exactly. It is kept as an "Identifier - Name" line. The lines are sorted, and a
 * localized heading with one line per rule is emitted only when the IM feature is visible in the
 * given context. Otherwise the result is an empty string.
 */
package com.pelsavio.ds.integrity.vs;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.vs.SecurityUpdateApplier;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.vs.ISecurityUpdateParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IntegritySecurityUpdateParser implements ISecurityUpdateParser {

    /*
     * (non-Javadoc)
     *
     * @see com.pelsavio.ds.platform.objects.vs.ISecurityUpdateParser#getContents(org.w3c.dom.Document,
     *      long, java.util.Locale,
     *      com.pelsavio.ds.platform.objects.mt.ILimitedContext)
     */
    public String getContents(Document doc, long lastRun, Locale l,
            ILimitedContext context) throws Exception {

        NodeList irns = doc.getElementsByTagName("IntegrityRule");
        List<String> irList = new ArrayList<String>();
        for (int i = 0, e = irns.getLength(); i < e; i++) {
            Element node = (Element) irns.item(i);
            long nodeDate;
            // Example: with lastRun 1000, Issued 1000 is listed, Issued 999 is skipped, and an
            // element without Issued is always listed because it falls back to lastRun.
            if (SecurityUpdateApplier.getDate(node, "Issued") != null)
                nodeDate = SecurityUpdateApplier.getDate(node, "Issued").getTime();
            else
                nodeDate = lastRun;

            if (lastRun == nodeDate) {
                String ir = SecurityUpdateApplier.getString(node, "Identifier")
                        + " - " + SecurityUpdateApplier.getString(node, "Name");
                irList.add(ir);
            }

        }
        // The sort is lexicographic on the whole line, so rules order by Identifier first, and
        // "IR10" sorts before "IR9".
        Collections.sort(irList);

        StringBuilder sb = new StringBuilder();

        // When no rule matched, no heading is written either, so the caller gets an empty string.
        if (ManagerGlobals.isVisible(IntegrityPluginConstants.IM, context) && irList.size() > 0) {
            sb
                    .append(new Resource(
                            IntegrityPluginConstants.NAMESPACE,
                            "all.vs.theVulnerabilityShieldUpdateContainsIntegrityRule")
                            .getString(l)
                            + "\n\n");

            for (String irn : irList) {
                sb.append(irn);
                sb.append('\n');

            }
            // Two more line breaks follow the last rule's own newline, closing the block.
            sb.append("\n\n");
        }

        return sb.toString();
    }

}
