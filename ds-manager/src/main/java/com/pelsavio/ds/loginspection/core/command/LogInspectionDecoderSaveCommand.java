/*
 * Creates or updates one log inspection decoder, with optional metadata rows, inside one
 * transaction. Whether this counts as a create is read from the decoder once, in the constructor,
 * and that flag picks the right required, the audit entry written and the follow-up work. In
 * editor mode a blank TBUID gets a fresh GUID and a blank version becomes "0". The decoder is then
 * validated and saved, followed by its metadata. After an update, hosts using the decoder are
 * flagged for update within the transaction, and the host scheduler and alerts are poked once the
 * transaction body finishes.
 */
package com.pelsavio.ds.loginspection.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ISaveCommand;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionHostPeer;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogInspectionDecoderSaveCommand extends TransactionalCommand implements ISaveCommand {

    protected final static Log log = LogFactory.getLog(LogInspectionDecoderSaveCommand.class);
    /**
     * Captured when the command is built, so authorization, auditing and post-transaction work all
     * follow the state the decoder had before this save.
     */
    private boolean isNew = false;
    private LogInspectionDecoder logInspectionDecoder = null;
    private List<LogInspectionDecoderMetadata> logInspectionDecoderMetadatas = null;
    private boolean isEditorMode = false;

    public LogInspectionDecoderSaveCommand(LogInspectionDecoder logInspectionDecoder, boolean isEditorMode, ILimitedContext context) {
        super(context);
        this.logInspectionDecoder = logInspectionDecoder;
        isNew = logInspectionDecoder.isNew();
        // An empty list makes the metadata loop run zero times for callers that supply no
        // metadata.
        logInspectionDecoderMetadatas = new ArrayList<LogInspectionDecoderMetadata>();
        this.isEditorMode = isEditorMode;
    }

    public LogInspectionDecoderSaveCommand(LogInspectionDecoder logInspectionDecoder, List<LogInspectionDecoderMetadata> logInspectionDecoderMetadatas, boolean isEditorMode, ILimitedContext context) {
        super(context);
        this.logInspectionDecoder = logInspectionDecoder;
        isNew = logInspectionDecoder.isNew();
        this.logInspectionDecoderMetadatas = logInspectionDecoderMetadatas;
        this.isEditorMode = isEditorMode;
    }

    @Override
    public LogInspectionDecoder getSaved() {
        return logInspectionDecoder;
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        Rights right = isNew() ? LogInspectionPluginConstants.LOG_INSPECTION_DECODER_CREATE : LogInspectionPluginConstants.LOG_INSPECTION_DECODER_UPDATE;
        if (!can(right)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws SQLException, Exception {
        try {
            if (isEditorMode) {
                // Only an empty TBUID or version is filled in; values already present are kept,
                // and outside editor mode neither is touched.
                if (logInspectionDecoder.getTBUID().length() == 0) {
                    logInspectionDecoder.setTBUID(new GUIDGenerator().toString());
                }
                if (logInspectionDecoder.getVersion().length() == 0) {
                    logInspectionDecoder.setVersion("0");
                }
            }

            // Set on every save, whether or not editor mode is on.
            logInspectionDecoder.setUserEdited(true);

            // Validation runs before any save, so an invalid decoder throws before anything is
            // written by this body.
            logInspectionDecoder.validate(transaction);

            logInspectionDecoder.save(transaction);

            // Guards against a null list passed to the four-argument constructor.
            if (logInspectionDecoderMetadatas != null) {
                for (LogInspectionDecoderMetadata irm : logInspectionDecoderMetadatas) {
                    irm.save(transaction);
                }
            }

            if (isNew()) {
                logInspectionDecoder.auditCreated(transaction);
            }
            else {
                logInspectionDecoder.auditUpdated(transaction);
            }

            if (!isNew()) {
                // Skipped for a new decoder; for an update, every host using this decoder id is
                // flagged within the same transaction.
                LogInspectionHostPeer.requireUpdateOnAllHostsUsingLogInspectionDecoder(logInspectionDecoder.getLogInspectionDecoderID(), transaction);
            }
        }
        catch (Exception e) {
            // Validation failures are rethrown without an error log entry; any other exception is
            // logged and then rethrown unchanged.
            if (e instanceof ValidationException == false) {
                log.error("Unable to save: ", e);
            }
            throw e;
        }
    }

    @Override
    protected void postTransactionBody() throws Exception {
        // Runs only for updates, matching the host flagging done in the transaction body.
        if (!isNew()) {
            pokeScheduler(JobScheduler.Type.HOST);
            Alerts.poke(context);
        }
    }
}
