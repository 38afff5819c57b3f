package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.manager.core.rest.object.bif.BIFData;
import com.pelsavio.manager.core.rest.object.bif.BIFProduct;
import com.pelsavio.manager.core.rest.object.bif.BIFServer;

import java.io.StringWriter;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

/**
 * Builds the product feedback report: the manager's server entry, filled in by every registered plug-in
 * with its figures since the last report. The report service of the maker is not reachable from here, so
 * the report is kept as the last one built (and logged at debug level) instead of being sent. The time of
 * the run is saved, so the next report starts where this one ended.
 */
public class BIFFeedbackJob extends Job {

    private static final ThingsByNamespace<BIFFeedbackPlugin> plugins = new ThingsByNamespace<BIFFeedbackPlugin>();

    private static volatile String lastReport;

    public static void registerBIFCallback(Namespace namespace, BIFFeedbackPlugin plugin) {
        plugins.addTo(namespace, plugin);
    }

    public static void deregisterAllSaveCallbacks(Namespace namespace) {
        plugins.removeAllFrom(namespace);
    }

    /**
     * The XML of the last report built; null before the first.
     */
    public static String getLastReport() {
        return lastReport;
    }

    public BIFFeedbackJob(ILimitedContext context) {
        super(context);
    }

    /**
     * The report for the context's tenant.
     */
    public BIFData buildReport() throws Exception {
        BIFData data = new BIFData();
        BIFProduct product = new BIFProduct();
        BIFServer server = new BIFServer();
        server.setProductType("DSM");
        product.setServer(server);
        data.getProducts().add(product);
        try (TNConnection tnConnection = context.beginConnection(); T0Connection t0Connection = context.beginT0Connection()) {
            for (BIFFeedbackPlugin plugin : plugins.getAll()) {
                try {
                    plugin.addBIFdata(data, context, tnConnection, t0Connection);
                } catch (RuntimeException ex) {
                    log.warn("Feedback plug-in " + plugin.getClass().getSimpleName() + " failed", ex);
                }
            }
        }
        return data;
    }

    static String toXML(BIFData data) throws Exception {
        Marshaller marshaller = JAXBContext.newInstance(BIFData.class).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        StringWriter writer = new StringWriter();
        marshaller.marshal(data, writer);
        return writer.toString();
    }

    @Override
    protected void onRun() {
        try {
            String report = toXML(buildReport());
            lastReport = report;
            if (log.isDebugEnabled()) {
                log.debug("Product feedback report:\n" + report);
            }
            T0Transaction transaction = null;
            try {
                transaction = context.beginT0Transaction();
                Settings.saveSystemSetting(SystemSettingHidden.bifFeedbackLastRunTime, new Date(), null, transaction);
                context.commit(transaction);
            } finally {
                context.rollback(transaction);
            }
        } catch (Exception ex) {
            log.error("Unable to build the product feedback report", ex);
            setFailed(true);
        }
    }
}
