/*
 * Saves edits to an existing registry scanner. Before the transaction it logs into the remote
 * scanner and checks permissions using the edited settings. Inside the transaction it rejects a
 * URI that another scanner already uses, then validates, saves and audits the update. authorize
 * requires the registry scanner update right.
 */
package com.pelsavio.ds.containercontrol.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.RegistryScanner;
import com.pelsavio.ds.containercontrol.db.RegistryScannerPeer;
import com.pelsavio.ds.containercontrol.registryscanner.util.RegistryScannerClient;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import javax.activation.UnsupportedDataTypeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistryScannerUpdateCommand extends TransactionalCommand {

    private Log log = LogFactory.getLog(RegistryScannerUpdateCommand.class);
    private RegistryScanner registryScanner;
    /**
     * Starts at the default scanner type, and no code here changes it.
     */
    private ContainerControlPluginConstants.SCANNER_TYPE scannerType = ContainerControlPluginConstants.DEFAULT_SCANNER_TYPE;

    public RegistryScannerUpdateCommand(RegistryScanner scanner, ILimitedContext context) {
        super((context));
        registryScanner = scanner;
    }

    @Override
    protected void preTransactionBody() throws Exception {
        // Uses the edited object's settings, so new credentials or a new URI are tried on the
        // scanner before anything is saved. Failures from login or checkPermission propagate; only
        // an unsupported scanner type is caught and logged.
        try (RegistryScannerClient scannerClient = RegistryScannerClient.getScannerClient(scannerType, registryScanner, context)) {
            scannerClient.login();
            scannerClient.checkPermission();
        } catch (UnsupportedDataTypeException e) {
            log.error(String.format("Scanner type %s is not supported", scannerType.getValue()), e);
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        RegistryScanner scanner = RegistryScannerPeer.retriveByURI(registryScanner.getScannerUri(), transaction);
        // A match on this scanner's own row is allowed. For example, if the URI is stored under ID
        // 7, updating scanner 7 passes and updating scanner 9 throws the duplicate URI error.
        if (scanner != null && !scanner.getRegistryScannerID().equals(registryScanner.getRegistryScannerID())) {
            throw new ValidationException(new Resource(ContainerControlPluginConstants.NAMESPACE, "error.registryScannerUri.duplicate"));
        }
        registryScanner.validate(transaction);
        registryScanner.save(transaction);
        // The audit entry is written in the same transaction as the save, so the two are committed
        // together.
        registryScanner.auditUpdated(transaction);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(ContainerControlPluginConstants.CCTRL_REGISTRY_SCANNER_UPDATE)) {
            throw new AuthorizationException();
        }
    }
}
