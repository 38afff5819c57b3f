/*
 * Creates a registry scanner record and links it to the remote scanner. transactionBody rejects a
 * duplicate scanner URI, validates the record, logs into the scanner, saves the row, registers a
 * webhook with a newly made secret and stores the webhook details on the row. postTransactionBody
 * then fetches the scanner's current image scan results into ContainerControlImage rows in a
 * separate transaction and refreshes the scanner status. The RegistryScanner passed in is the
 * object changed and saved at each step, and getSaved returns it.
 */
package com.pelsavio.ds.containercontrol.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ISaveCommand;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.ContainerControlImage;
import com.pelsavio.ds.containercontrol.db.ContainerControlImagePeer;
import com.pelsavio.ds.containercontrol.db.RegistryScanner;
import com.pelsavio.ds.containercontrol.db.RegistryScannerPeer;
import com.pelsavio.ds.containercontrol.db.settings.ContainerControlSettingEditable;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.SmartCheckRegistryImage;
import com.pelsavio.ds.containercontrol.registryscanner.api.objects.SmartCheckWebhook;
import com.pelsavio.ds.containercontrol.registryscanner.util.RegistryScannerClient;
import com.pelsavio.ds.containercontrol.telemetryevent.ContainerControlRegistryScannerTelemetryEvent;
import com.pelsavio.ds.containercontrol.util.RegistryScannerNodeUtilities;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.activation.UnsupportedDataTypeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistryScannerSaveCommand extends TransactionalCommand implements ISaveCommand{

    private Log log = LogFactory.getLog(RegistryScannerSaveCommand.class);
    private RegistryScanner registryScanner = null;
    private String urlPrefix;
    /**
     * Starts at the default scanner type and nothing here changes it, so the client and the
     * webhook URL both use the default type.
     */
    private ContainerControlPluginConstants.SCANNER_TYPE scannerType = ContainerControlPluginConstants.DEFAULT_SCANNER_TYPE;

    public RegistryScannerSaveCommand(RegistryScanner registryScanner, String urlPrefix, ILimitedContext context) {
        super(context);
        this.registryScanner = registryScanner;
        this.urlPrefix = urlPrefix;
    }

    @Override
    public PersistentObject<? extends IDBSession> getSaved() {
        // Returns the same object that transactionBody fills in with the ID, secret and webhook
        // data.
        return registryScanner;
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        // The client is opened with try-with-resources, so it is closed on every exit from the
        // block, including when a validation error is thrown.
        try (RegistryScannerClient scannerClient = RegistryScannerClient.getScannerClient(scannerType, registryScanner, context)) {
            // Any stored scanner with the same URI blocks creation, since a new scanner has no ID
            // of its own to compare against.
            if (RegistryScannerPeer.retriveByURI(registryScanner.getScannerUri(), transaction) != null) {
                throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerUri.duplicate"));
            }
            registryScanner.validate(transaction);
            // Login comes before the first save, so a login failure throws and ends the
            // transaction body before any row is written.
            scannerClient.login();
            // This first save comes before the webhook URL is built, because the URL is made from
            // the scanner's ID.
            registryScanner.save(transaction);
            final String webhookURL = RegistryScannerNodeUtilities.getHookURLforWebhook(urlPrefix, scannerType.getValue(), super.context.getTenantInfo(), registryScanner.getRegistryScannerID());
            // The same setting is sent with the webhook registration and stored through
            // setVerifyCert, so the record matches what was registered.
            boolean checkDSMcertificate = Settings.loadSystemSettingAsBoolean(ContainerControlSettingEditable.checkDSMCertificate, transaction);
            String secret = new RegistryScannerNodeUtilities.RandomString(64).nextString();
            SmartCheckWebhook response = scannerClient.registerWebhook(webhookURL, secret, checkDSMcertificate);
            // The secret made above is sent to the scanner with the webhook and only stored on the
            // row once registerWebhook has returned.
            registryScanner.setSecret(secret, transaction);
            registryScanner.setWebhookID(response.getId());
            registryScanner.setStatus(1);
            registryScanner.setWebhookUrlPrefix(urlPrefix);
            registryScanner.setVerifyCert(checkDSMcertificate);
            // Validated again because the secret, webhook ID, status, URL prefix and certificate
            // flag have changed since the first validation.
            registryScanner.validate(transaction);
            registryScanner.save(transaction);
            registryScanner.auditCreated(transaction);

            DSTelemetry.getInstance().publishTelemetryEvent(
                    new ContainerControlRegistryScannerTelemetryEvent.Builder().withTenantGuid(context.getTenantInfo().getTenantGUID())
                            .withRegistryScanner(registryScanner)
                            .withAction(ContainerControlRegistryScannerTelemetryEvent.Action.CREATED)
            );
        } catch (UnsupportedDataTypeException e) {
            // The exception is logged and not rethrown, so transactionBody returns without an
            // error even though this block's steps did not finish.
            log.error(String.format("Scanner type %s is not supported", scannerType.getValue()), e);
        }
    }

    /**
     * Runs after the create transaction. A failed login or fetch is logged and ends the method
     * early, which also skips the status check at the end.
     */
    @Override
    protected void postTransactionBody() throws Exception {
        List<SmartCheckRegistryImage> registryImages = null;
        try (RegistryScannerClient scannerClient = RegistryScannerClient.getScannerClient(scannerType, registryScanner, context)) {
            scannerClient.login();
            registryImages = scannerClient.getImageScanResult();
        } catch (UnsupportedDataTypeException e) {
            log.error(String.format("Scanner type %s is not supported", scannerType.getValue()), e);
        } catch (Exception e) {
            log.error("Failed to get image scan result", e);
        }

        // Still null here only if getting the client, logging in or fetching the results threw.
        if (registryImages == null) {
            return;
        }

        // A separate transaction, so the images, the last report date and the first report flag
        // are committed together at the end; any exception skips the commit and is only logged as
        // a warning.
        try (TNTransaction transaction = context.beginTransaction()) {
            // One timestamp is shared by every image and by the scanner's last report date, so
            // they match exactly.
            Date reportReceivedDate = new Date();
            for (SmartCheckRegistryImage registryImage : registryImages) {
                ContainerControlImage cctrlImage = convertToPersistentObject(registryImage, transaction);
                cctrlImage.setReceiveReportTime(reportReceivedDate);
                cctrlImage.setRegistryScannerID(registryScanner.getRegistryScannerID());

                cctrlImage.setRequiresActionUpdate(true);
                cctrlImage.validate();
                cctrlImage.save(transaction);
            }

            registryScanner.setLastReportReceiveDate(reportReceivedDate);
            registryScanner.validate(transaction);
            registryScanner.setFirstReportReceivedFlag(Boolean.TRUE);
            registryScanner.save(transaction);

            transaction.commit();
        } catch (Exception e) {
            // Keep going; the first report is picked up on a later retry
            log.warn(String.format("Failed to receive first image report for scanner id: %d. Will wait until retry.", registryScanner.getRegistryScannerID()));
        }

        // The status check runs even when the image import failed, and its result is saved over a
        // plain connection outside any transaction.
        RegistryScannerNodeUtilities.checkScannerStatus(registryScanner, scannerType, context);
        try (TNConnection connection = context.beginConnection()) {
            registryScanner.save(connection);
        }
    }

    /**
     * Reuses the stored image with the same digest when there is one, otherwise creates a new
     * image. An image without a digest always becomes a new row. Only non-null fields from the
     * report are copied, so a reused image keeps its old values for any field the report leaves
     * null.
     */
    private ContainerControlImage convertToPersistentObject(SmartCheckRegistryImage registryImage, TNTransaction transaction) throws SQLException {
        ContainerControlImage cctrlImage = null;

        if (registryImage.getDigest() != null) {
            cctrlImage = ContainerControlImagePeer.retrieveByImageDigest(registryImage.getDigest(), transaction);
        }
        if (cctrlImage == null){
            cctrlImage = new ContainerControlImage();
        }

        if (registryImage.getDigest() != null) {
            cctrlImage.setImageDigest(registryImage.getDigest());
        }
        if (registryImage.getFindings() != null) {
            SmartCheckRegistryImage.ImageFindings findings = registryImage.getFindings();
            if (findings.getMalware() != null) {
                // The malware count is turned into a code: a count of 0 gives 1, a count of 3
                // gives 2, and a negative count gives -1. A null count leaves the field as it was.
                if (findings.getMalware() == 0) {
                    cctrlImage.setMalwareDetection(1);
                } else if (findings.getMalware() > 0) {
                    cctrlImage.setMalwareDetection(2);
                } else {
                    cctrlImage.setMalwareDetection(-1);
                }
            }
            // Only the unresolved vulnerability counts are copied, and each severity level only
            // when the report gives a value for it.
            if (findings.getVulnerabilities() != null && findings.getVulnerabilities().getUnresolved() != null) {
                SmartCheckRegistryImage.ImageFindingCounts unresolved = findings.getVulnerabilities().getUnresolved();
                if (unresolved.getDefcon1() != null) {
                    cctrlImage.setVulnerabilityDefcon1Count(unresolved.getDefcon1());
                }
                if (unresolved.getCritical() != null) {
                    cctrlImage.setVulnerabilityCriticalCount(unresolved.getCritical());
                }
                if (unresolved.getHigh() != null) {
                    cctrlImage.setVulnerabilityHighCount(unresolved.getHigh());
                }
                if (unresolved.getMedium() != null) {
                    cctrlImage.setVulnerabilityMediumCount(unresolved.getMedium());
                }
                if (unresolved.getLow() != null) {
                    cctrlImage.setVulnerabilityLowCount(unresolved.getLow());
                }
                if (unresolved.getNegligible() != null) {
                    cctrlImage.setVulnerabilityNegligibleCount(unresolved.getNegligible());
                }
                if (unresolved.getUnknown() != null) {
                    cctrlImage.setVulnerabilityUnknownCount(unresolved.getUnknown());
                }
            }
        }
        return cctrlImage;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        // Creating a scanner needs the registry scanner create right; without it no step of the
        // command should run.
        if (!can(ContainerControlPluginConstants.CCTRL_REGISTRY_SCANNER_CREATE)) {
            throw new AuthorizationException();
        }
    }
}
