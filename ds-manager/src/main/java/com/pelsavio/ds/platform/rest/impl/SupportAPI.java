/*
 * Serves REST requests for diagnostic zip packages: one variant gathers data around a single agent
 * host, the other covers the manager alone. Each endpoint authorizes the session for diagnostic
 * creation, builds the package into a uniquely named file in the temp folder, and returns that
 * file as an octet-stream attachment. A telemetry event builder is filled in as the work proceeds,
 * and a finally block publishes it with elapsed time and file size. A failed build is therefore
 * still reported before its exception propagates.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.diagnostic.AgentDiagnosticPackageBuilder;
import com.dranotix.manager.core.diagnostic.EncryptedDiagnosticPackage;
import com.dranotix.manager.core.diagnostic.ManagerDiagnosticPackageBuilder;
import com.dranotix.manager.core.dstelemetry.telemetryevents.DiagnosticPackageTelemetryEvent;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.FolderUtilities;
import com.dranotix.manager.core.util.LocaleUtilities;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.api.ISupportAPI;
import com.pelsavio.ds.platform.rest.utils.ErrorMessageUtility;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class SupportAPI extends AuthorizedAPI implements ISupportAPI {

    @Override
    public Response getAgentDiagnosticsPackage(String sessionId, Integer hostId) throws Exception {

        // The diagnostic right alone does not restrict which host may be targeted, so visibility
        // of the requested host is checked separately right after.
        UserContext context = authorize(sessionId, Rights.Right.DIAGNOSTIC_CREATE);

        if (!Security.canViewHost(context, hostId)) {
            throw new AuthorizationException();
        }

        // The setting is scaled to bytes; because of the trailing long literal, the last multiply
        // is done in long, e.g. a setting of 100 gives 104857600 bytes.
        long maxAgentDiagnosticFileSize = Settings.loadSystemSettingAsInt(SystemSettingHidden.diagnosticMaximumFileSize, context) * 1024 * 1024L;
        long maxPollingTime = Settings.loadSystemSettingAsInt(SystemSettingHidden.diagnosticMaxWaitForAgentDiagnostic, context);
        long sleepTime = Settings.loadSystemSettingAsInt(SystemSettingHidden.diagnosticSleepForAgentDiagnositc, context);
        int retrieveMaxLogs = Settings.loadSystemSettingAsInt(SystemSettingHidden.diagnosticMaxLogsForAgentDiagnostic, context);
        String strLocale = Settings.loadSystemSettingAsString(SystemSettingEditable.exportedDiagnosticPackageLocale, context);
        Locale localeDiag = LocaleUtilities.parseLocale(strLocale);
        // The diagnostic content uses the configured export locale instead of the caller's locale,
        // while the original context stays in use for rights checks and telemetry.
        UserContext contextDiag = context.cloneAndChangeLocale(localeDiag);

        GUIDGenerator guidGenerator = new GUIDGenerator();
        String guid = guidGenerator.toString();
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // The name joins a second-resolution timestamp with the first four characters of a GUID,
        // e.g. diagnostic-<14 digits>-<4 chars>.zip, so two requests in the same second get
        // different files; Locale.US keeps the digits ASCII.
        String filename = FolderUtilities.getTempFolder(true)
                + "diagnostic-"
                + formatter.format(new Date())
                + "-"
                + guid.substring(0, 4)
                + ".zip";

        File file = new File(filename);
        DiagnosticPackageTelemetryEvent.Builder telemetryEvent = new DiagnosticPackageTelemetryEvent.Builder();
        // Taken before the builder is created, so the reported duration includes opening the
        // builder and every add step.
        Date requestTime = new Date();

        // The builder is closed by try-with-resources before the catch and finally run, so the
        // size published below is measured after the builder has been closed.
        try (AgentDiagnosticPackageBuilder packageBuilder = new AgentDiagnosticPackageBuilder(
                file, maxAgentDiagnosticFileSize, hostId, maxPollingTime, retrieveMaxLogs, sleepTime, contextDiag)) {
            telemetryEvent
                    .withTenantGuid(context.getTenantInfo().getTenantGUID())
                    .withPackageType(DiagnosticPackageTelemetryEvent.PackageType.AGENT)
                    .withRequestSource(DiagnosticPackageTelemetryEvent.RequestSource.API)
                    .withRequestTime(requestTime)
                    .withHostId(hostId);

            //<editor-fold defaultstate="collapsed" desc="Diagnostic package creation process">
            // firstly, add all the server side diagnostic info before requesting agent diagnostic package
            if (Security.can(context, Rights.Right.SYSTEM_INFORMATION_VIEW)) {
                // System properties and manager information are added only when the caller has
                // SYSTEM_INFORMATION_VIEW and the context is T0; host configuration, reports and
                // events are added for every caller.
                if (context.isT0()) {
                    packageBuilder.addSystemProperties();
                }
            }
            packageBuilder.addHostConfiguration();
            if (Security.can(context, Rights.Right.SYSTEM_INFORMATION_VIEW)) {
                if (context.isT0()) {
                    packageBuilder.addManagerInformation();
                }
            }
            packageBuilder.addReports();
            packageBuilder.addEvents();
            // These section codes are passed unchanged to requestAgentDiagnostic.
            List<String> strings = new ArrayList<>();
            strings.add("IDFL");
            strings.add("SYSI");
            strings.add("PROC");
            strings.add("SAPI");
            strings.add("LOGS");
            strings.add("DUMP");
            strings.add("DRVR");
            // secondly, retrieve a diagnostic package from the agent
            boolean packageAvailable = packageBuilder.requestAgentDiagnostic(strings);

            // Three outcomes: request not accepted gives AGENT_REQUEST_FAILURE, accepted but not
            // loaded gives AGENT_RETRIEVAL_FAILURE, and loaded gives SUCCESS; none of them throws,
            // so the file with the server-side data is still returned.
            if (packageAvailable) {
                packageBuilder.addAgentDiagnostic();
                if (packageBuilder.isAgentDiagnosticPackageLoaded()) {
                    telemetryEvent.withResult(DiagnosticPackageTelemetryEvent.Result.SUCCESS);
                } else {
                    telemetryEvent.withResult(DiagnosticPackageTelemetryEvent.Result.AGENT_RETRIEVAL_FAILURE);
                }
            } else {
                telemetryEvent.withResult(DiagnosticPackageTelemetryEvent.Result.AGENT_REQUEST_FAILURE);
            }

            //</editor-fold>
        } catch (Exception ex) {
            // Any exception overwrites the result set so far; it is rethrown after the finally
            // block has published the event.
            telemetryEvent.withResult(DiagnosticPackageTelemetryEvent.Result.UNKNOWN_FAILURE);
            throw ex;
        } finally {
            DSTelemetry.getInstance().publishTelemetryEvent(
                    telemetryEvent
                            .withDurationMs(new Date().getTime() - requestTime.getTime())
                            .withSize(file.exists() ? file.length() : null));
        }

        // The download name is built from a new timestamp and has no GUID part, so it can differ
        // from the temp file's name.
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_OCTET_STREAM)
                .header("Content-Disposition", String.format("attachment; filename=diagnostic-%s.zip", formatter.format(new Date())))
                .entity(file).build();
    }

    @Override
    public Response getManagerDiagnosticsPackage(String sessionId, boolean verbose, String password) throws Exception {

        UserContext context = authorize(sessionId, Rights.Right.DIAGNOSTIC_CREATE);

        Response response = null;
        // The password is optional; when it is null, no validation takes place and null is passed
        // on to the package builder.
        if (password != null) {
            int minimumPasswordLength = Settings.loadSystemSettingAsInt(SystemSettingEditable.administratorPasswordMinimumLength, context);
            try {
                EncryptedDiagnosticPackage.validatePassword(password, minimumPasswordLength);
            } catch (ValidationException e) {
                // A password that fails validation yields a 400 with the message in the caller's
                // locale, and no package is built.
                response = ErrorMessageUtility.createResponse(
                        Response.Status.BAD_REQUEST,
                        e.getMessage(context.getLocale()));
            }
        }
        // A null response here means the password check passed or was skipped.
        if (response == null) {
            GUIDGenerator guidGenerator = new GUIDGenerator();
            String guid = guidGenerator.toString();
            DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String filename = FolderUtilities.getTempFolder(true)
                    + "diagnostic-"
                    + formatter.format(new Date())
                    + "-"
                    + guid.substring(0, 4)
                    + ".zip";
            File file = new File(filename);
            DiagnosticPackageTelemetryEvent.Builder telemetryEvent = new DiagnosticPackageTelemetryEvent.Builder();
            Date requestTime = new Date();

            try (ManagerDiagnosticPackageBuilder pb = new ManagerDiagnosticPackageBuilder(context, file, password)) {
                telemetryEvent
                        .withTenantGuid(context.getTenantInfo().getTenantGUID())
                        .withPackageType(DiagnosticPackageTelemetryEvent.PackageType.MANAGER)
                        .withRequestSource(DiagnosticPackageTelemetryEvent.RequestSource.API)
                        .withOptions(verbose ? Arrays.asList("VERBOSE") : null)
                        .withRequestTime(requestTime);

                // Unlike the agent package, system properties are added here without the
                // SYSTEM_INFORMATION_VIEW or T0 check.
                pb.addSystemProperties();

                String strLocale = Settings.loadSystemSettingAsString(SystemSettingEditable.exportedDiagnosticPackageLocale, context);
                Locale localeDiag = LocaleUtilities.parseLocale(strLocale);
                Context contextDiag = context;
                // The cloned context carries the export locale and is used only for addAll; system
                // properties and telemetry use the caller's context.
                contextDiag = context.cloneAndChangeLocale(localeDiag);
                pb.addAll(contextDiag, verbose); // if is on verbose mode -> add verbose diagnostic info
                // SUCCESS is recorded only after addAll has returned; an exception from it or from
                // closing the builder switches the result to UNKNOWN_FAILURE.
                telemetryEvent.withResult(DiagnosticPackageTelemetryEvent.Result.SUCCESS);
            } catch (Exception ex) {
                telemetryEvent.withResult(DiagnosticPackageTelemetryEvent.Result.UNKNOWN_FAILURE);
                throw ex;
            } finally {
                DSTelemetry.getInstance().publishTelemetryEvent(
                        telemetryEvent
                                .withDurationMs(new Date().getTime() - requestTime.getTime())
                                .withSize(file.exists() ? file.length() : null));
            }

            response = Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_OCTET_STREAM)
                    .header("Content-Disposition", String.format("attachment; filename=diagnostic-%s.zip", formatter.format(new Date())))
                    .entity(file).build();
        }

        return response;
    }

}
