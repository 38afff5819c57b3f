/*
 * Deletes one or more stateful filters by ID, requiring the delete right and refusing any filter
 * that a settings lookup finds still in use.
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.DeleteCommand;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.TNPersistentObject;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.StatefulFilter;
import com.pelsavio.ds.network.db.StatefulFilterPeer;
import com.pelsavio.ds.network.db.settings.NetworkSettingEditable;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.List;

public class StatefulFilterDeleteCommand extends DeleteCommand<Integer> {
  public StatefulFilterDeleteCommand(Integer id, ILimitedContext context) {
    super(id, context);
  }

  public StatefulFilterDeleteCommand(List<Integer> ids, ILimitedContext context) {
    super(ids, context);
  }

  @Override
  protected void authorize() throws AuthorizationException {
    if (!can(NetworkPluginConstants.STATEFUL_FILTER_DELETE)) {
      throw new AuthorizationException();
    }
  }

  @Override
  protected StatefulFilter getDeleteObject(Integer id, TNTransaction transaction) throws SQLException {
    return StatefulFilterPeer.retrieveByPK(id, transaction);
  }

  @Override
  protected void preDeleteValidation(TNPersistentObject deleteObject, TNTransaction transaction) throws ValidationException {
    // The ID comes from the loaded filter, not from the requested key.
    Integer id = ((StatefulFilter) deleteObject).getStatefulFilterID();

    try {
      // The filter ID is turned into the prefixed value stored for the global stateful
      // configuration assignment, and a non-empty list of settings using that value means the
      // filter is in use.
      String prefixedSystemSettingString = NetworkSettingEditable.TNSettingInfoGlobalStatefulConfigAssignment.getPrefixedSystemSettingString(id.toString());
      if (!Settings.settingUsingValue(prefixedSystemSettingString, true, true, false, transaction).isEmpty()) {
        throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.statefulFilterInUse"));
      }

    } catch (SQLException ex) {
      // A database error during the check is reported as the same in-use error, so deletion is
      // blocked whenever the check cannot complete.
      throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.statefulFilterInUse"));
    }
  }
}
