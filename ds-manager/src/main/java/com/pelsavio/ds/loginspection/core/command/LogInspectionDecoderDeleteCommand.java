/*
 * Deletes one or more log inspection decoders by id. The base delete command supplies the overall
 * flow, and this class adds three pieces: a check that the caller holds the decoder-delete right,
 * a lookup of each decoder by primary key within the given transaction, and a rule that rejects
 * deleting an authoritative decoder whose version is anything other than "0".
 */
package com.pelsavio.ds.loginspection.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.DeleteCommand;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

public class LogInspectionDecoderDeleteCommand extends DeleteCommand<Integer> {

    public LogInspectionDecoderDeleteCommand(Integer id, ILimitedContext context) {
        super(id, context);
    }

    public LogInspectionDecoderDeleteCommand(List<Integer> ids, ILimitedContext context) {
        super(ids, context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(LogInspectionPluginConstants.LOG_INSPECTION_DECODER_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected LogInspectionDecoder getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
        return LogInspectionDecoderPeer.retrieveByPK(id, transaction);
    }

    @Override
    protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws ValidationException {

        // Example: an authoritative decoder at version "3" is rejected, one at version "0" may be
        // deleted, and a non-authoritative decoder passes whatever its version; a null version
        // counts as not "0" because equals is called on the literal.
        if (((LogInspectionDecoder)deleteObject).isAuthoritative() && !("0".equals(((LogInspectionDecoder)deleteObject).getVersion()))) {
            throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.logInspectionDecoderNotAbleToDelete"));
        }
    }
}
