/*
 * Serves REST requests that refresh the suspicious object list from a remote service, push the
 * stored list out to agents, and clear it. The update and clear endpoints both require the
 * suspicious-objects update right. Both also reject the caller with T0OnlyException when
 * DDAnAPIService reports that primary tenant settings apply. update runs the download and then the
 * deployment, turning a failure in either step into a 500 JSON response, and then returns the last
 * check and download times. Deployment selects hosts through a database filter and pokes the host
 * scheduler; clearing runs inside a named lock and a transaction.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.SuspiciousObjectsUpdateCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.T0OnlyException;
import com.pelsavio.ds.platform.rest.api.ISuspiciousObjectsAPI;
import com.pelsavio.ds.platform.rest.object.suspiciousobject.SuspiciousObjectsDeployError;
import com.pelsavio.ds.platform.rest.object.suspiciousobject.SuspiciousObjectsUpdtaeError;
import com.pelsavio.ds.platform.rest.object.suspiciousobject.UpdateSuspiciousObjectsListResponse;
import com.pelsavio.manager.core.ddan.DDAnAPIService;
import com.pelsavio.manager.core.ddan.DDAnResponseException;
import com.pelsavio.manager.core.ddan.util.SuspiciousObjectUtilities;

import java.security.cert.CertificateException;
import java.util.Date;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SuspiciousObjectsAPI implements ISuspiciousObjectsAPI {

    protected static final Log log = LogFactory.getLog(SuspiciousObjectsAPI.class);

    /**
     * Deploys only if the list has ever been updated or cleared, counting a null or zero-epoch
     * date as never; otherwise it only logs a warning and returns normally.
     */
    private void updateSOListToAgent(ILimitedContext context) throws Exception {
        Date soListLastUpdatedDate = SuspiciousObjectUtilities.getSoListLastUpdateDate(context);
        Date soListLastClearDate = SuspiciousObjectUtilities.getSoListLastClearDate(context);

        if ((soListLastUpdatedDate != null && soListLastUpdatedDate.getTime() != 0)
                || (soListLastClearDate != null && soListLastClearDate.getTime() != 0)) {
            // The reference date is the last update when set, else the last clear; e.g. with
            // update null and clear at time T, T is used.
            Date LastUpdatedDate = soListLastUpdatedDate != null && soListLastUpdatedDate.getTime() != 0 ? soListLastUpdatedDate : soListLastClearDate;
            TNConnection connection = null;
            try {
                connection = context.beginConnection(Context.suggestSecondaryConnectionName());
                // The filter keeps hosts with an activated agent, that the caller may see, and
                // whose LastSuccessfulUpdate is before the reference date, so hosts already
                // updated since the list changed are skipped.
                Where where = Host.generateAnyAgentActivatedWhere();
                Where myHostsWhere = Security.getWhereForMyHosts("hosts", "HostID", context);
                where = new Where(where, Where.AND, myHostsWhere);
                where = new Where(where, Where.AND, new Where("LastSuccessfulUpdate", Where.LESS_THAN, Types.TIMESTAMP, LastUpdatedDate));
                HostPeer.forceUpdate(where, connection);
                // The HOST scheduler for the caller's tenant is poked only after forceUpdate has
                // returned without error.
                Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
            } catch (Exception ex) {
                log.error("Unable to send so list to agents:", ex);
                // The error is logged and rethrown; the finally still closes the connection.
                throw ex;
            } finally {
                context.close(connection);
            }
        } else {
            log.warn("Never update suspicious object list. DSM will not deploy SO list to agents.");
        }
    }

    @Override
    public UpdateSuspiciousObjectsListResponse update(String sessionId, boolean update, boolean deploy) throws Exception {
        UserContext context = AuthenticateHelper.getUserContext(sessionId, AllowType.ANY, true);
        if (!Security.can(context, Rights.Right.SUSPICIOUS_OJBECTS_UPDATE)) {
            throw new AuthorizationException();
        }

        // Requests from a context that uses primary tenant settings are refused before any setting
        // or remote call is touched.
        if (DDAnAPIService.getInstance().usePrimaryTenantSettings(context)) {
            throw new T0OnlyException(context);
        }

        // The label in the message is localized to the caller's locale.
        if (!Settings.loadSystemSettingAsBoolean(SystemSettingEditable.enableSuspiciousObjectListDetection, context)) {
            throw new BadRequestException("Setting \"" + SystemSettingEditable.enableSuspiciousObjectListDetection.getLabel(context.getLocale()) + "\" is disabled.");
        }

        // When update fails, an exception is always thrown, so deployment is never reached; with
        // update false and deploy true, the list already stored is pushed.
        if (update) {
            try {
                SuspiciousObjectsUpdateCommand cmd = new SuspiciousObjectsUpdateCommand(context);
                cmd.execute();
            } catch (DDAnResponseException ex) {
                log.error("Connection failed. TMCM returns " + ex.getStatus() + " " + ex.getMessage());
                SuspiciousObjectsUpdtaeError updateError = new SuspiciousObjectsUpdtaeError();
                updateError.setError(ex.getReasonResource().getString(context.getLocale()));
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .type(MediaType.APPLICATION_JSON)
                        .entity(updateError)
                        .build();
                // WebApplicationException carries the prebuilt response, so the client receives
                // the JSON error entity with status 500.
                throw new WebApplicationException(response);
            } catch (Exception ex) {
                String errorMessage = "";
                Throwable rootCause = ex.getCause();
                // Only the direct cause and its own cause are inspected: an SSLHandshakeException
                // wrapping a CertificateException gives the localized certificate-required
                // message, and anything else uses the exception's own message.
                if (rootCause instanceof SSLHandshakeException && rootCause.getCause() instanceof CertificateException) {
                    ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS.getResourceBundleKey());
                    errorMessage = rm.getString("error.rest.suspiciousObject.certificateRequired");
                } else {
                    errorMessage = ex.getMessage();
                }

                SuspiciousObjectsUpdtaeError updateError = new SuspiciousObjectsUpdtaeError();
                updateError.setError(errorMessage);
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .type(MediaType.APPLICATION_JSON)
                        .entity(updateError)
                        .build();
                throw new WebApplicationException(response);
            }
        }

        if (deploy) {
            try {
                updateSOListToAgent(context);
            } catch (Exception ex) {
                SuspiciousObjectsDeployError deployError = new SuspiciousObjectsDeployError();
                deployError.setError(ex.getMessage());
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .type(MediaType.APPLICATION_JSON)
                        .entity(deployError)
                        .build();
                throw new WebApplicationException(response);
            }

        }

        // The times are read after the update and deploy steps, so they reflect a download just
        // made; either may be null, which the debug output turns into an empty string.
        UpdateSuspiciousObjectsListResponse updateSuspiciousObjectListResponse = new UpdateSuspiciousObjectsListResponse();
        updateSuspiciousObjectListResponse.setLastCheckTime(SuspiciousObjectUtilities.getSoListLastQueryDate(context));
        updateSuspiciousObjectListResponse.setLastDownloadTime(SuspiciousObjectUtilities.getSoListLastUpdateDate(context));

        if (log.isDebugEnabled()) {
            String date = updateSuspiciousObjectListResponse.getLastCheckTime() != null ? DateUtilities.getDatetime(context, updateSuspiciousObjectListResponse.getLastCheckTime()) : "";
            log.debug("Last suspicious object check time: " + date);
            date = updateSuspiciousObjectListResponse.getLastDownloadTime() != null ? DateUtilities.getDatetime(context, updateSuspiciousObjectListResponse.getLastDownloadTime()) : "";
            log.debug("Last suspicious object download time:" + date);
        }

        return updateSuspiciousObjectListResponse;
    }

    @Override
    public void clear(String sessionId) throws Exception {
        UserContext context = AuthenticateHelper.getUserContext(sessionId, AllowType.ANY, true);
        if (!Security.can(context, Rights.Right.SUSPICIOUS_OJBECTS_UPDATE)) {
            throw new AuthorizationException();
        }

        if (DDAnAPIService.getInstance().usePrimaryTenantSettings(context)) {
            throw new T0OnlyException(context);
        }

        try {
            // Clearing is serialized with any other work that holds the PROCESS_SUSPICIOUS_OJBECTS
            // lock.
            Locks.withLock(
                    Locks.LockInstance.PROCESS_SUSPICIOUS_OJBECTS,
                    null,
                    context,
                    "clear uspicious objects",
                    () -> {
                        TNTransaction transaction = null;
                        try {
                            transaction = context.beginTransaction(Context.suggestSecondaryConnectionName());
                            SuspiciousObjectUtilities.getInstance().clearSOList(transaction);
                            context.commit(transaction);
                        } finally {
                            // The rollback in finally covers the case where clearSOList or commit
                            // throws.
                            context.rollback(transaction);
                        }
                    }
            );
        } catch (Exception e) {
            // Unlike update, failures here are logged and rethrown unchanged rather than wrapped
            // in a JSON 500 response.
            log.error("Could not clear suspicious object list", e);
            throw e;
        }
    }
}
