/*
 * Static entry point for connector operations. Most operations first check that the provider type
 * is registered, then take its IConnectorProvider from ConnectorProviderRegistry. They open a
 * connection or transaction from the caller's IContext, delegate to the provider, and turn any
 * SQLException into a ConnectorException with SQL_RELATIVE_ERROR. Add and update use a single
 * transaction in which commit is the last step after the connection test, the write and the event
 * publication. Sync requests and job queries go to the job manager rather than to the provider.
 * initialize creates the shared lock provider, sets up ServiceIntegrator and registers providers,
 * and the operations rely on that state through isSupported, getProvider and getEventProvider.
 */
package com.pelsavio.ds.connector.common;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IT0Connection;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.PersistentObject;
import com.pelsavio.ds.connector.common.integration.ServiceIntegrator;
import com.pelsavio.ds.connector.common.job.DatabaseConnectorJobManager;
import com.pelsavio.ds.connector.common.job.IConnectorJob;
import com.pelsavio.ds.connector.common.job.IConnectorJobManager;
import com.pelsavio.ds.connector.common.job.JobType;
import com.pelsavio.ds.connector.common.lock.DatabaseLockProvider;

import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

public class ConnectorManager {
    protected final static Log log = LogFactory.getLog(ConnectorManager.class);

    public final static int BATCH_INSERT_PAGING_SIZE = 500;
    /**
     * Scanning is limited to classes in a db subpackage under a connector package. For example,
     * com.pelsavio.ds.connector.aws.db.Foo matches. com.pelsavio.ds.connector.db.Foo does not,
     * because at least one segment must sit between connector and db.
     */
    protected final static Pattern SCHEMA_PACKAGE_PATTERN = Pattern
            .compile("com\\.pelsavio\\.ds\\.connector\\..+\\.db\\..+");
    /**
     * Broader than the pattern. It is the root package for the Reflections scan, and
     * isConnectorClass also uses it as a substring test on each class that is found.
     */
    protected final static String SCHEMA_PACKAGE_PREFIX = "com.pelsavio.ds.connector";

    /**
     * Static, so the flag covers the whole process. shutdown sets it before calling the job
     * manager, so isShutdown already returns true while that call is running.
     */
    private static AtomicBoolean shutdown = new AtomicBoolean(false);
    /**
     * Set only by initialize, where one instance built from the service ID is passed to both
     * provider registration and the job manager start.
     */
    private static DatabaseLockProvider lockProvider;

    private ConnectorManager() {
    }

    /**
     * The lock provider is created first because both provider registration and the job manager
     * receive it. If enableJobProcessing is false, no job manager is started, but syncConnector
     * still submits jobs through the same manager.
     */
    public static void initialize(Map<Class<?>, Object> params, String serviceID, boolean enableJobProcessing) {
        String msg = String.format("Initialize ConnectorManager for ServiceID:%s enableJobProcessing:%b", serviceID,
                enableJobProcessing);
        log.info(msg);

        lockProvider = createLockProvider(serviceID);
        ServiceIntegrator.initialize(params);
        ConnectorProviderRegistry.scanAndRegisterProviders(lockProvider);
        if (enableJobProcessing) {
            getJobManager().start(serviceID, lockProvider);
        }
        // Cleared last, so after a restart the flag reads false only once setup has finished. An
        // exception thrown earlier leaves the flag unchanged.
        shutdown.set(false);
    }

    public static void shutdown(long maxWaitSeconds) {
        log.info("Shutting down ConnectorManager with maxWaitSeconds:" + maxWaitSeconds);
        shutdown.set(true);
        // The job manager's shutdown is requested even when initialize never started job
        // processing. maxWaitSeconds is passed through unchanged.
        getJobManager().shutdown(maxWaitSeconds);
    }

    public static boolean isShutdown() {
        return shutdown.get();
    }

    /**
     * Builds a new DatabaseLockProvider on each call. initialize stores the result in
     * lockProvider.
     */
    protected static DatabaseLockProvider createLockProvider(String srvID) {
        return new DatabaseLockProvider(srvID);
    }

    /**
     * T is inferred from the caller's assignment target and is not checked against the object type
     * of the provider registered for type.
     */
    private static <T extends IConnectorObject> IConnectorProvider<T> getProvider(ConnectorProviderType type) {
        return ConnectorProviderRegistry.getProvider(type);
    }

    public static boolean isSupported(ConnectorProviderType type) {
        return ConnectorProviderRegistry.isSupported(type);
    }

    /**
     * Reflections scans under the package prefix but keeps only inputs whose names match
     * SCHEMA_PACKAGE_PATTERN. It collects every PersistentObject subtype found there, and
     * removeNotApplicableClasses then drops abstract types and any class outside the prefix. The
     * result is a raw Class array in no set order, and it is empty when nothing matches.
     */
    public static Class[] getAllPersistentObjects() {
        Reflections reflections = new Reflections(new ConfigurationBuilder()
                .forPackages(SCHEMA_PACKAGE_PREFIX)
                .setScanners(new SubTypesScanner())
                .filterInputsBy(new FilterBuilder().add(className -> SCHEMA_PACKAGE_PATTERN.matcher(className).matches())));

        Set<Class<? extends PersistentObject>> classSet = reflections.getSubTypesOf(PersistentObject.class);
        Set<Class<? extends PersistentObject>> filteredClassSet = removeNotApplicableClasses(classSet);
        return filteredClassSet.toArray(new Class[filteredClassSet.size()]);
    }

    private static Set<Class<? extends PersistentObject>> removeNotApplicableClasses(
            Set<Class<? extends PersistentObject>> classSet) {

        // A new set is built, so the set returned by Reflections is not modified.
        Set<Class<? extends PersistentObject>> filteredClassSet = new HashSet<>();
        for (Class<? extends PersistentObject> clazz : classSet) {
            // getSubTypesOf also returns intermediate base types, and abstract ones cannot be
            // instantiated, so they are skipped.
            if (isAbstractClass(clazz)) {
                continue;
            }
            if (isConnectorClass(clazz)) {
                filteredClassSet.add(clazz);
            }
        }
        return filteredClassSet;
    }

    private static boolean isConnectorClass(Class<? extends PersistentObject> clazz) {
        // A substring test, not a prefix test: a package such as com.pelsavio.ds.connector.aws.db
        // passes, and so would any package whose name contains the prefix text further along.
        return clazz.getPackage().getName().contains(SCHEMA_PACKAGE_PREFIX);
    }

    private static boolean isAbstractClass(Class<? extends PersistentObject> clazz) {
        return Modifier.isAbstract(clazz.getModifiers());
    }

    /**
     * Fails fast, before any transaction opens, with UNSUPPORTED_PROVIDER_TYPE and then with
     * INVALID_CONNECTOR when validate() returns false. The returned object comes from the provider
     * and may differ from the argument. The added event receives the original argument together
     * with the returned object's name.
     */
    public static <T extends IConnectorObject> T addConnector(T connectorObject, IContext context)
            throws ConnectorException {
        // check if the connector provider is supported
        if (!isSupported(connectorObject.getType())) {
            log.warn(
                    String.format("Fail to add connector, provider %s is not supported", connectorObject.getType().getName()));
            throw new ConnectorException(ConnectorExceptionErrorCode.UNSUPPORTED_PROVIDER_TYPE);
        }
        IConnectorProvider<T> provider = getProvider(connectorObject.getType());
        // check if connector object is valid
        if (!connectorObject.validate()) {
            log.warn("Fail to add connector, connector information is not valid, type = "
                    + connectorObject.getType().getName());
            throw new ConnectorException(ConnectorExceptionErrorCode.INVALID_CONNECTOR);

        }

        // The connection test runs before the write, so a connector that fails the test is never
        // added. try-with-resources closes the transaction on every path, and commit is reached
        // only if the test, the add and the publication all succeed.
        try (ITNTransaction transaction = context.beginTransaction()) {
            // check if the connector can be connected
            provider.testConnection(connectorObject, transaction);
            // add connector
            T connectorObj = provider.addConnector(connectorObject, transaction);

            // publish added event
            ServiceIntegrator.getEventProvider().publishConnectorAddedEvent(connectorObject, transaction,
                    connectorObj.getName());

            context.commit(transaction);
            return connectorObj;
        } catch (SQLException e) {
            // Only SQLException is wrapped here. Any ConnectorException thrown inside the block
            // propagates as it is.
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * Reads on a plain connection rather than a transaction and returns the provider's list as it
     * is.
     */
    public static <T extends IConnectorObject> List<T> listConnector(ConnectorProviderType type, IContext context)
            throws ConnectorException {
        // check if the connector provider is supported
        if (!isSupported(type)) {
            log.warn(String.format("Fail to list connectors, provider %s is not supported", type.getName()));
            throw new ConnectorException(ConnectorExceptionErrorCode.UNSUPPORTED_PROVIDER_TYPE);
        }
        IConnectorProvider<T> provider = getProvider(type);
        try (ITNConnection connection = context.beginConnection()) {
            return provider.listConnector(connection);
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * criteria goes to the provider without any check here, so how a null or empty criteria
     * behaves is up to the provider.
     */
    public static <T extends IConnectorObject> List<T> searchConnector(ConnectorProviderType type, Criteria criteria,
                                                                       IContext context) throws ConnectorException {
        // check if the connector provider is supported
        if (!isSupported(type)) {
            log.warn(String.format("Fail to search connector, provider %s is not supported", type.getName()));
            throw new ConnectorException(ConnectorExceptionErrorCode.UNSUPPORTED_PROVIDER_TYPE);
        }
        IConnectorProvider<T> provider = getProvider(type);

        try (ITNConnection connection = context.beginConnection()) {
            return provider.searchConnector(criteria, connection);
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * The public overload opens a connection and delegates to the private session-based overload.
     * deleteConnector and syncConnector reuse that overload with connections they open themselves.
     */
    public static <T extends IConnectorObject> T getConnector(ConnectorProviderType type, Integer connectorID,
            IContext context) throws ConnectorException {
        // check if the connector provider is supported
        if (!isSupported(type)) {
            log.warn(String.format("Fail to get connector, provider %s is not supported", type.getName()));
            throw new ConnectorException(ConnectorExceptionErrorCode.UNSUPPORTED_PROVIDER_TYPE);
        }
        try (ITNConnection connection = context.beginConnection()) {
            return getConnector(type, connectorID, connection);
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * Repeats no support check, so every caller performs isSupported first. It accepts the
     * ITNConnection that each caller passes in as its session.
     */
    private static <T extends IConnectorObject> T getConnector(ConnectorProviderType type, Integer connectorID,
            ITNSession session) throws ConnectorException {
        IConnectorProvider<T> provider = getProvider(type);
        return provider.getConnector(connectorID, session);
    }

    /**
     * Follows addConnector step by step: the same checks and error codes, the connection test
     * before the write, and the updated event published inside the transaction before commit.
     */
    public static <T extends IConnectorObject> T updateConnector(T connectorObject, IContext context)
            throws ConnectorException {
        // check if the connector provider is supported
        if (!isSupported(connectorObject.getType())) {
            log.warn(String.format("Fail to update connector, provider %s is not supported",
                    connectorObject.getType().getName()));
            throw new ConnectorException(ConnectorExceptionErrorCode.UNSUPPORTED_PROVIDER_TYPE);
        }
        IConnectorProvider<T> provider = getProvider(connectorObject.getType());
        // check if connector object is valid
        if (!connectorObject.validate()) {
            log.warn("Fail to update connector, connector information is not valid, type = "
                    + connectorObject.getType().getName());
            throw new ConnectorException(ConnectorExceptionErrorCode.INVALID_CONNECTOR);
        }

        try (ITNTransaction transaction = context.beginTransaction()) {
            // check if the connector can be connected
            provider.testConnection(connectorObject, transaction);
            // update connector
            T connectorObj = provider.updateConnector(connectorObject, transaction);

            // publish updated event
            ServiceIntegrator.getEventProvider().publishConnectorUpdatedEvent(connectorObject, transaction,
                    connectorObj.getName());

            context.commit(transaction);
            return connectorObj;
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * Runs as three separate steps rather than one transaction. It loads the connector on one
     * connection, lets the provider delete it, then publishes the removal on a second connection.
     * The load has to come first because the event is built from the loaded object.
     */
    public static <T extends IConnectorObject> void deleteConnector(ConnectorProviderType type, Integer connectorID,
            IContext context) throws ConnectorException {
        // check if the connector provider is supported
        if (!isSupported(type)) {
            log.warn(String.format("Fail to delete connector, provider %s is not supported", type.getName()));
            throw new ConnectorException(ConnectorExceptionErrorCode.UNSUPPORTED_PROVIDER_TYPE);
        }
        IConnectorProvider<T> provider = getProvider(type);
        IConnectorObject connectorObject;
        try {
            try (ITNConnection connection = context.beginConnection()) {
                // get the connector object, the object will be needed for publish
                // to
                // event provider
                connectorObject = getConnector(type, connectorID, connection);
            }
            // The provider receives the whole IContext rather than a session, so any connection it
            // uses is separate from the two opened in this method.
            provider.deleteConnector(connectorID, context);

            try (ITNConnection connection = context.beginConnection()) {
                ServiceIntegrator.getEventProvider().publishConnectorRemovedEvent(connectorObject, connection,
                        connectorObject.getName());
            }
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * No database access happens here. The provider derives the ID from the metadata string and
     * its version, and this method returns whatever the provider builds.
     */
    public static <T extends IConnectorObject> String constructMatchingIDFromInstanceMetadata(ConnectorProviderType type,
                                                                                              String metadataVersion, String metadata) throws ConnectorException {
        // check if the connector provider is supported
        String matchingID = "";
        if (!isSupported(type)) {
            log.warn(String.format("Fail to get connector, provider %s is not supported", type.getName()));
            throw new ConnectorException(ConnectorExceptionErrorCode.UNSUPPORTED_PROVIDER_TYPE);
        }
        IConnectorProvider<T> provider = getProvider(type);

        matchingID = provider.constructMatchingIDFromInstanceMetadata(metadataVersion, metadata);

        return matchingID;

    }

    /**
     * Submits a CONNECTOR_FULL_SYNC job on a T0 connection, keyed by the tenant ID, the provider
     * type code and the connector ID as a string. An SQLException during submission aborts the
     * call. Publication of the event afterwards is best-effort: any exception there is logged and
     * the submitted job is still returned.
     */
    public static IConnectorJob syncConnector(ConnectorProviderType type, Integer connectorID, IContext context)
            throws ConnectorException {
        // check if the connector provider is supported
        if (!isSupported(type)) {
            log.warn(String.format("Fail to sync connector, provider %s is not supported", type.getName()));
            throw new ConnectorException(ConnectorExceptionErrorCode.UNSUPPORTED_PROVIDER_TYPE);
        }
        IConnectorJobManager jobManager = getJobManager();
        IConnectorJob connectorJob = null;

        try (IT0Connection con = context.beginT0Connection())
        {
            // A null connectorID fails here with a NullPointerException, which escapes because
            // only SQLException is caught. By then the T0 connection is already open.
            connectorJob = jobManager.submitJob(JobType.CONNECTOR_FULL_SYNC
                    , context.getTenantInfo().getID(), type.getTypeCode(), connectorID.toString(), null, con);
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }

        // publish the SyncRequested event;
        // in case if the connector was deleted at this point
        // we shouldn't bubble up the exception
        try (ITNConnection con = context.beginConnection()) {
            IConnectorObject connectorObject = getConnector(type, connectorID, con);
            ServiceIntegrator.getEventProvider().publishConnectorSyncRequestedEvent(connectorObject, con,
                    connectorObject.getName());
        } catch (Exception ex) {
            String errMsg = String.format("Unable to publish sync-requested event for ConnectorType:%d ID:%d ",
                                            type.getTypeCode(), connectorID);
            log.warn(errMsg, ex);
        }

        return connectorJob;
    }

    /**
     * Every job operation in this class goes to the object returned by
     * DatabaseConnectorJobManager.getInstance. That includes start, shutdown, submission and
     * queries.
     */
    private static IConnectorJobManager getJobManager() {
        return DatabaseConnectorJobManager.getInstance();
    }

    /**
     * Looks the job up by connectorJobID alone, on a T0 connection, the same kind of connection
     * submitJob uses in syncConnector.
     */
    public static IConnectorJob getConnectorJob(ConnectorProviderType type, Long connectorJobID, IContext context)
            throws ConnectorException {

        IConnectorJobManager jobManager = getJobManager();

        try (IT0Connection con = context.beginT0Connection()) {
            return jobManager.queryJob(connectorJobID, con);
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * The provider resolves instance records for the given resource IDs on one tenant connection,
     * and the ID list is passed through as given.
     */
    public static <T extends IConnectorObject> List<InstanceObject> listInstanceInfo(ConnectorProviderType type,
            List<Long> connectorResourceIDs, IContext context) throws ConnectorException {
        // check if the connector provider is supported
        if (!isSupported(type)) {
            log.warn(String.format("Fail to get resource, provider %s is not supported", type.getName()));
            throw new ConnectorException(ConnectorExceptionErrorCode.UNSUPPORTED_PROVIDER_TYPE);
        }

        IConnectorProvider<T> provider = getProvider(type);
        try (ITNConnection connection = context.beginConnection()) {
            return provider.listInstanceInfo(connectorResourceIDs, connection);
        } catch (SQLException e) {
            throw new ConnectorException(e, ConnectorExceptionErrorCode.SQL_RELATIVE_ERROR);
        }
    }

    /**
     * Unlike syncConnector, this queues no job: the provider processes the metadata directly with
     * the caller's context. This method opens no connection itself, so it wraps no SQLException.
     */
    public static <T extends IConnectorObject> void inlineSync(ConnectorProviderType type, String metadataVersion,
                                                               String metadata, IContext context) throws ConnectorException {
        // check if the connector provider is supported
        if (!isSupported(type)) {
            log.warn(String.format("Fail to get connector, provider %s is not supported", type.getName()));
            throw new ConnectorException(ConnectorExceptionErrorCode.UNSUPPORTED_PROVIDER_TYPE);
        }

        IConnectorProvider<T> provider = getProvider(type);
        provider.inlineSync(metadataVersion, metadata, context);
    }

}
