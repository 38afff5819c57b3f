/*
 * Deletes a registry scanner by its ID. Before the transaction it loads the scanner over a plain
 * connection and, unless forceDelete is set, logs into the remote scanner and unregisters its
 * webhook. Inside the transaction it reloads the row, deletes it, writes an audit entry and
 * publishes a DELETED telemetry event. authorize requires the registry scanner delete right.
 */
package com.pelsavio.ds.containercontrol.core.command;

import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.RegistryScanner;
import com.pelsavio.ds.containercontrol.db.RegistryScannerPeer;
import com.pelsavio.ds.containercontrol.registryscanner.util.RegistryScannerClient;
import com.pelsavio.ds.containercontrol.telemetryevent.ContainerControlRegistryScannerTelemetryEvent;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import javax.activation.UnsupportedDataTypeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistryScannerDeleteCommand extends TransactionalCommand {
    private Log log = LogFactory.getLog(RegistryScannerDeleteCommand.class);
    private Integer registryScannerId;
    private boolean forceDelete;
    /**
     * Starts at the default scanner type, and no code here changes it, so the client is always
     * built for the default type.
     */
    private ContainerControlPluginConstants.SCANNER_TYPE scannerType = ContainerControlPluginConstants.DEFAULT_SCANNER_TYPE;

    public RegistryScannerDeleteCommand(Integer registryScannerId, boolean forceDelete, ILimitedContext context) {
        super(context);
        this.registryScannerId = registryScannerId;
        this.forceDelete = forceDelete;
    }

    @Override
    protected void preTransactionBody() throws Exception {
        try (TNConnection connection = context.beginConnection()) {
            // Loaded here only to build the scanner client; the row that gets deleted is read
            // again inside the transaction.
            final RegistryScanner scannerToDelete = RegistryScannerPeer.retrieveByPK(registryScannerId, connection);
            // With forceDelete set, the remote scanner is never contacted, so its webhook stays
            // registered while the row is removed.
            if (!forceDelete) {
                try (RegistryScannerClient scannerClient = RegistryScannerClient.getScannerClient(scannerType, scannerToDelete, context)) {
                    scannerClient.login();
                    scannerClient.unregisterWebhook();
                } catch (UnsupportedDataTypeException e) {
                    // An unsupported scanner type is only logged and not rethrown, so the deletion
                    // still goes ahead. Failures from login or unregisterWebhook are not caught
                    // here and propagate out of preTransactionBody.
                    log.error(String.format("Scanner type %s is not supported", scannerType.getValue()), e);
                }
            }
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        // Reads the row again with the transaction instead of reusing the object from
        // preTransactionBody, so the delete, the audit and the telemetry all use the row as this
        // transaction sees it.
        RegistryScanner scannerToDelete = RegistryScannerPeer.retrieveByPK(registryScannerId, transaction);
        scannerToDelete.delete(transaction);
        // Auditing runs after the delete and uses the same in-memory object, whose fields are
        // still filled in.
        scannerToDelete.auditDeleted(transaction);

        DSTelemetry.getInstance().publishTelemetryEvent(
                new ContainerControlRegistryScannerTelemetryEvent.Builder().withTenantGuid(context.getTenantInfo().getTenantGUID())
                        .withRegistryScanner(scannerToDelete)
                        .withAction(ContainerControlRegistryScannerTelemetryEvent.Action.DELETED)
        );
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(ContainerControlPluginConstants.CCTRL_REGISTRY_SCANNER_DELETE)) {
            throw new AuthorizationException();
        }
    }
}
