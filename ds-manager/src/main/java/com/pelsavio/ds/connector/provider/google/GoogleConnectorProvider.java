/*
 * Manages Google Cloud connectors. It stores each connector with its service account, pulls
 * projects and VM instances through a GoogleAPIClient, reconciles them with the stored rows, and
 * passes the resulting hosts to the host-updater service. A full sync runs syncConnector, then
 * sync, which pulls, groups by project and instance and calls persistSyncResult in one
 * transaction, then createSyncResult, which reads the committed rows back for the host updater.
 * Inline sync starts from metadata reported by an agent, resolves the project and connector, waits
 * for any running full-sync job, fetches one instance and inserts it under a per-instance database
 * lock. Both paths share machineTypeCache, and setLockProvider must run before inlineSync.
 */
package com.pelsavio.ds.connector.provider.google;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.cloudresourcemanager.model.Project;
import com.google.api.services.compute.model.AccessConfig;
import com.google.api.services.compute.model.AttachedDisk;
import com.google.api.services.compute.model.Instance;
import com.google.api.services.compute.model.MachineType;
import com.google.api.services.compute.model.Metadata;
import com.google.api.services.compute.model.NetworkInterface;
import com.google.api.services.compute.model.Tags;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IT0Connection;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.connector.common.ConnectorException;
import com.pelsavio.ds.connector.common.ConnectorExceptionErrorCode;
import com.pelsavio.ds.connector.common.ConnectorManager;
import com.pelsavio.ds.connector.common.ConnectorProviderType;
import com.pelsavio.ds.connector.common.IConnectorObject;
import com.pelsavio.ds.connector.common.IConnectorProvider;
import com.pelsavio.ds.connector.common.InstanceObject;
import com.pelsavio.ds.connector.common.integration.ConnectorHostGroupInfo;
import com.pelsavio.ds.connector.common.integration.ConnectorHostInfo;
import com.pelsavio.ds.connector.common.integration.ConnectorHostMetadataInfo;
import com.pelsavio.ds.connector.common.integration.ConnectorInfo;
import com.pelsavio.ds.connector.common.integration.ConnectorSyncResult;
import com.pelsavio.ds.connector.common.integration.ServiceIntegrator;
import com.pelsavio.ds.connector.common.job.DatabaseConnectorJobManager;
import com.pelsavio.ds.connector.common.job.IConnectorJob;
import com.pelsavio.ds.connector.common.job.IConnectorJobManager;
import com.pelsavio.ds.connector.common.job.JobStatus;
import com.pelsavio.ds.connector.common.job.JobType;
import com.pelsavio.ds.connector.common.lock.DatabaseLockProvider;
import com.pelsavio.ds.connector.common.telemetry.ConnectorDeleteTelemetryEvent;
import com.pelsavio.ds.connector.common.telemetry.ConnectorInlineSyncTelemetryEvent;
import com.pelsavio.ds.connector.common.telemetry.ConnectorResourceMappingTelemetryEvent;
import com.pelsavio.ds.connector.common.telemetry.ConnectorSyncTelemetryEvent;
import com.pelsavio.ds.connector.common.util.BeanUtilities;
import com.pelsavio.ds.connector.provider.google.agent.GoogleComputeInstanceMetadataHandler;
import com.pelsavio.ds.connector.provider.google.agent.IGoogleComputeInstanceMetadata;
import com.pelsavio.ds.connector.provider.google.db.GoogleComputeInstance;
import com.pelsavio.ds.connector.provider.google.db.GoogleComputeInstanceLabel;
import com.pelsavio.ds.connector.provider.google.db.GoogleComputeInstanceLabelPeer;
import com.pelsavio.ds.connector.provider.google.db.GoogleComputeInstancePeer;
import com.pelsavio.ds.connector.provider.google.db.GoogleComputeInstanceTag;
import com.pelsavio.ds.connector.provider.google.db.GoogleComputeInstanceTagPeer;
import com.pelsavio.ds.connector.provider.google.db.GoogleConnector;
import com.pelsavio.ds.connector.provider.google.db.GoogleConnectorPeer;
import com.pelsavio.ds.connector.provider.google.db.GoogleProject;
import com.pelsavio.ds.connector.provider.google.db.GoogleProjectPeer;
import com.pelsavio.ds.connector.provider.google.integration.ConnectorHostGCPDataInfo;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.utils.integration.ProxyConfiguration;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each provider instance owns its own machineTypeCache, so machine types fetched during one sync
 * are reused by later full and inline syncs that go through the same object. Stage timings are
 * reported through DSTelemetry, and database access goes through the peer classes of the db
 * package.
 */
public class GoogleConnectorProvider implements IConnectorProvider<GoogleConnectorObject> {
    protected static final Log log = LogFactory.getLog(GoogleConnectorProvider.class);

    /**
     * These are the only two metadata item keys that setMetadata copies onto a compute instance.
     * Any other instance metadata keys are ignored.
     */
    private static final String METADATA_INSTANCE_TEMPLATE = "instance-template";
    private static final String METADATA_CREATED_BY = "created-by";
    /**
     * Tenant 0 is the tenant ID passed to every settings lookup here: root URL, proxy and
     * inline-sync wait time. These values are therefore read from tenant 0 rather than from the
     * calling tenant.
     */
    private static final Integer TENANT_ID_T0 = 0;
    public static final String SETTING_KEY_GOOGLE_ROOT_URL = "settings.configuration.connector.google.googleRootUrl";
    public static final String SETTING_KEY_MANAGER_CLOUD_PROXY_ID = "settings.configuration.managerCloudProxyID";
    /**
     * These are the settings key and its default, in seconds, for how long inline sync keeps
     * polling a running full-sync job. getMaxInlineSyncWaitingTime passes 240 as the fallback.
     */
    public static final String SETTING_KEY_GOOGLE_INLINE_SYNC_MAX_WAIT_SECONDS = "settings.configuration.connector.inlineSyncMaxWaitSecond";
    public static final int SETTING_VALUE_GOOGLE_INLINE_SYNC_MAX_WAIT_SECONDS = 240;
    /**
     * The cache is keyed by the machine-type name taken from the instance URL, and the shown code
     * only ever adds entries. It is a concurrent map so that isCacheContainsAllMachineTypes and
     * the putAll into a pull result can read it without holding its monitor, while
     * retrieveMachineType writes to it inside synchronized(machineTypeCache).
     */
    private final Map<String, MachineType> machineTypeCache = new ConcurrentHashMap<>();
    /**
     * The lock provider is injected through setLockProvider and is used only by lockAndPersist.
     * inlineSync needs it to be set before it reaches that step.
     */
    private DatabaseLockProvider lockProvider;

    @Override
    public void setLockProvider(DatabaseLockProvider lockProvider) {
        this.lockProvider = lockProvider;
    }

    @Override
    public ConnectorProviderType getType() {
        return ConnectorProviderType.GOOGLE;
    }

    /**
     * The method returns a read-only view, not a copy, so machine types added later by a full sync
     * are visible through it. inlineSync passes this view as the machine-type lookup when it
     * builds a single instance.
     */
    protected Map<String, MachineType> getMachineTypeCache() {
        return Collections.unmodifiableMap(machineTypeCache);
    }

    @Override
    public List<GoogleConnectorObject> listConnector(ITNSession session) throws ConnectorException {
        // An empty Criteria selects every connector row visible to the session.
        return searchConnector(new Criteria(), session);
    }

    @Override
    public List<GoogleConnectorObject> searchConnector(Criteria criteria, ITNSession session) throws ConnectorException {
        List<GoogleConnectorObject> result = new ArrayList<>();
        try {
            List<GoogleConnector> connectorList = GoogleConnectorPeer.doSelect(criteria, session);
            connectorList.forEach(connector -> {
                try {
                    result.add(GoogleConnectorObject.fromGoogleConnector(connector, session));
                } catch (Exception e) {
                    log.error("Error while convert connector to connector object", e);
                }
            });
            return result;
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    @Override
    public GoogleConnectorObject addConnector(GoogleConnectorObject connectorObject, ITNSession session)
            throws ConnectorException {
        // Validation runs before the duplicate check because isServiceAccountDuplicated calls
        // extractServiceAccount to read the client email, which needs a well-formed account. Both
        // failures throw before anything is written.
        if (!connectorObject.validate()) {
            throw new ConnectorException("Wrong ServiceAccount format.", GoogleConnectorExceptionErrorCode.GOOGLE_SERVICE_ACCOUNT_INVALID_FORMAT);
        }
        if (isServiceAccountDuplicated(connectorObject, session)) {
            throw new ConnectorException("Duplicated ServiceAccount in database.",
                    GoogleConnectorExceptionErrorCode.GOOGLE_SERVICE_ACCOUNT_IS_DUPLICATED);
        }

        // Any failure from here on, including extraction or conversion, is wrapped as
        // SQL_RELATIVE_ERROR. The object is converted back from the inserted row, so the caller
        // receives whatever the insert populated on it.
        try {
            connectorObject.extractServiceAccount();
            GoogleConnector googleConnector =
                    connectorObject.toGoogleConnector(session);
            GoogleConnectorPeer.doInsert(googleConnector, session);
            return GoogleConnectorObject.fromGoogleConnector(googleConnector, session);
        } catch (Exception e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    @Override
    public GoogleConnectorObject getConnector(Integer connectorID, ITNSession session) throws ConnectorException {
        // Every exception, including one raised by converting the row, is wrapped as
        // SQL_RELATIVE_ERROR.
        try {
            GoogleConnector connector = GoogleConnectorPeer.retrieveByPK(connectorID, session);
            GoogleConnectorObject connectorObject =
                    GoogleConnectorObject.fromGoogleConnector(connector, session);
            return connectorObject;
        } catch (Exception e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    @Override
    public GoogleConnectorObject updateConnector(GoogleConnectorObject connectorObject, ITNSession session)
            throws ConnectorException {
        // The format and duplicate checks run only when the object carries a non-empty service
        // account. An update without one goes straight to the database write with no checks.
        if (!StringUtils.isEmpty(connectorObject.getServiceAccount())) {
            if (!connectorObject.validate()) {
                throw new ConnectorException("Wrong ServiceAccount format.", GoogleConnectorExceptionErrorCode.GOOGLE_SERVICE_ACCOUNT_INVALID_FORMAT);
            }
            if (isServiceAccountDuplicated(connectorObject, session)) {
                throw new ConnectorException("Duplicated ServiceAccount in database.",
                        GoogleConnectorExceptionErrorCode.GOOGLE_SERVICE_ACCOUNT_IS_DUPLICATED);
            }
        }

        try {
            GoogleConnector googleConnector =
                    connectorObject.toGoogleConnector(session);
            // The row is written first. The host updater is told afterwards, so a failure there
            // leaves the row updated while the caller still receives a ConnectorException.
            GoogleConnectorPeer.doUpdate(googleConnector, session);
            ConnectorInfo connector = createGoogleConnectorInfo(googleConnector);
            // The host updater receives only the identity built by createGoogleConnectorInfo (ID,
            // type, name and resource type), which lets it refresh fields such as the connector
            // name on its side.
            ServiceIntegrator.getHostUpdaterProvider().updateConnectorInfo(session, connector);
            return GoogleConnectorObject.fromGoogleConnector(googleConnector, session);
        } catch (Exception e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * Deletion runs in two timed stages, each with its own telemetry event. First the host updater
     * removes every host of this connector, then the provider's own project, instance, label, tag
     * and connector rows are deleted in one transaction. An ID that matches no row does nothing
     * and raises nothing. Only an SQLException is converted to a ConnectorException.
     */
    @Override
    public void deleteConnector(Integer connectorID, IContext context) throws ConnectorException {
        try {
            GoogleConnector googleConnector;
            // The connector is read in a short-lived connection that closes before the
            // host-updater call and the transaction. No connection is held open across the long
            // stages.
            try(ITNConnection connection = context.beginConnection()) {
                googleConnector = GoogleConnectorPeer.retrieveByPK(connectorID, connection);
            }
            if (googleConnector != null) {
                // This first stopwatch measures only the host-updater cleanup. It is reset and
                // reused for the table cleanup so that each event reports its own duration.
                StopWatch stopWatch = new StopWatch();
                stopWatch.start();
                ConnectorInfo connector = createGoogleConnectorInfo(googleConnector);
                ServiceIntegrator.getHostUpdaterProvider().deleteAllConnectorHosts(context, connector);
                stopWatch.stop();
                DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorDeleteTelemetryEvent.Builder()
                        .withConnectorType(ConnectorProviderType.GOOGLE)
                        .withConnectorID(connectorID)
                        .withStage(ConnectorDeleteTelemetryEvent.DeleteStage.CLEAN_DSM_TABLES)
                        .withTenantGuid(context.getTenantInfo().getTenantGUID())
                        .withDuration(stopWatch.getTime()));
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Deleted items in DSM for Google connector %d", connectorID));
                }

                stopWatch.reset();
                stopWatch.start();
                Map<String, String> metadata = new HashMap<>();
                int deletedProjectCount = 0;
                int deletedComputeInstanceCount = 0;
                int deletedComputeInstanceTagCount = 0;
                int deletedComputeInstanceLabelCount = 0;
                // Each count is taken inside the same transaction just before the matching delete,
                // so the metadata reports rows removed by this transaction. Child tables are
                // cleared before instances and projects, and projects before the connector row.
                try (ITNTransaction transaction = context.beginTransaction()) {
                    List<GoogleProject> projectList = GoogleProjectPeer.listByGoogleConnectorID(connectorID, transaction);
                    if(CollectionUtils.isNotEmpty(projectList)) {
                        List<Integer> projectIDs = projectList.stream().map(project -> project.getGoogleProjectID()).collect(Collectors.toList());
                        deletedProjectCount = projectIDs.size();
                        deletedComputeInstanceTagCount = GoogleComputeInstanceTagPeer.doCountByGoogleProjectIDs(projectIDs, transaction);
                        GoogleComputeInstanceTagPeer.doDeleteByGoogleProjectIDs(projectIDs, transaction);
                        deletedComputeInstanceLabelCount = GoogleComputeInstanceLabelPeer.doCountByGoogleProjectIDs(projectIDs, transaction);
                        GoogleComputeInstanceLabelPeer.doDeleteByGoogleProjectIDs(projectIDs, transaction);
                        deletedComputeInstanceCount = GoogleComputeInstancePeer.doCountByGoogleProjectIDs(projectIDs, transaction);
                        GoogleComputeInstancePeer.doDeleteByGoogleProjectIDs(projectIDs, transaction);
                        GoogleProjectPeer.doDeleteByGoogleProjectIDs(projectIDs, transaction);
                    }
                    // The connector row is deleted even when it owns no projects, because this
                    // statement sits outside the isNotEmpty branch.
                    GoogleConnectorPeer.doDelete(new Where("GoogleConnectorID", connectorID), transaction);
                    context.commit(transaction);
                }
                stopWatch.stop();

                metadata.put("deletedProjectCount", String.valueOf(deletedProjectCount));
                metadata.put("deletedComputeInstanceCount", String.valueOf(deletedComputeInstanceCount));
                metadata.put("deletedComputeInstanceTagCount", String.valueOf(deletedComputeInstanceTagCount));
                metadata.put("deletedComputeInstanceLabelCount", String.valueOf(deletedComputeInstanceLabelCount));
                // The metadata map carries the four counts as strings. For example, two projects
                // holding five instances report deletedProjectCount "2" and
                // deletedComputeInstanceCount "5".
                DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorDeleteTelemetryEvent.Builder()
                        .withConnectorType(ConnectorProviderType.GOOGLE)
                        .withConnectorID(connectorID)
                        .withStage(ConnectorDeleteTelemetryEvent.DeleteStage.CLEAN_DS_CONNECTOR_TABLES)
                        .withTenantGuid(context.getTenantInfo().getTenantGUID())
                        .withMetadata(metadata)
                        .withDuration(stopWatch.getTime()));
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Deleted %s projects and %s instances in ds-connector for Google connector %d",
                            deletedProjectCount, deletedComputeInstanceCount, connectorID));
                }
            }
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * The method checks that the service account can list projects, and that none of those
     * projects is already stored for another connector or, when adding a new connector, stored at
     * all.
     */
    @Override
    public void testConnection(GoogleConnectorObject connectorObject, ITNSession session) throws ConnectorException {
        // The builder receives the service account exactly as held by the object. sync, by
        // contrast, decrypts the stored column first.
        GoogleAPIClient.Builder builder = createClientBuiler(connectorObject.getServiceAccount());
        try (GoogleAPIClient client = builder.build()) {
            List<Project> projects = client.testConnection();
            verifyProjectsNotOverlapped(connectorObject, projects, session);
        } catch (Exception e) {
            // Every failure, including the overlap ConnectorException from
            // verifyProjectsNotOverlapped, goes through generateConnectorException. Errors flagged
            // as needing user action are logged at warn level without a stack trace, and all
            // others at error level with one.
            ConnectorException ce = GoogleConnectorUtilities.generateConnectorException(e);
            String msg = String.format("Error while test connection for connector %s serviceaccount:%s errorMessage:%s",
                    connectorObject.getName(), connectorObject.getClientEmail(), ce.getMessage());
            if (ce.isNeedUserAction()) {
                log.warn(msg);
            } else {
                log.error(msg, e);
            }
            throw ce;
        }
    }

    /**
     * A duplicate is another connector row with the same client email. For an update the
     * connector's own ID is excluded. For example, connector 7 saved again with its own email
     * finds no row, because GoogleConnectorID NOT_EQUAL 7 filters itself out.
     */
    private boolean isServiceAccountDuplicated(GoogleConnectorObject connectorObject, ITNSession session) throws ConnectorException {
        connectorObject.extractServiceAccount();
        String clientEmail = connectorObject.getClientEmail();
        Criteria criteria = new Criteria();
        criteria.where(new Where("ClientEmail", Where.Operator.EQUAL, Types.Type.VARCHAR, clientEmail));
        // A new object has a null ID, so the check matches every row with that email.
        if (connectorObject.getID() != null) {
            criteria.where(Where.AND, new Where("GoogleConnectorID", Where.Operator.NOT_EQUAL,
                    Types.Type.INTEGER, connectorObject.getID()));
        }
        try {
            List<GoogleConnector> result = GoogleConnectorPeer.doSelect(criteria, session);
            return !result.isEmpty();
        } catch (SQLException e) {
            log.error("Error while accessing DB.", e);
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * The project IDs returned by the API are matched against stored projects of every connector.
     * A new connector (null ID) fails on any match. An existing connector fails only on matches
     * owned by a different connector. Both failures carry GOOGLE_PROJECT_OVERLAPPED and a
     * comma-joined ID list as the extended message.
     */
    protected void verifyProjectsNotOverlapped(GoogleConnectorObject connectorObject, List<Project> projectsFromAPI, ITNSession session) throws SQLException, ConnectorException {
        List<String> projectIDList = projectsFromAPI.stream().map(project -> project.getProjectId()).collect(Collectors.toList());
        // Find already stored projects with the same project IDs.
        List<GoogleProject> existingProjects = GoogleProjectPeer.listByProjectIDs(projectIDList, session);
        // For example, a new connector whose account sees "p1" and "p2", where "p2" is already
        // stored, fails with the extended message "p2".
        if (connectorObject.getID() == null && !existingProjects.isEmpty()) {
            // This is a new adding connector and there are overlapping projectIDs.
            List<String> projectIDs = existingProjects.stream().map(project -> project.getProjectID()).collect(Collectors.toList());
            ConnectorException ex = new ConnectorException("Projects already exist : " + projectIDs.toString(),
                    GoogleConnectorExceptionErrorCode.GOOGLE_PROJECT_OVERLAPPED);
            // using extension message
            ex.setExtendedMessage(formatOverlappedProjectIDs(projectIDs));
            throw ex;
        }
        // For example, when connector 3 re-tests and "p1" is stored under connector 3 but "p2"
        // under connector 5, only "p2" is reported.
        if (connectorObject.getID() != null && !existingProjects.isEmpty()) {
            // This is an existing connector and there are existingProjects to verify.
            List<String> projectIDsOfAnotherConnector = existingProjects.stream().filter(
                            project -> !connectorObject.getID().equals(project.getGoogleConnectorID()))
                    .map(project -> project.getProjectID()).collect(Collectors.toList());
            if(!projectIDsOfAnotherConnector.isEmpty()) {
                // Project IDs already registered under another connector.
                ConnectorException ex = new ConnectorException("These project IDs already sync by another connector : " +
                        projectIDsOfAnotherConnector.toString(), GoogleConnectorExceptionErrorCode.GOOGLE_PROJECT_OVERLAPPED);
                // using extension message
                ex.setExtendedMessage(formatOverlappedProjectIDs(projectIDsOfAnotherConnector));
                throw ex;
            }
        }
    }

    /**
     * The IDs are joined with ", " in list order, so ["a", "b"] becomes "a, b" and an empty list
     * gives an empty string.
     */
    protected String formatOverlappedProjectIDs(List<String> projectIDs) {
        StringBuilder resourceMessage = new StringBuilder();
        resourceMessage.append(projectIDs.stream()
                .map(Object::toString)
                .collect(Collectors.joining(", ")));
        return resourceMessage.toString();
    }

    /**
     * The matching ID is derived entirely by GoogleComputeInstanceMetadataHandler from the version
     * and metadata text reported by the agent.
     */
    @Override
    public String constructMatchingIDFromInstanceMetadata(String metadataVersion, String metadata) throws ConnectorException {
        return GoogleComputeInstanceMetadataHandler.constructMatchingID(metadataVersion, metadata);
    }

    /**
     * The stored service account is decrypted with the tenant ID before any API call. The method
     * pulls from GCP, groups the results, persists them, and then publishes the completion event
     * and the resource-mapping telemetry. Any exception along the way is converted, tagged with
     * the connector's type, ID and name, reported as a sync-failed event and rethrown.
     */
    public void sync(GoogleConnector googleConnector, IContext context) throws ConnectorException {
        try {
            StopWatch stopWatchPull = new StopWatch();
            stopWatchPull.start();
            Integer connectorID = googleConnector.getGoogleConnectorID();
            // The builder is kept and later passed to persistSyncResult, so the deletion checks
            // can open a second client with the same credentials, proxy and root URL.
            GoogleAPIClient.Builder builder = createClientBuiler(
                    ServiceIntegrator.getCryptoProvider().decrypt(googleConnector.getServiceAccount(), context.getTenantInfo().getID()));
            // Only the pull is timed here. Persisting and publishing are timed separately inside
            // their own methods.
            GoogleAPIPullResult googleAPIPullResult = pullEntitiesFromGoogleAPI(googleConnector, builder);
            stopWatchPull.stop();
            DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorSyncTelemetryEvent.Builder()
                    .withConnectorType(ConnectorProviderType.GOOGLE)
                    .withConnectorID(connectorID)
                    .withStage(ConnectorSyncTelemetryEvent.SyncStage.PULL_FROM_CLOUD)
                    .withTenantGuid(context.getTenantInfo().getTenantGUID())
                    .withDuration(stopWatchPull.getTime()));
            if (log.isDebugEnabled()) {
                log.debug(String.format("Google connector %d finished pulling from GCP", connectorID));
            }

            // Group projects, instances, labels and tags by their IDs
            Map<String, GoogleProject> googleProjectByProjectID = new HashMap<>();
            // Instances are grouped by project ID string, while labels and tags are grouped by the
            // numeric GCP instance ID. persistInstanceLabel and persistInstanceTag match on that
            // ID, not on database row IDs.
            Map<String, List<GoogleComputeInstance>> googleComputeInstanceByProjectID = new HashMap<>();
            Map<Long, List<GoogleComputeInstanceLabel>> instanceLabelByInstanceID = new HashMap<>();
            Map<Long, List<GoogleComputeInstanceTag>> instanceTagByInstanceID = new HashMap<>();
            for (Map.Entry<Project, Map<String, List<Instance>>> projectEntry : googleAPIPullResult
                .getInstancesByProject().entrySet()) {
                Project project = projectEntry.getKey();
                Map<String, List<Instance>> instancesPerZone = projectEntry.getValue();

                GoogleProject googleProject = createGoogleProjectFromProject(project);
                googleProject.setGoogleConnectorID(connectorID);
                googleProjectByProjectID.put(googleProject.getProjectID(), googleProject);
                // computeIfAbsent is called before the zone loop, so a project with no instances
                // still maps to an empty list rather than null.
                List<GoogleComputeInstance> instances = googleComputeInstanceByProjectID
                    .computeIfAbsent(googleProject.getProjectID(), x -> new ArrayList<>());

                for (Map.Entry<String, List<Instance>> zoneEntry : instancesPerZone.entrySet()) {
                    List<Instance> instanceList = zoneEntry.getValue();
                    for (Instance instance : instanceList) {
                        // Each instance is built from the machine types copied into the pull
                        // result, which hold the whole cache after retrieveMachineType, not just
                        // this project's types.
                        GoogleComputeInstance computeInstance = createGoogleComputeInstanceFromInstance(instance, googleAPIPullResult.getMachineTypes());
                        instances.add(computeInstance);

                        // Get Instance Label from Instance
                        List<GoogleComputeInstanceLabel> instanceLabels = instanceLabelByInstanceID
                            .computeIfAbsent(instance.getId().longValue(), x -> new ArrayList<>());
                        // If the same GCP instance ID appeared twice, computeIfAbsent would return
                        // the existing list and both instances' labels would accumulate in it.
                        // Tags below are handled the same way.
                        instanceLabels.addAll(createGoogleComputeInstanceLabel(instance));

                        // Get Instance Tag from Instance
                        List<GoogleComputeInstanceTag> instanceTags = instanceTagByInstanceID
                            .computeIfAbsent(instance.getId().longValue(), x -> new ArrayList<>());
                        instanceTags.addAll(createGoogleComputeInstanceTag(instance));
                    }
                }
            }

            // Persisting happens in one transaction inside persistSyncResult. The events below run
            // only after it returns without an exception.
            persistSyncResult(googleConnector, context, googleProjectByProjectID, googleComputeInstanceByProjectID, instanceLabelByInstanceID, instanceTagByInstanceID, googleAPIPullResult, builder);
            if (log.isDebugEnabled()) {
                log.debug(String.format("Google connector %d finished adjusting ds-connector tables",
                        connectorID));
            }

            // Publishing failures are logged inside publishSyncCompletedEvents and not thrown, so
            // a completed persist is not reported as a failed sync.
            publishSyncCompletedEvents(context, connectorID, googleAPIPullResult);
            publishResourceMappingTelemetry(context, connectorID, googleComputeInstanceByProjectID);
        } catch (Exception e) {
            // ConnectorExceptions raised inside the try are also passed through
            // generateConnectorException before the connector details are attached.
            ConnectorException ce = GoogleConnectorUtilities.generateConnectorException(e);
            ce.setConnectorType(ConnectorProviderType.GOOGLE);
            ce.setConnectorID(googleConnector.getGoogleConnectorID());
            ce.setConnectorName(googleConnector.getName());
            publishSyncFailedEvent(googleConnector, context, ce);
            throw ce;
        }

    }

    /**
     * The method counts instances whose CPU count is null or whose operating system is empty
     * across all projects, and publishes one event per non-zero count. The distinct machine-type
     * names behind unknown CPU counts appear only in the debug log. For example, three instances
     * of one unmatched type give a count of 3 and a single name.
     */
    private void publishResourceMappingTelemetry(IContext context, Integer connectorID, Map<String, List<GoogleComputeInstance>> googleComputeInstanceByProjectID) {
        int unknownCPUCount = 0;
        int unknownOSCount = 0;
        Set<String> machineTypesOfUnknownCPUCount = new HashSet<>();
        for (List<GoogleComputeInstance> instanceList : googleComputeInstanceByProjectID.values()) {
            for (GoogleComputeInstance instance : instanceList) {
                if (instance.getCPUCount() == null) {
                    unknownCPUCount++;
                    machineTypesOfUnknownCPUCount.add(instance.getMachineType());
                }
                if (StringUtils.isEmpty(instance.getOperatingSystem())) {
                    unknownOSCount++;
                }
            }
        }
        // No event is sent when every instance has a CPU count. The same applies to the OS check
        // below.
        if (unknownCPUCount != 0) {
            DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorResourceMappingTelemetryEvent.EventBuilder()
                    .withConnectorType(ConnectorProviderType.GOOGLE)
                    .withConnectorID(connectorID)
                    .withType(ConnectorResourceMappingTelemetryEvent.Type.CPU_COUNT_UNKNOWN)
                    .withTenantGuid(context.getTenantInfo().getTenantGUID())
                    .withCount(Long.valueOf(unknownCPUCount)));
            if (log.isDebugEnabled()) {
                String message = String.format("Could not matches CPU count from machine-types: %s",
                        StringUtils.join(machineTypesOfUnknownCPUCount.toArray(), ","));
                log.debug(message);
            }
        }
        if (unknownOSCount != 0) {
            DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorResourceMappingTelemetryEvent.EventBuilder()
                    .withConnectorType(ConnectorProviderType.GOOGLE)
                    .withConnectorID(connectorID)
                    .withType(ConnectorResourceMappingTelemetryEvent.Type.OS_TYPE_UNKNOWN)
                    .withTenantGuid(context.getTenantInfo().getTenantGUID())
                    .withCount(Long.valueOf(unknownOSCount)));
        }
    }

    /**
     * A failure to publish is logged at warn level and swallowed, so sync rethrows the original
     * ConnectorException rather than this one.
     */
    private void publishSyncFailedEvent(GoogleConnector googleConnector, IContext context,
            ConnectorException ce) {
        String errMsg;
        try (ITNConnection con = context.beginConnection()) {
            // A null exception message is replaced by an empty string before it reaches the event
            // provider.
            String message = ce.getMessage() == null ? "" : ce.getMessage();
            IConnectorObject connectorObject = getConnector(googleConnector.getGoogleConnectorID(), con);
            ServiceIntegrator.getEventProvider().publishConnectorSyncFailedEvent(connectorObject, con,
                connectorObject.getName(), message);
        } catch (Exception ex) {
            errMsg = String.format("Unable to publish sync-failed event for ConnectorType:%d ID:%d ",
                ConnectorProviderType.GOOGLE.getTypeCode(), googleConnector.getGoogleConnectorID());
            log.warn(errMsg, ex);
        }
    }

    /**
     * The method sends a finished event when no project failed, and a warning event carrying the
     * aggregated API errors otherwise. Any Throwable is caught and logged. The PUBLISH_EVENT
     * telemetry is sent in every case, with the time spent trying.
     */
    private void publishSyncCompletedEvents(IContext context, Integer connectorID, GoogleAPIPullResult googleAPIPullResult) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        String errMsg;
        try(ITNConnection con = context.beginConnection()) {
            IConnectorObject connectorObject = getConnector(connectorID, con);
            if (googleAPIPullResult.getFailedProjects().isEmpty()) {
                ServiceIntegrator.getEventProvider().publishConnectorSyncFinishedEvent(connectorObject, con,
                        connectorObject.getName());
            } else {
                String aggregatedErrorMessage = GoogleConnectorUtilities.formatGoogleResponseExceptionMessages(googleAPIPullResult.getFailedProjects());
                ServiceIntegrator.getEventProvider().publishConnectorSyncWarningEvent(connectorObject, con,
                        connectorObject.getName(), aggregatedErrorMessage);
            }
            if (log.isDebugEnabled()) {
                String msg = String.format("Published sync-sucessful event for ConnectorType:%d ID:%d ",
                        ConnectorProviderType.GOOGLE.getTypeCode(), connectorID);
                log.debug(msg);
            }
        } catch (Throwable t) {
            // This catch covers the connection, the connector lookup and both publish calls.
            errMsg = String.format("Unable to publish sync-sucessful event for ConnectorType:%d ID:%d ",
                ConnectorProviderType.GOOGLE.getTypeCode(), connectorID);
            log.warn(errMsg, t);
        }
        // The stopwatch stops after the catch, so the reported duration includes a failed attempt.
        stopWatch.stop();
        DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorSyncTelemetryEvent.Builder()
                .withConnectorType(ConnectorProviderType.GOOGLE)
                .withConnectorID(connectorID)
                .withStage(ConnectorSyncTelemetryEvent.SyncStage.PUBLISH_EVENT)
                .withTenantGuid(context.getTenantInfo().getTenantGUID())
                .withDuration(stopWatch.getTime()));
    }

    protected GoogleAPIPullResult pullEntitiesFromGoogleAPI(GoogleConnector googleConnector, GoogleAPIClient.Builder builder) throws IOException, URISyntaxException {
        GoogleAPIPullResult googleAPIPullResult = new GoogleAPIPullResult();
        try(GoogleAPIClient client =  builder.build()) {
            List<Project> projects = client.listProjects();
            googleAPIPullResult.setAllProjects(projects);
            for(Project project: projects) {
                if (GoogleConnectorUtilities.isAutoGeneratedProjectID(project.getProjectId())) {
                    googleAPIPullResult.addAutoGeneratedProjects(project);
                    continue;
                }

                try {
                    // Machine types are resolved before putInstances, so an error while fetching
                    // them leaves the project without an entry in instancesByProject.
                    Map<String, List<Instance>> instances = client.listInstances(project);
                    retrieveMachineType(googleAPIPullResult, client, project, instances);
                    googleAPIPullResult.putInstances(project, instances);
                } catch (GoogleJsonResponseException googleException){
                    // Do not interrupt the whole workflow due to API exception based on only 1 projects
                    googleAPIPullResult.putFailedProject(project, googleException);
                }
            }
            if(log.isDebugEnabled()) {
                logInstanceCountPerProject(googleConnector, googleAPIPullResult);
            }
        }

        // This logging and the failure summary run after the client is closed and only read the
        // pull result.
        logAutoGeneratedProjects(googleConnector, googleAPIPullResult.getAutoGeneratedProjects());

        // The summary is logged at info level, not as an error, because partial failures are
        // reported to users through the warning event instead.
        if (!googleAPIPullResult.getFailedProjects().isEmpty()) {
            String aggregatedErrorMessage =
                GoogleConnectorUtilities.formatGoogleResponseExceptionMessages(googleAPIPullResult.getFailedProjects());
            String msg = String.format("Service account %s has total %d projects. However, following projects "
                + "generate API errors:%n%s", googleConnector.getClientEmail(),
                googleAPIPullResult.getAllProjects().size(), aggregatedErrorMessage);
            log.info(msg);
        }

        return googleAPIPullResult;
    }

    /**
     * The count is logged at info level. The per-project ID, number and parent ID are built only
     * when debug logging is on.
     */
    protected void logAutoGeneratedProjects(GoogleConnector googleConnector, List<Project> autoGeneratedProjects) {
        if (!autoGeneratedProjects.isEmpty()) {
            String msg = String.format("Auto generated GCP project(s) count : %d. These projects are skipped from service account sync %s.",
                    autoGeneratedProjects.size(), googleConnector.getClientEmail());
            log.info(msg);
            // A missing parent is written as an empty string.
            if (log.isDebugEnabled()) {
                StringBuffer sb = new StringBuffer();
                sb.append("Auto generated GCP Projects:").append(System.lineSeparator());
                for (Project project : autoGeneratedProjects) {
                    String str = String.format("ID:%s Number:%d ParentID:%s %s",
                            project.getProjectId(),
                            project.getProjectNumber(),
                            project.getParent() == null ? "" : project.getParent().getId(),
                            System.lineSeparator());
                    sb.append(str);
                }
                log.debug(sb.toString());
            }
        }
    }

    // Machine types are cached so that the GCP machine-types API is only called for types not seen before.
    // The cache is shared by inline-sync and full-sync.
    protected void retrieveMachineType(GoogleAPIPullResult googleAPIPullResult, GoogleAPIClient client, Project project,
                                      Map<String, List<Instance>> instances) throws IOException {
        // The check is double-checked: the unlocked pass avoids the monitor when nothing is
        // missing, and the recheck under the lock lets a thread that waited behind another fetch
        // skip the API call. For example, with cached "n1-standard-1" and instances using only
        // that type plus a custom type, no call is made.
        if (!isCacheContainsAllMachineTypes(instances)) {
            synchronized (machineTypeCache) {
                // The set is recomputed under the lock because another thread may have filled the
                // cache while this one waited.
                Set<String> machineTypesMissing = machineTypesMissingInCache(instances);
                // Ensuring threads already waiting at the previous synchronized block has noop
                if (CollectionUtils.isNotEmpty(machineTypesMissing)) {
                    String msg = String.format("These MachineTypes don't reside in cache: %s. Retrieving from GCP API and aggregate " +
                            "into cache.", StringUtils.join(machineTypesMissing.toArray(), ","));
                    log.info(msg);
                    machineTypeCache.putAll(client.listMachineTypes(project));
                }
            }
        }
        // The full cache is copied into this pull result, so later lookups by
        // createGoogleComputeInstanceFromInstance see types learned from other projects and
        // earlier syncs.
        googleAPIPullResult.getMachineTypes().putAll(machineTypeCache);
    }

    /**
     * An empty instance map yields an empty missing set, so the method returns true and no API
     * call is made.
     */
    private boolean isCacheContainsAllMachineTypes(Map<String, List<Instance>> instances) {
        return CollectionUtils.isEmpty(machineTypesMissingInCache(instances));
    }

    /**
     * The method collects the distinct machine-type names taken from instance URLs, leaves out
     * custom types, and removes the names already cached. For example, names {a, b, custom} with a
     * cached give {b}.
     */
    private Set<String> machineTypesMissingInCache(Map<String, List<Instance>> instances) {
        Set<String> machineTypes = new HashSet<String>();
        for (List<Instance> instanceList : instances.values()) {
            for (Instance instance : instanceList) {
                String machineTypeName = GoogleConnectorUtilities.getMachineTypeNameFromURL(instance.getMachineType());
                if (!GoogleConnectorUtilities.isCustomMachineType(machineTypeName)) {
                    // Custom machine types are non-cachable since they are determined from the Machine Type name
                    machineTypes.add(machineTypeName);
                }
            }
        }
        // Subtracting the key set removes the cached names from this local set only. The cache
        // itself is not changed.
        machineTypes.removeAll(machineTypeCache.keySet());
        return machineTypes;
    }

    /**
     * Instance counts are summed over all zones of each project and logged once per project. The
     * caller runs this only when debug logging is on.
     */
    private void logInstanceCountPerProject(GoogleConnector googleConnector, GoogleAPIPullResult pullResult) {
        Map<Project, Map<String, List<Instance>>> instanceListByProjectsAndZones = pullResult.getInstancesByProject();
        for (Map.Entry<Project, Map<String, List<Instance>>> entry : instanceListByProjectsAndZones.entrySet()) {
            Project project = entry.getKey();
            int numberOfInstances = 0;
            Map<String, List<Instance>> zoneInstances = entry.getValue();
            for (Map.Entry<String, List<Instance>> zoneEntry : zoneInstances.entrySet()) {
                List<Instance> instances = zoneEntry.getValue();
                numberOfInstances += instances.size();
            }

            log.debug("ConnectorID:" + googleConnector.getGoogleConnectorID() + " Project:" + project.getProjectId() +
                    " fetched " + numberOfInstances + " VM instances.");
        }
    }

    /**
     * Only the project ID, number and name are copied. The connector ID is set by the caller, and
     * the database project ID comes from storage.
     */
    protected GoogleProject createGoogleProjectFromProject(Project project) {
        GoogleProject googleProject = new GoogleProject();
        googleProject.setProjectID(project.getProjectId());
        googleProject.setProjectNumber(project.getProjectNumber());
        googleProject.setProjectName(project.getName());
        return googleProject;
    }

    /**
     * The numeric GCP ID is stored as instanceID, the zone name is cut from the zone URL, and the
     * creation time is parsed from the API timestamp string. OS, network, metadata and
     * machine-type fields are then filled by the helpers below. Each helper leaves its fields
     * unset when the API data is absent.
     */
    protected GoogleComputeInstance createGoogleComputeInstanceFromInstance(Instance instance, Map<String, MachineType> machineTypes) {
        GoogleComputeInstance computeInstance = new GoogleComputeInstance();
        computeInstance.setInstanceID(instance.getId().longValue());
        computeInstance.setInstanceName(instance.getName());
        computeInstance.setStatus(instance.getStatus());
        computeInstance.setZoneName(GoogleConnectorUtilities.getZoneName(instance.getZone()));
        computeInstance.setCreationTime(GoogleConnectorUtilities.parseTimestampStr(instance.getCreationTimestamp()));
        // Set Operating System
        setOperatingSystem(instance, computeInstance);
        // Set Network information
        setNetworkInformation(instance, computeInstance);
        setMetadata(instance, computeInstance);
        // Set other instance type information
        setMachineTypeInformation(machineTypes, instance, computeInstance);
        return computeInstance;
    }

    /**
     * Only the two known keys are copied. If a key repeats, the later item overwrites the earlier
     * value.
     */
    private void setMetadata(Instance instance, GoogleComputeInstance computeInstance) {
        Metadata metadata = instance.getMetadata();
        if (metadata.getItems() != null) {
            for (Metadata.Items items : metadata.getItems()) {
                if (METADATA_INSTANCE_TEMPLATE.equals(items.getKey())) {
                    computeInstance.setInstanceTemplate(items.getValue());
                } else if (METADATA_CREATED_BY.equals(items.getKey())) {
                    computeInstance.setCreatedBy(items.getValue());
                }
            }
        }
    }

    /**
     * Interfaces are visited in order, so the private IP of the last interface wins. The public IP
     * is the last non-null NAT IP seen across all interfaces, and it stays unset when no access
     * config has one.
     */
    private void setNetworkInformation(Instance instance, GoogleComputeInstance googleInstance) {
        List<NetworkInterface> networkInterfaces = instance.getNetworkInterfaces();
        if (networkInterfaces != null) {
            for (NetworkInterface networkInterface : networkInterfaces) {
                // Each interface overwrites the private IP, including with a null network IP.
                googleInstance.setPrivateIP(networkInterface.getNetworkIP());
                List<AccessConfig> configs = networkInterface.getAccessConfigs();
                if (configs != null) {
                    for (AccessConfig config : configs) {
                        // Access configs without a NAT IP are skipped, so they never clear an
                        // earlier public IP.
                        if (config.getNatIP() != null) {
                            googleInstance.setPublicIP(config.getNatIP());
                        }
                    }
                }
            }
        }
    }

    /**
     * Each label that passes the format check becomes a row carrying the GCP instance ID, so
     * persistInstanceLabel can match it to the stored instance later. Invalid labels are logged at
     * warn level and dropped. An instance without labels gives an empty list.
     */
    protected List<GoogleComputeInstanceLabel> createGoogleComputeInstanceLabel(Instance instance) {
        List<GoogleComputeInstanceLabel> instanceLabels = new ArrayList<>();
        Map<String, String> labels = instance.getLabels();
        if (labels != null) {
            for (Map.Entry<String, String> entry : labels.entrySet()) {
                // Key and value are checked together, so a good key with a rejected value drops
                // the whole label.
                if (GoogleConnectorUtilities.isValidGoogleComputeInstanceLabelFormat(entry.getKey(), entry.getValue())) {
                    GoogleComputeInstanceLabel label = new GoogleComputeInstanceLabel();
                    label.setInstanceID(instance.getId().longValue());
                    label.setKey(entry.getKey());
                    label.setValue(entry.getValue());
                    instanceLabels.add(label);
                } else {
                    log.warn("Invalid Label format, key is " + entry.getKey() + ", val is " + entry.getValue());
                }
            }
        }
        return instanceLabels;
    }

    /**
     * The method mirrors label creation for network tags. Each valid tag string becomes a row
     * carrying the GCP instance ID, and invalid ones are logged and skipped. Missing tags or a
     * null item list give an empty list.
     */
    protected List<GoogleComputeInstanceTag> createGoogleComputeInstanceTag(Instance instance) {
        List<GoogleComputeInstanceTag> instanceTags = new ArrayList<>();
        Tags tags = instance.getTags();
        if (tags != null) {
            List<String> tagItems = tags.getItems();
            if (tagItems != null) {
                for (int i = 0; i < tagItems.size(); i++) {
                    if (GoogleConnectorUtilities.isValidGoogleComputeInstanceTagFormat(tagItems.get(i))) {
                        GoogleComputeInstanceTag tag = new GoogleComputeInstanceTag();
                        tag.setInstanceID(instance.getId().longValue());
                        tag.setTag(tagItems.get(i));
                        instanceTags.add(tag);
                    }  else {
                        log.warn("Invalid Tag format : " + tagItems.get(i));
                    }
                }
            }
        }
        return instanceTags;
    }


    /**
     * The method reconciles the pulled projects, instances, labels and tags with the stored rows
     * of this connector inside one transaction. Projects are handled first, then instances, then
     * labels and tags. The counts for each kind go into the ADJUST_DS_CONNECTOR_TABLES telemetry,
     * which is sent only after the commit. The two maps passed in are changed by
     * removeDuplicatedProjectsBetweenConnectors.
     */
    protected void persistSyncResult(GoogleConnector googleConnector, IContext context, Map<String, GoogleProject> googleProjectByProjectID, Map<String, List<GoogleComputeInstance>> googleComputeInstanceByProjectID, Map<Long, List<GoogleComputeInstanceLabel>> incomingInstanceLabelsMapByInstanceID, Map<Long, List<GoogleComputeInstanceTag>> incomingInstanceTagsMapByInstanceID, GoogleAPIPullResult googleAPIPullResult, GoogleAPIClient.Builder apiClientBuilder) throws SQLException, ConnectorException {
        StopWatch stopWatchSave = new StopWatch();
        stopWatchSave.start();
        Map<String, String> metadata = new HashMap<>();
        Integer connectorID = googleConnector.getGoogleConnectorID();
        try (ITNTransaction transaction = context.beginTransaction()) {
            // Projects already owned by another connector are removed from both incoming maps
            // before the diff, so they are neither created nor updated under this connector.
            removeDuplicatedProjectsBetweenConnectors(connectorID, transaction, googleProjectByProjectID, googleComputeInstanceByProjectID);

            // Existing rows are read within the transaction. identifyBeanChanges splits them
            // against the pulled projects into created, modified, deleted and identical lists.
            List<GoogleProject> existingProjects = GoogleProjectPeer.listByGoogleConnectorID(connectorID, transaction);
            Collection<GoogleProject> fromAPIProjects = googleProjectByProjectID.values();
            BeanUtilities.BeanChange<GoogleProject> projectChanges =
                BeanUtilities.identifyBeanChanges(GoogleProject.class, existingProjects, fromAPIProjects);
            // A missing project is deleted only if its pull did not fail for a reason other than
            // API-not-enabled and the API confirms it is no longer visible. For example, three
            // missing projects with one confirmed gone give one deletion and a skippedProjectCount
            // of 2.
            Set<Integer> deletedProjectIDs =
                verifyProjectEligibleForDeletion(connectorID, projectChanges.getDeleted(), googleAPIPullResult, apiClientBuilder);
            // The skipped projects keep their rows, but they are also left out of projectToProcess
            // below, so their stored instances stay as they were.
            int skippedProjectCount = projectChanges.getDeleted().size() - deletedProjectIDs.size();

            // Labels and tags are counted and deleted before instances, and instances before the
            // project rows, all by project ID.
            int deletedLabelCountInDeletedProjects =
                GoogleComputeInstanceLabelPeer.doCountByGoogleProjectIDs(deletedProjectIDs, transaction);
            GoogleComputeInstanceLabelPeer.doDeleteByGoogleProjectIDs(deletedProjectIDs, transaction);
            int deletedTagCountInDeletedProjects =
                GoogleComputeInstanceTagPeer.doCountByGoogleProjectIDs(deletedProjectIDs, transaction);
            GoogleComputeInstanceTagPeer.doDeleteByGoogleProjectIDs(deletedProjectIDs, transaction);
            int deletedComputeInstanceCountInDeletedProjects = GoogleComputeInstancePeer.doCountByGoogleProjectIDs(deletedProjectIDs, transaction);
            GoogleComputeInstancePeer.doDeleteByGoogleProjectIDs(deletedProjectIDs, transaction);
            GoogleProjectPeer.doDeleteByGoogleProjectIDs(deletedProjectIDs, transaction);

            // Modified projects are written in one update. Created projects are saved one by one
            // here, before the instance loop below reads each project's GoogleProjectID.
            List<GoogleProject> updatedGoogleProjects = projectChanges.getModified();
            GoogleProjectPeer.doUpdate(updatedGoogleProjects, transaction);
            List<GoogleProject> createdGoogleProjects = projectChanges.getCreated();
            // The connector ID is set again here because the created beans come from
            // identifyBeanChanges.
            for (GoogleProject googleProject : createdGoogleProjects) {
                googleProject.setGoogleConnectorID(connectorID);
                googleProject.save(transaction);
            }
            metadata.put("deletedProjectCount", String.valueOf(deletedProjectIDs.size()));
            metadata.put("updatedProjectCount", String.valueOf(updatedGoogleProjects.size()));
            metadata.put("createdProjectCount", String.valueOf(createdGoogleProjects.size()));
            metadata.put("skippedProjectCount", String.valueOf(skippedProjectCount));

            List<GoogleComputeInstance> createdComputeInstances = new ArrayList<>();
            List<GoogleComputeInstance> deletedComputeInstances = new ArrayList<>();
            List<GoogleComputeInstance> modifiedComputeInstances = new ArrayList<>();
            List<GoogleComputeInstance> identicalComputeInstances = new ArrayList<>();
            // Merge all projects that have something to process
            List<GoogleProject> projectToProcess = new ArrayList<>();
            // The projects to process are the updated, created and identical ones. Deleted and
            // skipped projects are left out.
            projectToProcess.addAll(updatedGoogleProjects);
            projectToProcess.addAll(createdGoogleProjects);
            projectToProcess.addAll(projectChanges.getIdentical());
            for (GoogleProject googleProject : projectToProcess) {
                String projectID = googleProject.getProjectID();
                List<GoogleComputeInstance> fromAPIComputeInstances = googleComputeInstanceByProjectID
                    .get(projectID);
                // The stored instances of each project are read within the transaction and
                // compared with that project's pulled list. The changes are gathered across all
                // projects and written in batches after the loop.
                List<GoogleComputeInstance> existingComputeInstances =
                    GoogleComputeInstancePeer.listByGoogleProjectID(googleProject.getGoogleProjectID(), transaction);
                BeanUtilities.BeanChange<GoogleComputeInstance> computeInstanceChanges = BeanUtilities.identifyBeanChanges
                    (GoogleComputeInstance.class, existingComputeInstances, fromAPIComputeInstances);
                // New instances are linked to the database ID of their project. The modified and
                // deleted beans come from storage and already have it.
                for (GoogleComputeInstance computeInstance : computeInstanceChanges.getCreated()) {
                    computeInstance.setGoogleProjectID(googleProject.getGoogleProjectID());
                    createdComputeInstances.add(computeInstance);
                }
                log.debug("createdComputeInstances.size = " + createdComputeInstances.size());
                deletedComputeInstances.addAll(computeInstanceChanges.getDeleted());
                log.debug("deletedComputeInstances.size = " + deletedComputeInstances.size());
                modifiedComputeInstances.addAll(computeInstanceChanges.getModified());
                log.debug("modifiedComputeInstances.size = " + modifiedComputeInstances.size());
                identicalComputeInstances.addAll(computeInstanceChanges.getIdentical());
                log.debug("identicalComputeInstances.size = " + identicalComputeInstances.size());
            }
            // Instances are inserted and updated before the label and tag passes. Those passes
            // list stored instances by project, so newly inserted instances are picked up and
            // receive their labels and tags.
            GoogleComputeInstancePeer.doBatchInsert(createdComputeInstances, transaction);
            GoogleComputeInstancePeer.doUpdate(modifiedComputeInstances, transaction);
            // Deleted instances are identified by their database row ID. Their labels and tags are
            // counted and removed by that ID before the instance rows themselves.
            List<Long> deletedComputeInstanceIDs = deletedComputeInstances.stream().map(GoogleComputeInstance::getGoogleComputeInstanceID).collect(Collectors.toList());
            int deletedLabelCountInDeletedInstances = GoogleComputeInstanceLabelPeer.doCountByGoogleComputeInstanceIDs(deletedComputeInstanceIDs, transaction);
            GoogleComputeInstanceLabelPeer.doDeleteByGoogleComputeInstanceIDs(deletedComputeInstanceIDs, transaction);
            int deletedTagCountInDeletedInstances = GoogleComputeInstanceTagPeer.doCountByGoogleComputeInstanceIDs(deletedComputeInstanceIDs, transaction);
            GoogleComputeInstanceTagPeer.doDeleteByGoogleComputeInstanceIDs(deletedComputeInstanceIDs, transaction);

            GoogleComputeInstancePeer.doDeleteByGoogleComputeInstanceIDs(deletedComputeInstanceIDs, transaction);

            metadata.put("createdComputeInstanceCount", String.valueOf(createdComputeInstances.size()));
            metadata.put("updatedComputeInstanceCount", String.valueOf(modifiedComputeInstances.size()));
            // The deleted-instance count adds the instances removed one by one here to those
            // removed with whole projects earlier.
            metadata.put("deletedComputeInstanceCount", String.valueOf(deletedComputeInstanceIDs.size() + deletedComputeInstanceCountInDeletedProjects));

            // Gathering Label/Tag stats
            BeanUtilities.BeanChangeStatistics labelChangeStatisticsOfInstances = persistInstanceLabel(projectToProcess, incomingInstanceLabelsMapByInstanceID, transaction);
            metadata.put("createdComputeInstanceLabelCount", String.valueOf(labelChangeStatisticsOfInstances.getCreatedBeanNums()));
            metadata.put("updatedComputeInstanceLabelCount", String.valueOf(labelChangeStatisticsOfInstances.getModifiedBeanNums()));
            metadata.put("deletedComputeInstanceLabelCount",
                    String.valueOf(labelChangeStatisticsOfInstances.getDeletedBeanNums() +
                            deletedLabelCountInDeletedProjects + deletedLabelCountInDeletedInstances));
            // Tag statistics report only created and deleted counts, because persistInstanceTag
            // tracks no modifications.
            BeanUtilities.BeanChangeStatistics tagChangeStatisticsOfInstances = persistInstanceTag(projectToProcess, incomingInstanceTagsMapByInstanceID, transaction);
            metadata.put("createdComputeInstanceTagCount", String.valueOf(tagChangeStatisticsOfInstances.getCreatedBeanNums()));
            metadata.put("deletedComputeInstanceTagCount", String.valueOf(tagChangeStatisticsOfInstances.getDeletedBeanNums() +
                    deletedTagCountInDeletedProjects + deletedTagCountInDeletedInstances));

            // The single commit covers every project, instance, label and tag change above. An
            // exception before it propagates without reaching the commit.
            context.commit(transaction);
        }
        stopWatchSave.stop();

        // Telemetry is sent only after the transaction block completes. Its duration covers
        // reading, diffing and writing.
        DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorSyncTelemetryEvent.Builder()
                .withConnectorType(ConnectorProviderType.GOOGLE)
                .withConnectorID(connectorID)
                .withStage(ConnectorSyncTelemetryEvent.SyncStage.ADJUST_DS_CONNECTOR_TABLES)
                .withTenantGuid(context.getTenantInfo().getTenantGUID())
                .withMetadata(metadata)
                .withDuration(stopWatchSave.getTime()));
        if (log.isDebugEnabled()) {
            String message = String.format("GoogleConnectorProvider ADJUST_DS_CONNECTOR_TABLES stage takes %d milliseconds: %s", stopWatchSave.getTime(),
                    metadata.toString());
            log.debug(message);
        }
    }

    /**
     * The method returns the database IDs of the missing projects that may really be deleted. A
     * project is a candidate when the pull result allows its deletion. Among candidates, only an
     * explicit FALSE from verifyProjectVisible confirms the deletion; TRUE or null keeps the
     * project and logs a warning. Any failure, including building the client, becomes IO_ERROR.
     */
    protected Set<Integer> verifyProjectEligibleForDeletion(Integer googleConnectorID, List<GoogleProject> deletedProjects,
                                                          GoogleAPIPullResult googleAPIPullResult, GoogleAPIClient.Builder apiClientBuilder) throws ConnectorException {
        Set<Integer> result = new HashSet<>();
        // Missing projects that failed with an error other than API-not-enabled are filtered out
        // here without an API call.
        List<GoogleProject> deletedProjectCandidates = deletedProjects.stream().filter(project ->
                googleAPIPullResult.isProjectEligibleForDeletion(project.getProjectID())).collect(Collectors.toList());
        if(!deletedProjectCandidates.isEmpty()) {
            try (GoogleAPIClient client = apiClientBuilder.build()) {
                for (GoogleProject project : deletedProjectCandidates) {
                    // Each candidate costs one API call. No client is built when the candidate
                    // list is empty.
                    Boolean isVisible = client.verifyProjectVisible(project.getProjectID());
                    if (Boolean.FALSE.equals(isVisible)) {
                        result.add(project.getGoogleProjectID());
                    } else {
                        String msg = String.format("GoogleProject of ID:%s and connectorID:%d has temporary disappearance issue.",
                                project.getProjectID(), googleConnectorID);
                        log.warn(msg);
                    }
                }
            } catch (Exception e) {
                throw new ConnectorException(e, ConnectorExceptionErrorCode.IO_ERROR);
            }
        }
        return result;
    }

    /**
     * The method compares labels per stored instance of the processed projects, including
     * instances inserted earlier in this transaction. It then batch-inserts new labels, updates
     * changed ones and deletes removed ones by label row ID. An instance absent from the incoming
     * map is compared against an empty list, so all of its stored labels are deleted.
     */
    protected BeanUtilities.BeanChangeStatistics persistInstanceLabel(List<GoogleProject> projectsToProcess, Map<Long, List<GoogleComputeInstanceLabel>> incomingInstanceLabelsByInstanceID, ITNTransaction transaction) throws SQLException, ConnectorException {
        BeanUtilities.BeanChangeStatistics totalChangeStatistics = new BeanUtilities.BeanChangeStatistics();
        List<GoogleComputeInstanceLabel> createdComputeInstanceLabels = new ArrayList<>();
        List<GoogleComputeInstanceLabel> deletedComputeInstanceLabels = new ArrayList<>();
        List<GoogleComputeInstanceLabel> modifiedComputeInstanceLabels = new ArrayList<>();

        // With nothing to process, the method returns statistics left at their defaults and
        // touches no rows.
        if(projectsToProcess.size() == 0) {
            // No project found to process - skip
            return totalChangeStatistics;
        }

        // Instances and labels are loaded for all processed projects in one query each. Labels are
        // then grouped by GCP instance ID to pair them with the incoming map.
        Set<Integer> projectIDsToProcess = projectsToProcess.stream().map(GoogleProject::getGoogleProjectID).collect(Collectors.toSet());
        List<GoogleComputeInstance> allExistingGoogleComputeInstancesToProcess = GoogleComputeInstancePeer.listByGoogleProjectIDs(projectIDsToProcess, transaction);
        List<GoogleComputeInstanceLabel> allExistingLabelsToProcess = GoogleComputeInstanceLabelPeer.listByGoogleProjectIDs(projectIDsToProcess, transaction);
        Map<Long, List<GoogleComputeInstanceLabel>> allExistingLabelsMapByInstanceID = allExistingLabelsToProcess.stream().collect(Collectors.groupingBy(GoogleComputeInstanceLabel::getInstanceID));

        // The loop walks stored instances, not incoming ones, so incoming labels of an instance
        // with no stored row are never written.
        for(GoogleComputeInstance instance : allExistingGoogleComputeInstancesToProcess) {
            Long instanceID = instance.getInstanceID();
            // getOrDefault gives an empty list, so an instance without stored labels gets all of
            // its incoming labels as created.
            List<GoogleComputeInstanceLabel> instanceLabelsFromDB = allExistingLabelsMapByInstanceID.getOrDefault(instanceID, new ArrayList<>());
            List<GoogleComputeInstanceLabel> instanceLabelsFromAPI = incomingInstanceLabelsByInstanceID.getOrDefault(instanceID, new ArrayList<>());
            BeanUtilities.BeanChange<GoogleComputeInstanceLabel> instanceLabelsChanges = BeanUtilities.identifyBeanChanges
                (GoogleComputeInstanceLabel.class, instanceLabelsFromDB, instanceLabelsFromAPI);
            for (GoogleComputeInstanceLabel computeInstanceLabel : instanceLabelsChanges.getCreated()) {
                computeInstanceLabel.setGoogleComputeInstanceID(instance.getGoogleComputeInstanceID());
                computeInstanceLabel.setGoogleProjectID(instance.getGoogleProjectID());
                createdComputeInstanceLabels.add(computeInstanceLabel);
            }
            deletedComputeInstanceLabels.addAll(instanceLabelsChanges.getDeleted());
            modifiedComputeInstanceLabels.addAll(instanceLabelsChanges.getModified());
        }

        // Inserts and updates run before the delete. The counts reported are the sizes of the
        // three collected lists.
        GoogleComputeInstanceLabelPeer.doBatchInsert(createdComputeInstanceLabels, transaction);
        GoogleComputeInstanceLabelPeer.doUpdate(modifiedComputeInstanceLabels, transaction);

        // Deletion is by label row ID, so only the rows identified as deleted are removed.
        List<Long> deletedComputeInstanceLabelIDs = deletedComputeInstanceLabels.stream().map(GoogleComputeInstanceLabel::getGoogleComputeInstanceLabelID).collect(Collectors.toList());
        GoogleComputeInstanceLabelPeer.doDeleteByGoogleComputeInstanceLabelIDs(deletedComputeInstanceLabelIDs, transaction);

        totalChangeStatistics.setCreatedBeanNums(createdComputeInstanceLabels.size());
        totalChangeStatistics.setDeletedBeanNums(deletedComputeInstanceLabels.size());
        totalChangeStatistics.setModifiedBeanNums(modifiedComputeInstanceLabels.size());
        return totalChangeStatistics;
    }

    /**
     * The method follows the same per-instance comparison as persistInstanceLabel, for tags. Only
     * created and deleted tags are written and counted. Created tags get the database instance and
     * project IDs of the stored instance they were matched to.
     */
    protected BeanUtilities.BeanChangeStatistics persistInstanceTag(List<GoogleProject> projectsToProcess, Map<Long, List<GoogleComputeInstanceTag>> incomingInstanceTagsByInstanceID, ITNTransaction transaction) throws SQLException, ConnectorException {
        BeanUtilities.BeanChangeStatistics totalChangeStatistics = new BeanUtilities.BeanChangeStatistics();
        List<GoogleComputeInstanceTag> createdComputeInstanceTags = new ArrayList<>();
        List<GoogleComputeInstanceTag> deletedComputeInstanceTags = new ArrayList<>();

        if(projectsToProcess.size() == 0) {
            // No project found to process - skip
            return totalChangeStatistics;
        }

        Set<Integer> projectIDsToProcess = projectsToProcess.stream().map(GoogleProject::getGoogleProjectID).collect(Collectors.toSet());
        List<GoogleComputeInstance> allExistingGoogleComputeInstancesToProcess = GoogleComputeInstancePeer.listByGoogleProjectIDs(projectIDsToProcess, transaction);
        List<GoogleComputeInstanceTag> allExistingTagsToProcess = GoogleComputeInstanceTagPeer.listByGoogleProjectIDs(projectIDsToProcess, transaction);
        Map<Long, List<GoogleComputeInstanceTag>> allExistingTagsMapByInstanceID = allExistingTagsToProcess.stream().collect(Collectors.groupingBy(GoogleComputeInstanceTag::getInstanceID));

        for(GoogleComputeInstance instance : allExistingGoogleComputeInstancesToProcess) {
            Long instanceID = instance.getInstanceID();
            List<GoogleComputeInstanceTag> instanceTagsFromDB = allExistingTagsMapByInstanceID.getOrDefault(instanceID, new ArrayList<>());
            List<GoogleComputeInstanceTag> instanceTagsFromAPI = incomingInstanceTagsByInstanceID.getOrDefault(instanceID, new ArrayList<>());
            BeanUtilities.BeanChange<GoogleComputeInstanceTag> instanceTagsChanges = BeanUtilities.identifyBeanChanges
                (GoogleComputeInstanceTag.class, instanceTagsFromDB, instanceTagsFromAPI);
            for (GoogleComputeInstanceTag computeInstanceTag : instanceTagsChanges.getCreated()) {
                computeInstanceTag.setGoogleComputeInstanceID(instance.getGoogleComputeInstanceID());
                computeInstanceTag.setGoogleProjectID(instance.getGoogleProjectID());
                createdComputeInstanceTags.add(computeInstanceTag);
            }
            // Modified tags reported by identifyBeanChanges are not collected here.
            deletedComputeInstanceTags.addAll(instanceTagsChanges.getDeleted());
        }

        GoogleComputeInstanceTagPeer.doBatchInsert(createdComputeInstanceTags, transaction);
        List<Long> deletedComputeInstanceTagIDs = deletedComputeInstanceTags.stream().map(GoogleComputeInstanceTag::getGoogleComputeInstanceTagID).collect(Collectors.toList());
        GoogleComputeInstanceTagPeer.doDeleteByGoogleComputeInstanceTagIDs(deletedComputeInstanceTagIDs, transaction);

        totalChangeStatistics.setCreatedBeanNums(createdComputeInstanceTags.size());
        totalChangeStatistics.setDeletedBeanNums(deletedComputeInstanceTags.size());
        return totalChangeStatistics;
    }

    /**
     * The method builds the host-updater payload from committed rows rather than from the pull.
     * Each stored project of the connector becomes a host group, and each of its instances becomes
     * a host with its stored labels and tags. A project with no instances still yields an empty
     * group.
     */
    protected ConnectorSyncResult createSyncResult(GoogleConnector googleConnector, ITNSession session) throws SQLException {
        ConnectorInfo connector = createGoogleConnectorInfo(googleConnector);
        ConnectorSyncResult syncResult = new ConnectorSyncResult();
        syncResult.setConnectorInfo(connector);
        List<GoogleProject> googleProjects = GoogleProjectPeer.listByGoogleConnectorID(googleConnector.getGoogleConnectorID(), session);
        // Labels and tags are loaded once per project and grouped by GCP instance ID. This avoids
        // a query per instance.
        for (GoogleProject googleProject : googleProjects) {
            ConnectorHostGroupInfo connectorHostGroup = createSyncResultForProject(googleProject);
            List<GoogleComputeInstance> existingComputeInstances = GoogleComputeInstancePeer.listByGoogleProjectID(googleProject.getGoogleProjectID(), session);
            List<GoogleComputeInstanceLabel> allLabelsFromDB = GoogleComputeInstanceLabelPeer.listByGoogleProjectID(googleProject.getGoogleProjectID(), session);
            Map<Long, List<GoogleComputeInstanceLabel>> allLabelsFromDBByInstanceID = allLabelsFromDB.stream().collect(Collectors.groupingBy(GoogleComputeInstanceLabel::getInstanceID));
            List<GoogleComputeInstanceTag> allTagsFromDB = GoogleComputeInstanceTagPeer.listByGoogleProjectID(googleProject.getGoogleProjectID(), session);
            Map<Long, List<GoogleComputeInstanceTag>> allTagsFromDBByInstanceID = allTagsFromDB.stream().collect(Collectors.groupingBy(GoogleComputeInstanceTag::getInstanceID));
            for (GoogleComputeInstance computeInstance : existingComputeInstances) {
                List<GoogleComputeInstanceLabel> existingComputeInstanceLabels = allLabelsFromDBByInstanceID.getOrDefault(computeInstance.getInstanceID(), new ArrayList<>());
                List<GoogleComputeInstanceTag> existingComputeInstanceTags = allTagsFromDBByInstanceID.getOrDefault(computeInstance.getInstanceID(), new ArrayList<>());
                ConnectorHostInfo connectorHostInfo = createSyncResultForComputeInstance(googleProject,
                        computeInstance, existingComputeInstanceLabels, existingComputeInstanceTags);
                connectorHostGroup.addConnectorHost(connectorHostInfo);
            }
            syncResult.addConnectorHostGroupInfo(connectorHostGroup);
        }
        return syncResult;
    }

    /**
     * The group's resource ID is the project's database row ID, not the GCP project ID or number.
     */
    protected ConnectorHostGroupInfo createSyncResultForProject(GoogleProject googleProject) {
        ConnectorHostGroupInfo connectorHostGroup = new ConnectorHostGroupInfo();
        connectorHostGroup.setDisplayName(googleProject.getProjectName());
        connectorHostGroup.setConnectorResourceID(googleProject.getGoogleProjectID().longValue());
        connectorHostGroup.setConnectorResourceType(GoogleResourceType.PROJECT.getTypeCode());
        return connectorHostGroup;
    }

    /**
     * The method maps one stored instance to a host. The resource ID is the database row ID, the
     * matching ID is the GCP instance ID as a string, and labels become key/value metadata while
     * tags become key-only metadata. Network, size, zone and project details go into the
     * GCP-specific block.
     */
    protected ConnectorHostInfo createSyncResultForComputeInstance(GoogleProject googleProject, GoogleComputeInstance computeInstance,
                                                                List<GoogleComputeInstanceLabel> computeInstanceLabels,
                                                                List<GoogleComputeInstanceTag> computeInstanceTags) {
        ConnectorHostInfo connectorHostInfo = new ConnectorHostInfo();
        connectorHostInfo.setDisplayName(computeInstance.getInstanceName());
        connectorHostInfo.setConnectorResourceID(computeInstance.getGoogleComputeInstanceID());
        connectorHostInfo.setConnectorResourceType(GoogleResourceType.COMPUTE_INSTANCE.getTypeCode());
        // The matching ID is the decimal form of the numeric GCP instance ID, for example "1234".
        connectorHostInfo.setMatchingID(String.valueOf(computeInstance.getInstanceID()));
        connectorHostInfo.setOperatingSystem(computeInstance.getOperatingSystem());
        connectorHostInfo.setInstanceType(computeInstance.getMachineType());
        try {
            // The status is upper-cased and looked up by enum name. A status that names no
            // constant throws IllegalArgumentException, which is logged and mapped to the UNKNOWN
            // code.
            GoogleInstancePowerState powerState = GoogleInstancePowerState.valueOf(StringUtils.upperCase(computeInstance.getStatus()));
            if (powerState != null) {
                connectorHostInfo.setPowerState(powerState.getDSMPowerStateCode());
            } else {
                connectorHostInfo.setPowerState(GoogleInstancePowerState.UNKNOWN.getDSMPowerStateCode());
            }
        } catch (IllegalArgumentException e) {
            log.warn("Could not find GoogleInstancePowerState from " + computeInstance.getInstanceName() + " with status " + computeInstance.getStatus(), e);
            connectorHostInfo.setPowerState(GoogleInstancePowerState.UNKNOWN.getDSMPowerStateCode());
        }
        // Labels keep their value and set isKeyOnly to false.
        for (GoogleComputeInstanceLabel label : computeInstanceLabels) {
            ConnectorHostMetadataInfo metadataInfo = new ConnectorHostMetadataInfo();
            metadataInfo.setMetadataKeyName(label.getKey());
            metadataInfo.setMetadataValue(label.getValue());
            metadataInfo.setIsKeyOnly(false);
            if (log.isDebugEnabled()) {
                String message = String.format("createSyncResult() : for existingComputeInstanceLabels, related metadata info,metadata key is : " +
                        metadataInfo.getMetadataKeyName() + "metadata val is : " + metadataInfo.getMetadataValue());
                log.debug(message);
            }
            connectorHostInfo.addHostMetadataInfo(metadataInfo);
        }
        // Tags have no value, so they are sent with an empty string and isKeyOnly set to true.
        for (GoogleComputeInstanceTag tag : computeInstanceTags) {
            ConnectorHostMetadataInfo metadataInfo = new ConnectorHostMetadataInfo();
            metadataInfo.setMetadataKeyName(tag.getTag());
            metadataInfo.setMetadataValue("");
            metadataInfo.setIsKeyOnly(true);
            if (log.isDebugEnabled()) {
                String message = String.format("createSyncResult() : for existingComputeInstanceTags, related metadata info,metadata key is : " +
                        metadataInfo.getMetadataKeyName() + "metadata val is : " + metadataInfo.getMetadataValue());
                log.debug(message);
            }
            connectorHostInfo.addHostMetadataInfo(metadataInfo);
        }

        // A CPU count or memory left null by setMachineTypeInformation is passed on as null.
        ConnectorHostGCPDataInfo gcpSpecificInfo = new ConnectorHostGCPDataInfo();
        gcpSpecificInfo.setGoogleProjectId(googleProject.getProjectID());
        gcpSpecificInfo.setInstanceId(computeInstance.getInstanceID());
        gcpSpecificInfo.setCPUCount(computeInstance.getCPUCount());
        gcpSpecificInfo.setMemoryMB(computeInstance.getMemoryMB());
        gcpSpecificInfo.setPublicIP(computeInstance.getPublicIP());
        gcpSpecificInfo.setPrivateIP(computeInstance.getPrivateIP());
        gcpSpecificInfo.setZoneName(computeInstance.getZoneName());
        connectorHostInfo.setGCPSpecificData(gcpSpecificInfo);

        return connectorHostInfo;
    }

    /**
     * Sync, update, delete and inline-sync results all identify the connector to the host updater
     * through this object. Its resource type is SERVICE_ACCOUNT.
     */
    protected ConnectorInfo createGoogleConnectorInfo(GoogleConnector googleConnector) {
        ConnectorInfo connector = new ConnectorInfo();
        connector.setConnectorID(googleConnector.getGoogleConnectorID());
        connector.setConnectorType(ConnectorProviderType.GOOGLE.getTypeCode());
        connector.setName(googleConnector.getName());
        connector.setConnectorResourceType(GoogleResourceType.SERVICE_ACCOUNT.getTypeCode());
        return connector;
    }

    /**
     * The method removes from both incoming maps every project ID that is already stored under a
     * connector other than connectorID, and logs a warning for each. A null connectorID treats
     * every stored match as foreign. Null or empty input returns at once without a query.
     */
    protected void removeDuplicatedProjectsBetweenConnectors(Integer connectorID, ITNSession session,
                                                         Map<String, GoogleProject> googleProjectByProjectID,
                                                         Map<String, List<GoogleComputeInstance>> googleComputeInstanceByProjectID) throws SQLException {
        if (googleProjectByProjectID == null || googleProjectByProjectID.isEmpty()) {
            return;
        }
        // One query fetches stored rows of any connector for all incoming project IDs.
        List<GoogleProject> existingProjects = GoogleProjectPeer.listByProjectIDs(googleProjectByProjectID.keySet(), session);
        // toMap throws IllegalStateException if two stored rows share a project ID, so the method
        // relies on at most one stored row per ID.
        Map<String, GoogleProject> existingProjectsMapByID = existingProjects.stream()
                .collect(Collectors.toMap(project -> project.getProjectID(), project -> project ));
        // The loop iterates over a copy of the key set because the body removes entries from
        // googleProjectByProjectID.
        Set<String> projectIDs = new HashSet<>(googleProjectByProjectID.keySet());
        for (String projectID : projectIDs) {
            GoogleProject currentProject = existingProjectsMapByID.get(projectID);
            if (currentProject == null) {
                continue;
            }
            // For example, if "p1" is stored under connector 5 and this sync is for connector 3,
            // "p1" and its instances are dropped from this run.
            if (connectorID == null || !connectorID.equals(currentProject.getGoogleConnectorID())) {
                log.warn("Project ID : " + projectID + " has been sync by another connector ID : " +
                        currentProject.getGoogleConnectorID());
                googleProjectByProjectID.remove(projectID);
                googleComputeInstanceByProjectID.remove(projectID);
            }
        }
    }

    /**
     * The machine-type name is cut from the instance URL and stored, with "" used when it is null.
     * CPU and memory come from the machine-type map when the name is a key there, and otherwise
     * from the custom-type parsers applied to the name. A null name leaves both unset, which
     * publishResourceMappingTelemetry then counts as an unknown CPU count.
     */
    private void setMachineTypeInformation(Map<String, MachineType> machineTypes, Instance instance, GoogleComputeInstance googleInstance) {
        String machineTypeName = GoogleConnectorUtilities.getMachineTypeNameFromURL(instance.getMachineType());
        googleInstance.setMachineType(machineTypeName != null ? machineTypeName : "");
        // Inline sync passes the cache view here, so a name missing from the cache falls to the
        // name-parsing branch rather than to an API call.
        if (machineTypes != null && machineTypes.containsKey(machineTypeName)) {
            MachineType machineType = machineTypes.get(machineTypeName);
            googleInstance.setCPUCount(machineType.getGuestCpus());
            googleInstance.setMemoryMB(machineType.getMemoryMb());
        } else {
            // custom machine type
            if (machineTypeName != null) {
                // Both values are derived only from the name string.
                googleInstance.setCPUCount(GoogleConnectorUtilities.getCustomCpuCount(machineTypeName));
                googleInstance.setMemoryMB(GoogleConnectorUtilities
                        .getCustomMemorySize(machineTypeName));
            }
        }
 
    }

    /**
     * The operating system is read only from boot disks that have licenses. With several such
     * disks the last one wins. An instance without disks or without a licensed boot disk keeps an
     * empty OS, which the telemetry counts as unknown.
     */
    private void setOperatingSystem(Instance instance, GoogleComputeInstance googleInstance) {
        if (instance.getDisks() == null) {
            return;
        }
        // Non-boot disks are ignored even when they carry licenses.
        for (AttachedDisk disk : instance.getDisks()) {
            if (Boolean.TRUE.equals(disk.getBoot())) {
                // Operating System of boot disk is available in disk licenses
                if(disk.getLicenses() != null) {
                    String operatingSystemStr = GoogleConnectorUtilities.getOperatingSystem(disk.getLicenses());
                    googleInstance.setOperatingSystem(operatingSystemStr);
                }
            }
        }
    }

    /**
     * The tenant-0 setting replaces the builder's root URL only when it is non-blank. Otherwise
     * the builder keeps its default.
     */
    private void setRootUrlBasedOnSystemSetting(GoogleAPIClient.Builder builder) {
        String rootUrl = ServiceIntegrator.getSettingsProvider().getSetting(SETTING_KEY_GOOGLE_ROOT_URL, TENANT_ID_T0);
        if(StringUtils.isNotBlank(rootUrl)) {
            builder.setRootUrl(rootUrl);
            log.debug("Google URL was overridden: " + rootUrl);
        }
    }

    /**
     * The proxy is applied only when a setting exists and reports itself configured. The user and
     * password are passed as empty strings unless authentication is required.
     */
    private void setProxyBasedOnSystemSetting(GoogleAPIClient.Builder builder) {
        ProxyConfiguration proxy = ServiceIntegrator.getSettingsProvider().getProxySetting
                (SETTING_KEY_MANAGER_CLOUD_PROXY_ID, TENANT_ID_T0);
        if (proxy != null && proxy.isProxyConfigured()) {
            builder.setProxy(proxy.getHost(), proxy.getPort(), proxy.isAuthenticationRequired() ? proxy.getUser() : "",
                    proxy.isAuthenticationRequired() ? proxy.getPassword() : "");
            log.debug("Google connecotor will go through proxy: " + proxy.getHost());
        }
    }

    /**
     * The method loads the connector, runs sync, reads the committed rows back through
     * createSyncResult and hands them to the host updater. It then sends OVER_ALL telemetry with
     * project and instance counts. A missing connector skips all work, but the telemetry and the
     * success log line are still emitted with zero counts. Exceptions from sync propagate before
     * any telemetry is sent here.
     */
    @Override
    public void syncConnector(Integer connectorID, IContext context) throws ConnectorException {
        Map<String, String> metadata = new HashMap<>();
        Integer projectCount = 0;
        Integer instanceCount = 0;
        if (log.isDebugEnabled()) {
            log.debug(String.format("Google connector %d start sync...", connectorID));
        }

        StopWatch stopWatchOverall = new StopWatch();
        stopWatchOverall.start();
        // The connector is read in its own connection, which is closed before sync opens its own
        // connections and transaction.
        GoogleConnector googleConnector = null;
        try(ITNConnection con = context.beginConnection()) {
            googleConnector = GoogleConnectorPeer.retrieveByPK(connectorID, con);
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }

        // A null connector means no row for that ID, and the method falls through to the telemetry
        // without syncing.
        if (googleConnector != null) {
            sync(googleConnector, context);
            ConnectorSyncResult syncResult = null;
            // The sync result is read after sync has committed, so it reflects the reconciled
            // tables and not the raw pull.
            try(ITNConnection con = context.beginConnection()) {
                syncResult = createSyncResult(googleConnector, con);
            } catch (SQLException e) {
                throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
            }
            if (log.isDebugEnabled()) {
                String msg = String.format("Updating DSM data for ConnectorType:%d ID:%d ",
                    ConnectorProviderType.GOOGLE.getTypeCode(), connectorID);
                log.debug(msg);
            }
            // The host updater is called even before syncResult is checked for null. The checks
            // below only guard the counting.
            ServiceIntegrator.getHostUpdaterProvider().updateConnectorHostWithSyncResult(context, syncResult);
            if (syncResult != null && CollectionUtils.isNotEmpty(syncResult.getConnectorHostGroups())) {
                projectCount = syncResult.getConnectorHostGroups().size();
                // Groups that are null or empty add zero. For example, groups of 3, 0 and 2 hosts
                // give projectCount 3 and instanceCount 5.
                instanceCount = syncResult.getConnectorHostGroups()
                        .stream()
                        .collect(Collectors.summingInt(g -> g != null && CollectionUtils.isNotEmpty(g.getConnectorHosts()) ? g.getConnectorHosts().size() : 0));
                metadata.put("projectCount", String.valueOf(projectCount));
                metadata.put("instanceCount", String.valueOf(instanceCount));
            }
        }
        stopWatchOverall.stop();
        DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorSyncTelemetryEvent.Builder()
                .withConnectorType(ConnectorProviderType.GOOGLE)
                .withConnectorID(connectorID)
                .withStage(ConnectorSyncTelemetryEvent.SyncStage.OVER_ALL)
                .withTenantGuid(context.getTenantInfo().getTenantGUID())
                .withMetadata(metadata)
                .withDuration(stopWatchOverall.getTime()));
        log.info(String.format("Google connector %d synced successfully with %d projects and %d instances, take %d milliseconds",
                connectorID, projectCount, instanceCount, stopWatchOverall.getTime()));
    }

    public static class GoogleAPIPullResult {
        private List<Project> allProjects = new ArrayList<>();
        private Map<Project, Map<String, List<Instance>>> instancesByProject = new HashMap<>();
        private Map<String, MachineType> machineTypes = new HashMap<>();
        private Map<Project, GoogleJsonResponseException> failedProjects = new HashMap<>();
        private List<Project> autoGeneratedProjects = new ArrayList<>();
        public List<Project> getAllProjects() {
            return allProjects;
        }

        /**
         * The method appends to the existing list rather than replacing it, and ignores null.
         */
        public void setAllProjects(List<Project> allProjects) {
            if(allProjects != null) {
                this.allProjects.addAll(allProjects);
            }
        }

        /**
         * Returns the previous zone map for the project, or null, as Map.put does.
         * putFailedProject below behaves the same way.
         */
        public Map<String, List<Instance>> putInstances(Project project, Map<String, List<Instance>> result) {
            return instancesByProject.put(project, result);
        }

        public GoogleJsonResponseException putFailedProject(Project project, GoogleJsonResponseException exception) {
            return failedProjects.put(project, exception);
        }

        public boolean addAutoGeneratedProjects(Project project) {
            return autoGeneratedProjects.add(project);
        }

        public Map<Project, Map<String, List<Instance>>> getInstancesByProject() {
            return instancesByProject;
        }

        public Map<Project, GoogleJsonResponseException> getFailedProjects() {
            return failedProjects;
        }

        public Map<String, MachineType> getMachineTypes() {
            return machineTypes;
        }

        /**
         * The method replaces the map reference. The shown pull path instead fills the initial map
         * through getMachineTypes().putAll.
         */
        public void setMachineTypes(Map<String, MachineType> machineTypes) {
            this.machineTypes = machineTypes;
        }

        public List<Project> getAutoGeneratedProjects() {
            return autoGeneratedProjects;
        }

        /**
         * A project ID is eligible for deletion unless it appears among the failed projects with
         * an error other than API-not-enabled. The comparison ignores case. For example, "Proj-A"
         * failing with a permission error blocks deletion of "proj-a", while a project that failed
         * only because its API is not enabled stays eligible.
         */
        public boolean isProjectEligibleForDeletion(String projectId) {
            for(Map.Entry<Project, GoogleJsonResponseException> entry: failedProjects.entrySet()){
                Project failedProject = entry.getKey();
                GoogleJsonResponseException googleException = entry.getValue();
                // An API-not-enabled failure does not block deletion here. It still has to pass
                // the visibility check in verifyProjectEligibleForDeletion.
                if (StringUtils.equalsIgnoreCase(failedProject.getProjectId(), projectId)
                        && !GoogleConnectorUtilities.isAPINotEnabledError(googleException)) {
                    String msg = String.format("Project %s is not eligible for deletion.", failedProject.getProjectId());
                    log.debug(msg);
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The method looks up stored instances by their database row IDs, the same IDs sent as
     * connector resource IDs in createSyncResultForComputeInstance. For each it returns the CPU
     * count and, when the joined project is present, the GCP project ID as owner. IDs with no row
     * are simply absent from the result.
     */
    @Override
    public List<InstanceObject> listInstanceInfo(List<Long> connectorResourceIDs, ITNSession session) throws ConnectorException {
        List<InstanceObject> instanceObjects = new ArrayList<>();
        try {
            Criteria criteria = new Criteria();
            // The join makes the project row available on each instance under the "googleprojects"
            // property, which is read below.
            criteria.join(GoogleProject.class);
            criteria.setWhere(new Where(GoogleComputeInstance.GOOGLECOMPUTEINSTANCEID_COLUMN, Where.Operator.IN, connectorResourceIDs));
            List<GoogleComputeInstance> instances = GoogleComputeInstancePeer.doSelect(criteria, session);
            // Get Instance Info
            for (int i = 0; i < instances.size(); i++) {
                GoogleComputeInstance instance = instances.get(i);
                InstanceObject instanceObject = new InstanceObject();
                instanceObject.setResourceID(instance.getGoogleComputeInstanceID());
                instanceObject.setCpuCount(instance.getCPUCount());
                // PROJECT - accountID(project ID)
                if(instance.containsProperty("googleprojects")) {
                    // The owner stays unset if the property is missing or null.
                    GoogleProject project = (GoogleProject)instance.getProperty("googleprojects");
                    if (project != null) {
                        instanceObject.setOwnerID(project.getProjectID());
                    }
                }
                instanceObjects.add(instanceObject);
            }

            return instanceObjects;
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * The method adds one newly reported instance without waiting for the next full sync. It
     * returns early if the instance is already stored, or if its project or connector cannot be
     * resolved (after telemetry). It also stops if a running full sync did not finish in time.
     * Otherwise it fetches the instance from the API, builds its rows and persists them under a
     * lock.
     */
    @Override
    public void inlineSync(String metadataVersion, String metadata, IContext context) throws ConnectorException {
        GoogleInlineSyncContext inlineSyncContext = findInlineSyncContextByAgentReportedMetadata(metadataVersion, metadata, context);
        // Any stored row with the same GCP instance ID, under any project, counts as already
        // present.
        if (inlineSyncContext.getGoogleComputeInstance() != null) {
            String msg = String.format("[InlineSync] GoogleComputeInstance already exist in for instanceID:%d. Skipping inline-sync.",
                    inlineSyncContext.getGoogleComputeInstance().getInstanceID());
            log.debug(msg);
            return;
        }
        // findInlineSyncContextByAgentReportedMetadata leaves the project null when the zone path
        // has no project number or no stored project matches.
        if (inlineSyncContext.getProject() == null || inlineSyncContext.getConnector() == null) {
            publishTelemetryAndLogOnMissingProject(inlineSyncContext, context);
            return;
        }

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // A false result means the full sync was still running when the wait ended. The telemetry
        // for that case is sent inside the wait method.
        if (waitSuccessfullyForFullSyncToComplete(context, inlineSyncContext)) {
            long intervalStart = stopWatch.getTime();
            // A null instance means the API reported it as not found. Other API errors are thrown
            // from getInstanceFromAPI.
            Instance instance = getInstanceFromAPI(inlineSyncContext);
            publishInlineSyncTelemetry(ConnectorInlineSyncTelemetryEvent.Type.PULL_FROM_CLOUD,
                    stopWatch.getTime() - intervalStart,
                    inlineSyncContext, context);
            // The not-found event reports the total time since the inline sync started, not just
            // the API call.
            if (instance == null) {
                stopWatch.stop();
                publishInlineSyncTelemetry(ConnectorInlineSyncTelemetryEvent.Type.GET_INSTANCE_NOT_FOUND,
                        stopWatch.getTime(),
                        inlineSyncContext, context);
                return;
            }

            intervalStart = stopWatch.getTime();
            // Machine types come only from the cache view, so inline sync makes no machine-types
            // API call.
            GoogleComputeInstance computeInstanceFromAPI = createGoogleComputeInstanceFromInstance(instance, getMachineTypeCache());
            computeInstanceFromAPI.setGoogleProjectID(inlineSyncContext.getProject().getGoogleProjectID());
            List<GoogleComputeInstanceLabel> labels = createGoogleComputeInstanceLabel(instance);
            List<GoogleComputeInstanceTag> tags = createGoogleComputeInstanceTag(instance);
            lockAndPersist(inlineSyncContext, computeInstanceFromAPI, labels, tags, stopWatch, intervalStart, context);
        }
    }

    /**
     * The method takes a database lock keyed by the inline-sync job type, the provider type and
     * the GCP instance ID. Under the lock it rechecks for an existing row, then saves the
     * instance, its labels and its tags in one transaction. It then pushes a one-host sync result
     * to the host updater. If the lock is not acquired, the method only logs a warning.
     */
    protected void lockAndPersist(GoogleInlineSyncContext inlineSyncContext,
            GoogleComputeInstance computeInstanceFromAPI, List<GoogleComputeInstanceLabel> labels,
            List<GoogleComputeInstanceTag> tags, StopWatch stopWatch, long intervalStart, IContext context)
            throws ConnectorException {
        JobType jobType = JobType.CONNECTOR_INLINE_INDIVIDUAL_SYNC;
        Integer connectorProviderType = ConnectorProviderType.GOOGLE.getTypeCode();
        String lockObjectID = computeInstanceFromAPI.getInstanceID().toString();
        // Locking by GCP instance ID lets concurrent inline syncs of different instances proceed,
        // while two reports of the same instance are serialized.
        boolean lockSucceed = lockProvider.lockIfNotLocked(jobType, connectorProviderType,  lockObjectID, null, context, null);
        if (lockSucceed) {
            try {
                // Need to double-check again about the existence of GoogleComputeInstance before inserting.
                // Due to lock is perform after REST call to GCP, more than one inline-sync during the same period of time
                // capture the 1st call of GoogleComputeInstance doesn't exist. However, the 2nd (or much later) thread
                // which go through lock and lock freed, might face duplicated exception due to it starts inline sync late
                // enough that the first thread already perform insert.
                GoogleComputeInstance instanceFromDB = getGoogleComputeInstance(computeInstanceFromAPI.getInstanceID(), context);
                // Returning here still runs the finally block, so the lock is released.
                if (instanceFromDB != null) {
                    return;
                }

                try (ITNTransaction transaction = context.beginTransaction()) {
                    // The instance is saved before its labels and tags because they copy its
                    // GoogleComputeInstanceID. Storing it in the context lets
                    // createInlineSyncResult read that ID afterwards.
                    computeInstanceFromAPI.save(transaction);
                    inlineSyncContext.setGoogleComputeInstance(computeInstanceFromAPI);

                    // Labels and tags take the project's database ID from the context rather than
                    // from the saved instance.
                    for (GoogleComputeInstanceLabel label : labels) {
                        label.setGoogleComputeInstanceID(computeInstanceFromAPI.getGoogleComputeInstanceID());
                        label.setGoogleProjectID(inlineSyncContext.getProject().getGoogleProjectID());
                        label.save(transaction);
                    }
                    for (GoogleComputeInstanceTag tag : tags) {
                        tag.setGoogleComputeInstanceID(computeInstanceFromAPI.getGoogleComputeInstanceID());
                        tag.setGoogleProjectID(inlineSyncContext.getProject().getGoogleProjectID());
                        tag.save(transaction);
                    }

                    context.commit(transaction);
                } catch (SQLException e) {
                    throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
                }

                long invervalMs = stopWatch.getTime() - intervalStart;
                publishInlineSyncTelemetry(ConnectorInlineSyncTelemetryEvent.Type.ADJUST_DS_CONNECTOR,
                        invervalMs,
                        inlineSyncContext, context);
                String str = String.format("[InlineSync] Inline sync success in %d ms. ConnectorID:%d",
                        invervalMs, inlineSyncContext.getConnector().getID());
                log.info(str);
                ConnectorSyncResult syncResult = null;
                // The result is read in a new connection after the commit, so it includes the
                // labels and tags just written.
                try (ITNConnection con = context.beginConnection()) {
                    syncResult = createInlineSyncResult(inlineSyncContext, con);
                } catch (SQLException e) {
                    throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
                }

                ServiceIntegrator.getHostUpdaterProvider().updateConnectorHostWithInlineSyncResult(context, syncResult);

                stopWatch.stop();
                publishInlineSyncTelemetry(ConnectorInlineSyncTelemetryEvent.Type.SUCESS_OVERALL,
                        stopWatch.getTime(),
                        inlineSyncContext, context);
            }finally {
                // The unlock runs on every path after a successful lock, including the early
                // return and any exception from persisting or from the host updater.
                lockProvider.unlock(true, jobType, connectorProviderType, lockObjectID, context, null);
            }
        } else {
            // The losing caller does not retry. The instance is left to the caller holding the
            // lock or to the next full sync.
            String msg = String.format("[InlineSync] Multiple inline sync process happening for same instanceID:%d. " +
                    "Skipping inline-sync.", computeInstanceFromAPI.getInstanceID());
            log.warn(msg);
        }
    }

    /**
     * The method fetches one instance by the project ID, zone name and instance ID resolved in the
     * context, using the connector object's service account. A not-found error is logged at warn
     * level and returns null. Every other failure is converted, logged at warn or error level
     * depending on whether user action is needed, and thrown.
     */
    protected Instance getInstanceFromAPI(GoogleInlineSyncContext inlineSyncContext) throws ConnectorException {
        GoogleAPIClient.Builder builder = createClientBuiler(inlineSyncContext.getConnector().getServiceAccount());
        Instance instance = null;
        String projectId = inlineSyncContext.getProjectID();
        String zoneName = inlineSyncContext.getZoneName();
        String instanceId = inlineSyncContext.getInstanceID();
        try (GoogleAPIClient client =  builder.build()) {
            instance = client.getInstance(projectId, zoneName, instanceId);
        } catch (Exception e) {
            ConnectorException ce = GoogleConnectorUtilities.generateConnectorException(e);
            // Only the GOOGLE_RESOURCE_NOT_FOUND code is treated as an instance that does not
            // exist.
            if (GoogleConnectorExceptionErrorCode.GOOGLE_RESOURCE_NOT_FOUND.equals(ce.getErrorCode())){
                // Ignored. Leave instance be null.
                String msg = String.format("[InlineSync] Could not find projectId:%s zone:%s instanceID:%s from GET instance API.",
                        inlineSyncContext.getProjectID(), inlineSyncContext.getAgentReportedMetadata().getZonePath(),
                        inlineSyncContext.getInstanceID());
                log.warn(msg);
                return null;
            }
            String msg = String.format("Error while inline sync for connector:%s serviceaccount:%s errorMessage:%s",
                    inlineSyncContext.getConnector().getName(), inlineSyncContext.getConnector().getClientEmail(), ce.getMessage());
            if (ce.isNeedUserAction()) {
                log.warn(msg);
            } else {
                log.error(msg, e);
            }
            throw ce;
        }
        return instance;
    }

    /**
     * The method looks for a RUNNING full-sync job of this tenant and connector. With none, it
     * returns true at once. Otherwise it polls the first job once per second until
     * shouldWaitingForFullSync stops the loop. It returns false if that job is still RUNNING at
     * the end, whether from a timeout, a shutdown or an interrupt, and true if the job stopped
     * running or can no longer be found.
     */
    protected boolean waitSuccessfullyForFullSyncToComplete(IContext context, GoogleInlineSyncContext inlineSyncContext) throws ConnectorException {
        IConnectorJobManager jobManager = getJobManager();
        try (IT0Connection con = context.beginT0Connection()) {
            // The job's object ID is the connector's database ID as a string.
            List<IConnectorJob> jobs = jobManager.queryJobs(JobType.CONNECTOR_FULL_SYNC,
                    context.getTenantInfo().getID(),
                    ConnectorProviderType.GOOGLE.getTypeCode(),
                    inlineSyncContext.getConnector().getID().toString(), JobStatus.RUNNING.getStatusCode(), con);
            // An empty or null job list lets inline sync proceed without a wait or telemetry.
            if (CollectionUtils.isEmpty(jobs)) {
                return true;
            }

            // Only the first running job is followed, even if the query returns several.
            IConnectorJob job = jobs.get(0);
            Long jobID = job.getConnectorJobID();
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            do {
                // Poll the full-sync job status once per second.
                Thread.sleep(1000L);
                try (IT0Connection con1 = context.beginT0Connection()) {
                    job = jobManager.queryJob(jobID, con1);
                }
            } while (shouldWaitingForFullSync(job, stopWatch.getTime(), getMaxInlineSyncWaitingTime(), isConnectorManagerShutdown()));
            // An InterruptedException from the sleep is not caught separately. It falls to the
            // generic catch below and becomes UNKNOWN_ERROR.
            stopWatch.stop();

            // A job still running here means the wait ended without the full-sync completing.
            if (job != null && JobStatus.RUNNING.getStatusCode().equals(job.getStatus())) {
                String msg = String.format("[InlineSync] Timeout while waiting for full-sync to complete. Job:%s, InstanceID:%s",
                        job.toString(), inlineSyncContext.getAgentReportedMetadata().getInstanceID());
                log.warn(msg);
                publishInlineSyncTelemetry(ConnectorInlineSyncTelemetryEvent.Type.BLOCKED_BY_FULL_SYNC,
                        stopWatch.getTime(),
                        inlineSyncContext, context);
                return false;
            }

            // Reaching here means the followed job is no longer RUNNING or was not found. The
            // waited time is logged at info level and reported as WAITING_FULL_SYNC.
            String msg = String.format("[InlineSync] Waiting full sync to complete for %d ms. Job:%s, AgentReportedMetadata:%s,",
                    stopWatch.getTime(), String.valueOf(job), inlineSyncContext.getAgentReportedMetadata().getInstanceID());
            log.info(msg);
            publishInlineSyncTelemetry(ConnectorInlineSyncTelemetryEvent.Type.WAITING_FULL_SYNC,
                    stopWatch.getTime(),
                    inlineSyncContext, context);
            return true;
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            // ConnectorExceptions are rethrown unchanged by the previous catch. Everything else
            // that is not an SQLException is wrapped as UNKNOWN_ERROR.
            throw new ConnectorException(e, ConnectorExceptionErrorCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Waiting continues only while the job exists and is RUNNING, the time limit has not been
     * passed, the connector manager is not shutting down, and the thread is not interrupted.
     */
    protected boolean shouldWaitingForFullSync(IConnectorJob job, long elapsedTimeMs, int maxWaitSeconds, boolean connectorManagerShutdown) {
        // Integer division truncates to whole seconds and the test is strictly greater. With a
        // limit of 240, 240999 ms gives 240 and the loop continues, while 241000 ms gives 241 and
        // it stops.
        boolean hasExceedMaxWaitTime = (elapsedTimeMs/1000) > maxWaitSeconds;
        return job != null && JobStatus.RUNNING.getStatusCode().equals(job.getStatus()) && !hasExceedMaxWaitTime && !connectorManagerShutdown
                && !Thread.currentThread().isInterrupted();
    }

    /**
     * The limit comes from the tenant-0 setting, with 240 seconds passed as the default.
     */
    protected int getMaxInlineSyncWaitingTime() {
        return ServiceIntegrator.getSettingsProvider().getIntSetting(SETTING_KEY_GOOGLE_INLINE_SYNC_MAX_WAIT_SECONDS,
                SETTING_VALUE_GOOGLE_INLINE_SYNC_MAX_WAIT_SECONDS, TENANT_ID_T0);
    }

    /**
     * The method is kept separate so the shutdown check inside the wait loop can be overridden.
     */
    protected boolean isConnectorManagerShutdown() {
        return ConnectorManager.isShutdown();
    }

    /**
     * The event metadata holds the agent's metadata version, the instance and project IDs, the
     * zone path and the project number. Callers reach this only after inlineSync has confirmed
     * that the project and connector are set.
     */
    private void publishInlineSyncTelemetry(ConnectorInlineSyncTelemetryEvent.Type eventType, long durationMs, GoogleInlineSyncContext inlineSyncContext, IContext context) {
        Map<String, String> eventMetadata = new HashMap<>();
        eventMetadata.put("metadataVersion", inlineSyncContext.getMetadataVersion());
        eventMetadata.put("instanceID", inlineSyncContext.getInstanceID());
        eventMetadata.put("projectID", inlineSyncContext.getProjectID());
        eventMetadata.put("zonePath", inlineSyncContext.getAgentReportedMetadata().getZonePath());
        // The project number is taken from the stored project row, not from the number parsed out
        // of the zone path.
        eventMetadata.put("projectNumber", inlineSyncContext.getProject().getProjectNumber().toString());

        DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorInlineSyncTelemetryEvent.EventBuilder()
                .withConnectorType(ConnectorProviderType.GOOGLE)
                .withConnectorID(inlineSyncContext.getConnector().getID())
                .withType(eventType)
                .withTenantGuid(context.getTenantInfo().getTenantGUID())
                .withMetadata(eventMetadata)
                .withDuration(durationMs));
    }

    /**
     * The method parses the agent metadata and fills the context step by step: any stored instance
     * with the reported GCP ID, the project number from the zone path, the stored project with
     * that number, and its connector. Empty zone or ID is an INVALID_NULL_VALUE error. When no
     * project number or project is found, the partly filled context is returned and inlineSync
     * treats it as unassociated.
     */
    protected GoogleInlineSyncContext findInlineSyncContextByAgentReportedMetadata(String metadataVersion, String metadata,
                                                                                  IContext context) throws ConnectorException {
        GoogleInlineSyncContext inlineSyncContext = new GoogleInlineSyncContext(metadataVersion, metadata);
        IGoogleComputeInstanceMetadata metadataObj = GoogleComputeInstanceMetadataHandler.parse(metadataVersion, metadata);
        // An empty zone path or instance ID is rejected before any database access.
        if (StringUtils.isEmpty(metadataObj.getZonePath()) || StringUtils.isEmpty(metadataObj.getInstanceID())) {
            String msg = String.format("[InlineSync] Either zone or ID should not be empty. Zone:%s, ID:%s",
                    metadataObj.getZonePath(), metadataObj.getInstanceID());
            throw new ConnectorException(msg, ConnectorExceptionErrorCode.INVALID_NULL_VALUE);
        }
        inlineSyncContext.setAgentReportedMetadata(metadataObj);

        // Long.valueOf throws NumberFormatException if the reported ID is not numeric.
        if (metadataObj.getInstanceID() != null) {
            GoogleComputeInstance computeInstance = getGoogleComputeInstance(Long.valueOf(metadataObj.getInstanceID()), context);
            inlineSyncContext.setGoogleComputeInstance(computeInstance);
        }

        // A null project number means the zone path did not yield one. The context is returned
        // without project or connector.
        Long projectNumberFromMetadata = GoogleConnectorUtilities.getProjectNumberFromResourcePath(metadataObj.getZonePath());
        inlineSyncContext.setProjectNumberFromMetadata(projectNumberFromMetadata);
        if (projectNumberFromMetadata == null) {
            log.warn("[InlineSync] Could not find projectNumber from zone path: " + metadataObj.getZonePath());
            return inlineSyncContext;
        }

        List<GoogleProject> googleProjects = new ArrayList<>();
        try (ITNConnection con = context.beginConnection()) {
            googleProjects = GoogleProjectPeer.doSelect
                    (new Criteria(new Where(GoogleProject.PROJECTNUMBER_COLUMN, Where.Operator.EQUAL, projectNumberFromMetadata)), con);
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }

        if (CollectionUtils.isEmpty(googleProjects)) {
            return inlineSyncContext;
        }
        // When several stored projects share the number, the first one returned is used and a
        // warning is logged.
        if (googleProjects.size() > 1) {
            String msg = String.format("[InlineSync] There are multiple projects which have same projectNumber:%d.",
                    projectNumberFromMetadata);
            log.warn(msg);
        }
        inlineSyncContext.setProject(googleProjects.get(0));

        // The connector is the owner of the chosen project.
        Integer googleConnectorID = googleProjects.get(0).getGoogleConnectorID();
        try (ITNConnection con = context.beginConnection()) {
            GoogleConnector connector = GoogleConnectorPeer.retrieveByPK(googleConnectorID, con);
            inlineSyncContext.setConnector(GoogleConnectorObject.fromGoogleConnector(connector, con));
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        } catch (Exception e) {
            // A failure converting the connector row, other than SQL, is reported as
            // GOOGLE_SERVICE_ACCOUNT_INVALID.
            throw new ConnectorException(e, GoogleConnectorExceptionErrorCode.GOOGLE_SERVICE_ACCOUNT_INVALID);
        }
        return inlineSyncContext;
    }

    /**
     * Every call creates a new builder and reads the proxy and root-URL settings again, so setting
     * changes apply from the next client onward.
     */
    protected GoogleAPIClient.Builder createClientBuiler(String serviceAccount) {
        GoogleAPIClient.Builder builder = new GoogleAPIClient.Builder(serviceAccount);
        setProxyBasedOnSystemSetting(builder);
        setRootUrlBasedOnSystemSetting(builder);
        return builder;
    }

    /**
     * The method returns the shared database job manager, and subclasses can replace it.
     */
    protected IConnectorJobManager getJobManager() {
        return DatabaseConnectorJobManager.getInstance();
    }

    /**
     * The lookup is by GCP instance ID across all projects and connectors. It returns null when no
     * row matches, and the first row with a warning when several match.
     */
    protected GoogleComputeInstance getGoogleComputeInstance(Long instanceID, IContext context) throws ConnectorException {
        try(ITNConnection con = context.beginConnection()) {
            Criteria criteria = new Criteria();
            criteria.or(new Where(GoogleComputeInstance.INSTANCEID_COLUMN, Where.Operator.EQUAL, instanceID));
            List<GoogleComputeInstance> computeInstances = GoogleComputeInstancePeer.doSelect(criteria, con);
            if (CollectionUtils.isEmpty(computeInstances)) {
                return null;
            } else {
                if (computeInstances.size() > 1) {
                    String msg = String.format("[InlineSync] There are multiple compute instances which have same instanceID:%d",
                            instanceID);
                    log.warn(msg);
                }
                return computeInstances.get(0);
            }
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * A SQL failure while checking for connectors is logged at warn level and leaves the flag
     * false, so the event then reports TENANT_HAS_NO_CONNECTOR_CONFIGURED.
     */
    private void publishTelemetryAndLogOnMissingProject(GoogleInlineSyncContext inlineSyncContext, IContext context) {
        // No matching project or connector was found. Check whether the tenant has any Google connector at all
        // to tell the two cases apart in logs and telemetry.
        boolean tenantHasGoogleConnector = false;
        try (ITNConnection con = context.beginConnection()) {
            List<GoogleConnector> connectors = GoogleConnectorPeer.doSelect(new Criteria(), con);
            if (CollectionUtils.isNotEmpty(connectors)) {
                tenantHasGoogleConnector = true;
            }
        } catch (SQLException e) {
            log.warn("Unable to query GoogleConnector.", e);
        }

        String zonePath = inlineSyncContext.getAgentReportedMetadata().getZonePath();
        Long projectNumber = inlineSyncContext.getProjectNumberFromMetadata();
        Map<String, String> eventMetadata = new HashMap<>();
        eventMetadata.put("metadataVersion", inlineSyncContext.getMetadataVersion());
        eventMetadata.put("instanceID", inlineSyncContext.getAgentReportedMetadata().getInstanceID());
        eventMetadata.put("zonePath", zonePath);
        // String.valueOf writes "null" when the zone path yielded no project number.
        eventMetadata.put("projectNumber", String.valueOf(projectNumber));

        // UNABLE_TO_ASSOCIATE_WITH_CONNECTOR is sent when the tenant has Google connectors but
        // none owns this project. Each event counts one occurrence.
        if (tenantHasGoogleConnector) {
            if (log.isDebugEnabled()) {
                String msg = String.format("[InlineSync] Could not find associated connector from AgentReportedMetadata " +
                                "for zone path:%s, projectNumber:%d, instanceID:%s",
                        zonePath, projectNumber, inlineSyncContext.getAgentReportedMetadata().getInstanceID());
                log.debug(msg);
            } else {
                // INFO level only prints zone-path.
                log.info("[InlineSync] Could not find associated Google connector from AgentReportedMetadata for zone path: "
                        + zonePath);
            }
            DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorInlineSyncTelemetryEvent.EventBuilder()
                    .withConnectorType(ConnectorProviderType.GOOGLE)
                    .withType(ConnectorInlineSyncTelemetryEvent.Type.UNABLE_TO_ASSOCIATE_WITH_CONNECTOR)
                    .withTenantGuid(context.getTenantInfo().getTenantGUID())
                    .withMetadata(eventMetadata)
                    .withCount(Long.valueOf(1)));
        } else {
            if (log.isDebugEnabled()) {
                String msg = String.format("[InlineSync] No GCP connector configured for tenant. " +
                                "Zone path:%s, projectNumber:%d, metadata:%s", zonePath,
                        projectNumber, inlineSyncContext.getAgentReportedMetadataStr());
                log.debug(msg);
            }
            DSTelemetry.getInstance().publishTelemetryEvent(new ConnectorInlineSyncTelemetryEvent.EventBuilder()
                    .withConnectorType(ConnectorProviderType.GOOGLE)
                    .withType(ConnectorInlineSyncTelemetryEvent.Type.TENANT_HAS_NO_CONNECTOR_CONFIGURED)
                    .withTenantGuid(context.getTenantInfo().getTenantGUID())
                    .withMetadata(eventMetadata)
                    .withCount(Long.valueOf(1)));
        }
    }

    /**
     * The method builds a sync result with one host group for the context's project and one host
     * for the instance just saved. Labels and tags are read back by its database row ID. The
     * connector row is reloaded by ID to build the ConnectorInfo.
     */
    protected ConnectorSyncResult createInlineSyncResult(GoogleInlineSyncContext inlineSyncContext, ITNSession session) throws SQLException {
        GoogleConnector googleConnector =
                GoogleConnectorPeer.retrieveByPK(inlineSyncContext.getConnector().getID(), session);
        ConnectorInfo connector = createGoogleConnectorInfo(googleConnector);
        ConnectorSyncResult syncResult = new ConnectorSyncResult();
        syncResult.setConnectorInfo(connector);
        GoogleProject googleProject = inlineSyncContext.getProject();
        ConnectorHostGroupInfo connectorHostGroup = createSyncResultForProject(googleProject);
        // The instance is the one lockAndPersist stored in the context after saving it. Its row ID
        // links the labels and tags read below.
        GoogleComputeInstance computeInstance = inlineSyncContext.getGoogleComputeInstance();
        List<GoogleComputeInstanceLabel> allLabelsFromDB = GoogleComputeInstanceLabelPeer
                .listByGoogleComputeInstanceID(inlineSyncContext.getGoogleComputeInstance().getGoogleComputeInstanceID(), session);
        List<GoogleComputeInstanceTag> allTagsFromDB =
                GoogleComputeInstanceTagPeer.listByGoogleComputeInstanceID(inlineSyncContext.getGoogleComputeInstance().getGoogleComputeInstanceID(), session);
        ConnectorHostInfo connectorHostInfo = createSyncResultForComputeInstance
                (googleProject, computeInstance, allLabelsFromDB, allTagsFromDB);
        connectorHostGroup.addConnectorHost(connectorHostInfo);
        syncResult.addConnectorHostGroupInfo(connectorHostGroup);
        return syncResult;
    }

}
