/*
 * Fetches the inventory XML from the download URL, parses it into its Software elements, and
 * upserts one SoftwareUpdateEntry per element, matched on the trimmed fileName attribute. It
 * counts additions and updates for getAdded and getUpdated. Fetching and parsing happen before any
 * transaction opens, so an unreachable URL or a malformed document changes no entry. All entries
 * are written in one primary-tenant transaction, which is committed only after the whole loop
 * finishes.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.SoftwareUpdateEntry;
import com.dranotix.manager.core.db.SoftwareUpdateEntryPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.SoftwareUpdateDownloadJob;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the software inventory of the download location (SoftwareUpdateDownloadJob's
 * "softwareUpdateDownloadURL") and brings the software update entries in line: each package it
 * lists is added, or its details updated. The inventory is {@value #INVENTORY_FILE_NAME}:
 *
 * <pre>
 * &lt;Inventory&gt;
 *   &lt;Software fileName="Agent-RedHat_EL7-20.0.0-1234.x86_64.zip" title="..." summary="..."
 *     platform="RedHat_EL7 x86_64" version="20.0.0.1234" agentType="6" releaseType="1"
 *     releaseDate="2024-01-31" signed="true" readMe="..."/&gt;
 * &lt;/Inventory&gt;
 * </pre>
 *
 * A failed check is recorded as INVENTORY_SOFTWARE_CHECK_FAILED (unless quiet) and thrown as a
 * ValidationException.
 */
public class ProcessSoftwareUpdateInventoryCommand extends Command {

    private static final Log log = LogFactory.getLog(ProcessSoftwareUpdateInventoryCommand.class);

    public static final String INVENTORY_FILE_NAME = "inventory.xml";

    private final boolean quiet;
    /**
     * The counters are reset only once the fetch succeeded, so after a failed fetch they still
     * hold the previous run's values.
     */
    private int added;
    private int updated;

    /**
     * @param quiet do not record a failed check as a system event
     */
    public ProcessSoftwareUpdateInventoryCommand(ILimitedContext context, boolean quiet) {
        super(context);
        this.quiet = quiet;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.MANAGE_UPDATE_VIEW)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        List<Element> software;
        try {
            software = readInventory(SoftwareUpdateDownloadJob.getDownloadUrl(INVENTORY_FILE_NAME, context.getDefaultLocale()));
        } catch (Exception e) {
            log.warn("Software inventory check failed", e);
            if (!quiet) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing.
                SystemEventPeer.saveEventLogOnException(SystemEvent.Type.INVENTORY_SOFTWARE_CHECK_FAILED,
                        new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.softwareCheckFailed", String.valueOf(e.getMessage())), context);
            }
            // The exception itself is only logged; callers get a resource carrying its message,
            // not the cause.
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.softwareInventoryCheckFailed", String.valueOf(e.getMessage())));
        }

        added = 0;
        updated = 0;
        T0Transaction transaction = null;
        try {
            transaction = context.beginT0Transaction();
            for (Element item : software) {
                String fileName = item.getAttribute("fileName").trim();
                // An element without a fileName, or with only spaces in it, has no key to match on
                // and is skipped without being counted.
                if (fileName.isEmpty()) {
                    continue;
                }
                // Matching is on the exact trimmed file name; if several rows share it, the first
                // one returned is updated and the rest are left alone.
                List<SoftwareUpdateEntry> existing = SoftwareUpdateEntryPeer.doSelect(new Criteria(new Where("FileName", fileName)), transaction);
                SoftwareUpdateEntry entry = existing.isEmpty() ? new SoftwareUpdateEntry() : existing.get(0);
                boolean isNew = existing.isEmpty();
                entry.setFileName(fileName);
                entry.setTitle(attribute(item, "title", fileName));
                entry.setSummary(attribute(item, "summary", ""));
                entry.setPlatform(attribute(item, "platform", ""));
                entry.setVersion(attribute(item, "version", ""));
                // A missing or non-numeric agentType or releaseType becomes -1. releaseType is
                // narrowed to short, so 70000 would wrap to 4464.
                entry.setAgentType(integer(item, "agentType", -1));
                entry.setReleaseType((short) integer(item, "releaseType", -1));
                // date trims the raw attribute; an empty or badly formed date sets the stored
                // release date to null.
                entry.setReleaseDate(date(item.getAttribute("releaseDate")));
                // parseBoolean ignores case and treats anything other than "true" as false, e.g.
                // "yes" gives false.
                entry.setIsSigned(Boolean.parseBoolean(attribute(item, "signed", "false")));
                entry.setReadMeName(attribute(item, "readMe", ""));
                entry.save(transaction);
                if (isNew) {
                    added++;
                } else {
                    updated++;
                }
            }
            // The rollback in finally runs on both the success and the failure path.
            context.commit(transaction);
        } finally {
            context.rollback(transaction);
        }
    }

    static List<Element> readInventory(URL url) throws Exception {
        URLConnection connection = url.openConnection();
        // Timeouts are in milliseconds: 30 seconds to connect and 120 seconds to read, so a
        // stalled server ends the check with an exception.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(120000);
        byte[] xml;
        // The body is read fully into memory before parsing; an HTTP connection is disconnected in
        // finally whether or not the read succeeded.
        try (InputStream in = connection.getInputStream()) {
            xml = IOUtils.toByteArray(in);
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        return parseInventory(xml);
    }

    static List<Element> parseInventory(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A document containing any DOCTYPE declaration fails to parse, so the inventory can
        // declare no DTD or entities.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        Document document = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
        // Only the root name is checked; a well-formed document with another root fails with
        // ParseException at offset 0.
        if (!"Inventory".equals(document.getDocumentElement().getNodeName())) {
            throw new ParseException("Not a software inventory", 0);
        }
        List<Element> result = new ArrayList<>();
        NodeList nodes = document.getDocumentElement().getElementsByTagName("Software");
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static String attribute(Element element, String name, String defaultValue) {
        String value = element.getAttribute(name);
        // DOM getAttribute returns an empty string for an absent attribute, so the default
        // applies. A value of only spaces is not empty and trims to "".
        return value == null || value.isEmpty() ? defaultValue : value.trim();
    }

    private static int integer(Element element, String name, int defaultValue) {
        try {
            // An absent attribute gives an empty string, which parseInt rejects, so it falls back
            // to the default just as "12a" does.
            return Integer.parseInt(element.getAttribute(name).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Reads yyyy-MM-dd as midnight UTC, e.g. 2024-01-31 becomes the start of that day in UTC. Text
     * that cannot be parsed gives null rather than an error.
     */
    static Date date(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Entries the last run added. */
    public int getAdded() {
        return added;
    }

    /** Entries the last run updated. */
    public int getUpdated() {
        return updated;
    }
}
