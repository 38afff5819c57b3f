/*
 * Saves one or more payload filters in a single transaction, with optional metadata rows, after
 * checking rights and validating them. The constructors fix the filter list and the isNew flag
 * that picks the create or update right, and the batch constructor always treats the save as an
 * update. transactionBody validates each filter, checks names, connection types, schedules and
 * rule contexts across the whole batch with count queries, then saves filters and metadata, writes
 * audit records and flags hosts that use any updated filter. After the transaction,
 * postTransactionBody pokes the host scheduler and alerts only when the save is not new.
 */
package com.pelsavio.ds.network.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.ISaveCommand;
import com.dranotix.manager.core.command.TransactionalCommand;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.db.VCPersistentObject;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.NetworkHostPeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Metadata;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.RuleContextPeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PayloadFilter2SaveCommand extends TransactionalCommand implements ISaveCommand {
  protected final static Log log = LogFactory.getLog(PayloadFilter2SaveCommand.class);

  /**
   * Taken from the single filter at construction and left false by the batch constructor; it
   * decides the right authorize demands and whether postTransactionBody runs its pokes.
   */
  private boolean isNew = false;
  private List<PayloadFilter2> payloadFilter2s = null;
  /**
   * Stays null when built from the list constructor, and savePayloadFilterMetadatas skips null, so
   * a batch saves no metadata.
   */
  private List<PayloadFilter2Metadata> payloadFilter2Metadatas = null;

  /**
   * When true, transactionBody fills an empty TBUID and version on each filter before validating
   * it.
   */
  private boolean isEditorMode = false;

  public PayloadFilter2SaveCommand(PayloadFilter2 payloadFilter2, boolean isEditorMode, ILimitedContext context) {
  super (context);
  // Wrapping the single filter in an immutable one-element list lets every step below loop over
  // one list for both the single and the batch case.
  this.payloadFilter2s = Collections.singletonList(payloadFilter2);
  this.isNew = payloadFilter2.isNew();
  // An empty list, so the metadata step loops over nothing unless the second constructor supplies
  // rows.
  this.payloadFilter2Metadatas = new ArrayList<PayloadFilter2Metadata>();

  this.isEditorMode = isEditorMode;
  }

  public PayloadFilter2SaveCommand(PayloadFilter2 payloadFilter2, List<PayloadFilter2Metadata> payloadFilter2Metadatas, boolean isEditorMode, ILimitedContext context) {
        super (context);
    this.payloadFilter2s = Collections.singletonList(payloadFilter2);
    this.isNew = payloadFilter2.isNew();
    this.payloadFilter2Metadatas = payloadFilter2Metadatas;

    this.isEditorMode = isEditorMode;
  }

  public PayloadFilter2SaveCommand(List<PayloadFilter2> payloadFilter2s, boolean isEditorMode, ILimitedContext context) {
  super (context);
  this.payloadFilter2s = payloadFilter2s;
  this.isEditorMode = isEditorMode;
  // Hard-coded false, so a batch, even of new filters, needs the update right and always triggers
  // the scheduler and alert pokes after commit.
  this.isNew = false;
  }

  @Override
  @Deprecated
  public PayloadFilter2 getSaved() {
    // Only the first element is returned; with several filters a debug line notes this, and
    // getSavedItems gives the whole list.
    if (log.isDebugEnabled() && payloadFilter2s.size() > 1)
    {
      log.debug(payloadFilter2s.size() + " filters saved but return first one");
    }
    return payloadFilter2s.get(0);
  }

  public List<PayloadFilter2> getSavedItems() {
  return payloadFilter2s;
  }

  public boolean isNew() {
  return isNew;
  }

  protected void authorize() throws AuthorizationException {
  // Create right for a new single filter, update right otherwise.
  Rights right = isNew() ? NetworkPluginConstants.PAYLOAD_FILTER_CREATE : NetworkPluginConstants.PAYLOAD_FILTER_UPDATE;

  if (!can(right)) throw new AuthorizationException();
  }

  protected void transactionBody(TNTransaction transaction) throws SQLException, Exception {
  try
  {
    for(PayloadFilter2 payloadFilter : payloadFilter2s)
    {
      if (isEditorMode)
      {
        // Defaults are filled before validate runs, so validation sees the filled values.
        setDefaultIfNeed(payloadFilter);
      }

      payloadFilter.setUserEdited(true);
      payloadFilter.validate(transaction);
    }

    // These batch checks run only after every filter passes its own validate, and all four throw
    // before any filter or metadata is saved.
    validatePayloadFiltersNameUniques(payloadFilter2s, transaction);
    validatePayloadFiltersConnectionType(payloadFilter2s, transaction);
    validatePayloadFiltersSchedules(payloadFilter2s, transaction);
    validatePayloadFiltersRuleContext(payloadFilter2s, transaction);

    // Filters are saved before their metadata, and auditing and host flagging come after both
    // saves.
    savePayloadFilters(payloadFilter2s, transaction);
    savePayloadFilterMetadatas(payloadFilter2Metadatas, transaction);
    auditRules(payloadFilter2s, transaction);

    notifyHostsPayloadFiltersBeenChanged(payloadFilter2s, transaction);
  } catch(Exception e) {
    // Validation errors are rethrown without logging; any other exception is logged and then
    // rethrown unchanged.
    if (!(e instanceof ValidationException))
      log.error("Unable to save: ", e);
    throw e;
  }
  }

  private void auditRules(List<PayloadFilter2> payloadFilters, TNTransaction transaction) throws SQLException {
  for(PayloadFilter2 payloadFilter : payloadFilters) {
      // Chooses the created or updated audit by each filter's isNew flag as it reads after the
      // save above.
      if (payloadFilter.isNew()) {
        payloadFilter.auditCreated(transaction);
      }
      else {
        payloadFilter.auditUpdated(transaction);
      }
    }
  }

  private void savePayloadFilterMetadatas(List<PayloadFilter2Metadata> payloadFilterMetadatas, TNTransaction transaction) throws SQLException {
  if (payloadFilterMetadatas != null){
        for (PayloadFilter2Metadata pfm : payloadFilterMetadatas){
          pfm.save(transaction);
        }
    }
  }

  private void savePayloadFilters(List<PayloadFilter2> payloadFilters, TNTransaction transaction) throws SQLException {
  for(PayloadFilter2 payloadFilter : payloadFilters) {
      payloadFilter.save(transaction);
    }   
  }

  private void notifyHostsPayloadFiltersBeenChanged(List<PayloadFilter2> payloadFilters, TNTransaction transaction) throws SQLException {
  // Only filters reporting not new contribute their IDs, and the set removes duplicates.
  Set<Integer> updatedPayloadIds = payloadFilters.stream().filter((PayloadFilter2 payloadFilter) -> !payloadFilter.isNew()).map(PayloadFilter2::getPayloadFilter2ID).collect(Collectors.toSet());

  // Returns early so the peer is never called with an empty ID array.
  if (updatedPayloadIds.isEmpty()) {
    return;
  }
  
  NetworkHostPeer.requireUpdateOnAllHostsUsingPayloadFilter2(updatedPayloadIds.toArray(new Integer[0]), transaction);
  }

  private void validatePayloadFiltersRuleContext(List<PayloadFilter2> payloadFilters, TNTransaction transaction) throws SQLException, ValidationException {
  Set<Integer> ruleContextIds = payloadFilters.stream().filter((PayloadFilter2 payloadFilter)-> payloadFilter.getRuleContextID() != null)
                       .map(PayloadFilter2::getRuleContextID).collect(Collectors.toSet());
  if (ruleContextIds.isEmpty()) {
    return;
  }

  // Counts stored rule contexts whose ID is in the distinct set of referenced IDs.
  Criteria cirteria = new Criteria().where("rulecontexts", "RuleContextID", Where.IN, Types.Type.INTEGER, ruleContextIds.toArray());
  int ruleContextCount = RuleContextPeer.doCount(cirteria, transaction);
  // A count below the set size means a referenced ID does not exist: IDs {3, 8} with only 3 stored
  // give 1, not 2, and the save fails.
  if (ruleContextCount != ruleContextIds.size()) {
    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidRuleContextID"));
  }
  }

  private void validatePayloadFiltersSchedules(List<PayloadFilter2> payloadFilters, TNTransaction transaction) throws SQLException, ValidationException {
  // Filters without a schedule are left out, and two filters sharing schedule 5 count it once, so
  // the query compares against distinct IDs.
  Set<Integer> scheduleIds = payloadFilters.stream().filter((PayloadFilter2 payloadFilter)-> payloadFilter.getScheduleID() != null)
              .map(PayloadFilter2::getScheduleID).collect(Collectors.toSet());
  if (scheduleIds.isEmpty()) {
    return;
  }

  Criteria criteria = new Criteria().where("schedules", "ScheduleID", Where.IN, Types.Type.INTEGER, scheduleIds.toArray());
  int scheduleCount = SchedulePeer.doCount(criteria, transaction);
  if (scheduleCount != scheduleIds.size()) {
    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidScheduleID"));
  }
  }

  private void validatePayloadFiltersConnectionType(List<PayloadFilter2> payloadFilters, TNTransaction transaction) throws SQLException, ValidationException {
  Set<Integer> connectTypeIds = payloadFilters.stream()
                    .filter((PayloadFilter2 payloadFilter)-> payloadFilter.getConnectionTypeID() != null)
                     .map(PayloadFilter2::getConnectionTypeID)
                     .collect(Collectors.toSet());
  if (connectTypeIds.isEmpty()) {
    return;
  }

  // Same existence check as for schedules and rule contexts, run against the connectiontypes
  // table.
  Criteria criteria = new Criteria().where("connectiontypes", "ConnectionTypeID", Where.IN, Types.INTEGER, connectTypeIds.toArray());
  int connectionTypeCount = ConnectionTypePeer.doCount(criteria, transaction);
  if (connectionTypeCount != connectTypeIds.size()) {
    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.invalidConnectionTypeNoSuch"));
  }
  }

  private void validatePayloadFiltersNameUniques(List<PayloadFilter2> payloadFilters, TNTransaction transaction)
    throws SQLException, ValidationException {
  // IDs of the batch's own filters, excluded from the database check below so a filter keeping its
  // own name is not treated as a clash.
  Set<Integer> payloadFilterIds = payloadFilters.stream()
                              .map(PayloadFilter2::getPayloadFilter2ID)
                              .collect(Collectors.toSet());

  Set<String> payloadFilterNames = payloadFilters.stream()
                             .map(VCPersistentObject::getName)
                             .collect(Collectors.toSet());

  // A repeated name inside the batch shrinks the set: names A, B, A give 2 against 3 filters, and
  // the save fails before any query.
  if (payloadFilters.size() != payloadFilterNames.size()) {
    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.payloadFilter2NameInUse"));
  }

  // Matches stored filters that carry any of the batch's names but are not themselves in the
  // batch.
  Criteria crit = new Criteria().where("Name", Where.IN,
                       Types.Type.VARCHAR, payloadFilterNames.toArray());
  crit.where(Where.AND, new Where("PayloadFilter2ID", Where.NOT_IN,
                  Types.Type.INTEGER, payloadFilterIds.toArray()));
  int duplicateNameCount = PayloadFilter2Peer.doCount(crit, transaction);
  // Any such row means a name is already taken by another filter.
  if (duplicateNameCount != 0) {
    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.payloadFilter2NameInUse"));
  }
  }

  private void setDefaultIfNeed(PayloadFilter2 payloadFilter) {
  // getTBUID must return a non-null string here; an empty one is replaced by a freshly generated
  // GUID string.
  if (payloadFilter.getTBUID().length() == 0)
    {
      payloadFilter.setTBUID(new GUIDGenerator().toString());
    }

    // An empty version becomes "0".
    if (payloadFilter.getVersion().length() == 0)
    {
      payloadFilter.setVersion("0");
    }
  }

    @Override
    protected void postTransactionBody() throws Exception {
    // Skipped for a new single filter; otherwise the host scheduler and alerts are poked once the
    // transaction has run.
    if (!isNew()) {
      pokeScheduler(JobScheduler.Type.HOST);
      Alerts.poke(this.context);
    }
  }
}
