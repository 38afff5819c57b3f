package com.dranotix.manager.core.scheduler.jobschedulers.jobs;

import com.dranotix.manager.core.db.ActivationCode;
import com.dranotix.manager.core.db.ActivationCodePeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.rest.object.bif.BIFData;
import com.pelsavio.manager.core.rest.object.bif.BIFServer;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A plug-in's part of the product feedback report: it adds its figures to the report's data.
 */
public abstract class BIFFeedbackPlugin {

    protected static final Log log = LogFactory.getLog(BIFFeedbackPlugin.class);

    public static final String ACTIVATION_CODE = "Activation Code";

    /**
     * Adds the plug-in's figures.
     *
     * @param context - the T0 system context
     * @param tnSession - a connection to the tenant the report is for
     * @param t0Session - a connection to the T0 database
     */
    public abstract void addBIFdata(BIFData data, ILimitedContext context, TNSession tnSession, T0Session t0Session);

    /**
     * Removes the activation codes listed for the server.
     */
    protected void clearActivationCodes(BIFServer server) {
        server.getBifPluginDataList().removeIf(pluginData -> ACTIVATION_CODE.equals(pluginData.getName()));
    }

    /**
     * Lists the tenant's activation codes for the server.
     */
    protected void updateActivationCodes(BIFServer server, TNSession session) throws SQLException {
        for (ActivationCode activationCode : ActivationCodePeer.doSelect(new Criteria(), session)) {
            server.addToBifPluginDataList(new BIFServer.PluginData(ACTIVATION_CODE, activationCode.getActivationCode()));
        }
    }
}
