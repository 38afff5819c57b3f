/*
 * Stores incoming event envelopes in per-tenant event databases and maintains those databases:
 * partitions, pruning, schema runs, dumps, usage and property reports, and creating and deleting a
 * tenant's events database. A static registry, filled once when the class loads, maps each
 * registered name (an EventType string or a simple class name) to its persistent class, table
 * name, optional retention setting key and optional history class. Most instance methods ask
 * PersistenceProvider which database context holds which registered names for a tenant, then loop
 * over those contexts. Storing groups envelopes by tenant and then by type, turns each JSON
 * payload into its registered class, and inserts the rows in chunks of at most 500. The
 * persistence provider is shared with the multi-DB executor and the schema upgrader, and
 * setPersistenceProvider replaces it in all three.
 */
package com.pelsavio.ds.events.db;

import static com.dranotix.persistence1.PersistentObjectFactory.uncheckedNewPO;
import static com.dranotix.persistence1.PersistentObjectFactory.uncheckedNewPRO;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dranotix.persistence1.ConnectionParameters;
import com.dranotix.persistence1.ConnectionParameters.TimeoutType;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IContext;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.IPartitionDurationProvider;
import com.dranotix.persistence1.IRetentionPeriodProvider;
import com.dranotix.persistence1.ITNConnection;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.ITenantInfo;
import com.dranotix.persistence1.PartitioningUtilities;
import com.dranotix.persistence1.PartitioningUtilities.PartitionError;
import com.dranotix.persistence1.Persistence1Interface;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.PersistentReadableObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaManager;
import com.dranotix.persistence1.SchemaManager.SchemaManagerParameters;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.UsageInfo;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.annotations.TimeLimited;
import com.dranotix.persistence1.db.DBInstance;
import com.dranotix.persistence1.db.DBInstance.PartitionInfo;
import com.dranotix.persistence1.history.TNHistoryObject;
import com.dranotix.persistence1.session.BasicDBContext;
import com.dranotix.persistence1.session.LazyDBContext;
import com.dranotix.persistence1.util.DbIdentifierMappingUtility;
import com.dranotix.persistence1.util.IPurgeCallback;
import com.dranotix.persistence1.util.PurgeUtilities;
import com.pelsavio.ds.dstelemetry.IDSTelemetry;
import com.pelsavio.ds.events.api.ChangeNotification;
import com.pelsavio.ds.events.api.EventEnvelope;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.HistoryObjectParameters;
import com.pelsavio.ds.events.api.IContextProvider;
import com.pelsavio.ds.events.api.IDsmPersistenceProvider;
import com.pelsavio.ds.events.api.IEventStorage;
import com.pelsavio.ds.events.api.ISettingsProvider;
import com.pelsavio.ds.events.api.ITenantAPI;
import com.pelsavio.ds.events.api.JSONEvent;
import com.pelsavio.ds.events.api.PruningInformation;
import com.pelsavio.ds.events.api.StorePropertyTypes;
import com.pelsavio.ds.events.api.TenantEventStorageProperties;
import com.pelsavio.ds.events.api.exceptions.DatabaseAlreadyExistsException;
import com.pelsavio.ds.events.api.utility.IEventInformationCollector;
import com.pelsavio.ds.events.api.utility.LoggerEventInformationCollector;
import com.pelsavio.ds.events.db.MultiDBExecutor.SessionFunction;
import com.pelsavio.ds.events.db.PersistenceProvider.EventContext;
import com.pelsavio.ds.events.db.PersistenceProvider.EventContexts;
import com.pelsavio.ds.events.db.context.EventDBContextFactory;
import com.pelsavio.ds.events.entities.AgentEvent;
import com.pelsavio.ds.events.entities.AntiMalwareEvent;
import com.pelsavio.ds.events.entities.AppControlEvent;
import com.pelsavio.ds.events.entities.ContainerControlEvent;
import com.pelsavio.ds.events.entities.DeviceControlEvent;
import com.pelsavio.ds.events.entities.IntegrityEvent;
import com.pelsavio.ds.events.entities.LogInspectionEvent;
import com.pelsavio.ds.events.entities.PacketLog;
import com.pelsavio.ds.events.entities.PayloadLog;
import com.pelsavio.ds.events.entities.PayloadLogData;
import com.pelsavio.ds.events.entities.PersistentEvent;
import com.pelsavio.ds.events.entities.SensorIndicatorEvent;
import com.pelsavio.ds.events.entities.SystemEvent;
import com.pelsavio.ds.events.entities.WebReputationEvent;
import com.pelsavio.ds.events.entities.history.AntiMalwareEventHistory;
import com.pelsavio.ds.events.entities.history.AppControlEventHistory;
import com.pelsavio.ds.events.entities.history.DeviceControlEventHistory;
import com.pelsavio.ds.events.entities.history.IntegrityEventHistory;
import com.pelsavio.ds.events.entities.history.LogInspectionEventHistory;
import com.pelsavio.ds.events.entities.history.PacketLogHistory;
import com.pelsavio.ds.events.entities.history.PayloadLogHistory;
import com.pelsavio.ds.events.entities.history.SystemEventHistory;
import com.pelsavio.ds.events.entities.history.WebReputationEventHistory;
import com.pelsavio.ds.events.peer.EventDatabaseServerPeer;
import com.pelsavio.ds.events.peer.EventsPeer;
import com.pelsavio.ds.events.stats.EventStatsMetricsRegistry;
import com.pelsavio.ds.events.stats.IEventStatsProvider;
import com.pelsavio.ds.events.stats.IEventStatsRecorder;
import com.pelsavio.ds.events.telemetry.TenantStorageTelemetryEvent;
import com.pelsavio.ds.events.utilities.DsEventsFeatureFlags;
import com.pelsavio.ds.utils.featureflags.IFeatureFlagClient;
import com.pelsavio.ds.utils.io.XMLWriter;
import com.pelsavio.persistence1.api.schemaupgrade.SchemaUpgradeException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the event storage API on top of relational databases and also reports per-database
 * insert counts through the inherited metrics registry.
 */
@SuppressWarnings("squid:S1192")
public class EventStorageDB extends EventStatsMetricsRegistry implements IEventStorage, IEventStatsProvider {
	private static Logger log = LoggerFactory.getLogger(EventStorageDB.class);

	/**
	 * Table names of every class passed to registerType; because this is a set, a table registered
	 * under two names appears once.
	 */
	private static HashSet<String> eventTables = new HashSet<String>();

	final ISettingsProvider settingsProvider;
	final IContextProvider dsmContextProvider;
	/**
	 * Optional filter checked before pruning each table; when set, a false result for the DSM
	 * context and the registered name skips that table.
	 */
	final BiPredicate<IContext, String> prePurgeCB;
	/**
	 * Not final because setPersistenceProvider swaps it, together with the executor's and
	 * upgrader's copies.
	 */
	PersistenceProvider persistenceProvider;
	private MultiDBExecutor multiDbExecutor;
	private final IFeatureFlagClient featureFlagClient;
	private final IDSTelemetry dsTelemetry;
	/**
	 * Stays null until setEventStatsRecorder is called; store checks for null before every call to
	 * it.
	 */
	IEventStatsRecorder eventStatsRecorder = null;
	
	private EventStorageUpgraderDB upgrader;

	/**
	 * One mapper shared by all deserialize calls; deserialize sets its features again on each call
	 * before using it.
	 */
	static final ObjectMapper jsonFactory = new ObjectMapper();

	/**
	 * Main registry from registered name to persistent class; the other static maps and lookups
	 * are all keyed by the same names.
	 */
	static Map<String, Class<? extends PersistentObject<?>>> classMap = new HashMap<String, Class<? extends PersistentObject<?>>>();

	/**
	 * Only names in this map are pruned by maintainStore and get a
	 * SwitchingRetentionPeriodProvider from the constructor.
	 */
	static Map<String, String> retentionSettingsMap = new HashMap<String, String>();

	/**
	 * Holds only types registered through registerEventType, so types added with plain
	 * registerType have no history class here.
	 */
	static Map<String, Class<? extends TNHistoryObject>> eventHistoryMap = new HashMap<String, Class<? extends TNHistoryObject>>();

	private final IEventInformationCollector infoCollector;

	/**
	 * Retention provider attached to each pruned table; it always reads the setting from the DSM
	 * database, even when called with a session on an events-only database.
	 */
	class SwitchingRetentionPeriodProvider implements IRetentionPeriodProvider {

		private String setting;
		private SchemaTable tbl;

		SwitchingRetentionPeriodProvider(SchemaTable tbl, String setting) {
			this.tbl = tbl;
			this.setting = setting;
		}

		/**
		 * Returns minutes from the settings provider; if an SQLException occurs the warning is
		 * logged and 0 is returned instead of an exception.
		 */
		@Override
		public int getRetentionPeriodMins(IDBSession session) {
			ITNConnection dsmConn = null;
			try {
				//Retention settings are read from the DSM database, so switch to a DSM connection
				//when the given session belongs to an events-only database
				if (EventDBContextFactory.isEventsDBContext(session.getContext()) || EventDBContextFactory.isLazyEventsDBContext(session.getContext())) {
					// Opens a separate DSM connection for the same tenant ID and uses it in place
					// of the caller's session; this method owns that connection and closes it in
					// finally, while the caller's session is never closed here.
					dsmConn = dsmContextProvider.getContext(session.getContext().getTenantInfo().getID()).beginConnection();
					session = dsmConn;
				}
				return settingsProvider.getRetentionPeriod(tbl.getTableName(), setting, session);
			} catch (SQLException e) {
				log.warn("Unable to retrieve retention period for " + tbl.getTableName(), e);
			} finally {
				// dsmConn is set only when the switch happened, so a caller-supplied DSM session
				// is left open.
				if (dsmConn != null) {
					try {
						dsmConn.close();
					} catch (SQLException e) {
						log.warn("Unable to close DB connection", e);
					}
				}
			}
			// Reached only after the SQLException branch.
			return 0;
		}
	}


	static {
		// Runs once at class load, so the maps are full before any constructor walks
		// retentionSettingsMap.
		registerEventTypes();
	}

	/**
	 * Each line adds one registration; the order has no effect on the HashMap contents, but a name
	 * registered twice keeps only its last class and setting.
	 */
	static void registerEventTypes() {

		// register all persistent classes by name, with an optional retention setting;
		// non event types are registered too, and a retention setting enables pruning of the table
		registerType(ChangeLog.class.getSimpleName(), ChangeLog.class, null);
		// These two have no retention setting, so they are never pruned, yet they still take part
		// in partition creation, schema runs, dumps and usage reports through classMap.
		registerType(EventDatabaseServer.class.getSimpleName(), EventDatabaseServer.class, null);

		registerEventType(EventType.PACKETLOG, PacketLog.class, PacketLogHistory.class,
				"com.pelsavio.ds.network:settings.configuration.automaticallyDeleteFirewallEventsOlderThanMinutes");
		registerEventType(EventType.ANTIMALWARE, AntiMalwareEvent.class, AntiMalwareEventHistory.class,
				"com.pelsavio.ds.antimalware:settings.configuration.automaticallyDeleteAntiMalwareEventsOlderThanMinutes");
		registerEventType(EventType.WEBREPUTATION, WebReputationEvent.class, WebReputationEventHistory.class,
				"com.pelsavio.ds.antimalware:settings.configuration.automaticallyDeleteWebReputationEventsOlderThanMinutes");
		registerEventType(EventType.INTEGRITY, IntegrityEvent.class, IntegrityEventHistory.class,
				"com.pelsavio.ds.integrity:settings.configuration.automaticallyDeleteIntegrityEventsOlderThanMinutes");
		registerEventType(EventType.LOGINSPECTION, LogInspectionEvent.class, LogInspectionEventHistory.class,
				"com.pelsavio.ds.loginspection:settings.configuration.automaticallyDeleteLogInspectionEventsOlderThanMinutes");
		registerEventType(EventType.APPCONTROL, AppControlEvent.class, AppControlEventHistory.class,
				"com.pelsavio.ds.appcontrol:settings.configuration.automaticallyDeleteAppControlEventsOlderThanMinutes");
		// Added with registerType, so AGENT gets no history class and historyObjectClassLookup
		// returns null for it.
		registerType(EventType.AGENT.toString(), AgentEvent.class, "settings.configuration.automaticallyDeleteEventsOlderThanMinutes");
		registerEventType(EventType.PAYLOADLOG, PayloadLog.class, PayloadLogHistory.class,
				"com.pelsavio.ds.network:settings.configuration.automaticallyDeleteDPIEventsOlderThanMinutes");
		// Kept under its simple class name and given the same setting key as PayloadLog, so both
		// tables are pruned by one retention value.
		registerType(PayloadLogData.class.getSimpleName(), PayloadLogData.class,
				"com.pelsavio.ds.network:settings.configuration.automaticallyDeleteDPIEventsOlderThanMinutes");
		registerEventType(EventType.SYSTEM, SystemEvent.class, SystemEventHistory.class,
				"settings.configuration.automaticallyDeleteEventsOlderThanMinutes");
		// Like AGENT, the sensor indicator and container control types are registered without
		// history classes.
		registerType(EventType.SENSORINDICATOR.toString(), SensorIndicatorEvent.class,
				"com.pelsavio.ds.antimalware:settings.configuration.automaticallyDeleteSensorIndicatorEventsOlderThanMinutes");
		registerType(EventType.CONTAINERCONTROL.toString(), ContainerControlEvent.class,
				"settings.configuration.automaticallyDeleteEventsOlderThanMinutes");
		registerEventType(EventType.DEVICECONTROL, DeviceControlEvent.class, DeviceControlEventHistory.class,
				"com.pelsavio.ds.antimalware:settings.configuration.automaticallyDeleteDeviceControlEventsOlderThanMinutes");
	}

	/**
	 * Instantiates the class once just to read its table name; a repeated objectName overwrites
	 * the earlier class in classMap, while the old table name stays in eventTables.
	 */
	static void registerType(String objectName, Class<? extends PersistentObject<?>> klass, String retentionSetting) {
		classMap.put(objectName, klass);
		eventTables.add(((PersistentObject<?>) uncheckedNewPO(klass)).getSchemaTable().getTableName());
		if (retentionSetting != null) {
			retentionSettingsMap.put(objectName, retentionSetting);
		}
	}

	/**
	 * Registers the event class under the EventType string and the history class under its simple
	 * name, both with the same retention setting, so the history table is pruned on the same
	 * schedule as its events.
	 */
	static void registerEventType(EventType eventType, Class<? extends PersistentObject<?>> eventClass,
			Class<? extends TNHistoryObject> historyClass, String retentionSetting) {
		registerType(eventType.toString(), eventClass, retentionSetting);
		registerType(historyClass.getSimpleName(), historyClass, retentionSetting);
		eventHistoryMap.put(eventType.toString(), historyClass);
	}

	/**
	 * Returns the static set itself, so changes a caller makes show up for every user of this
	 * class.
	 */
	public static HashSet<String> retrieveTableNames() {
		return eventTables;
	}
	
	/**
	 * A live key view of classMap, not a snapshot.
	 */
	public static Set<String> getRegisteredClassesTypes() {
		return classMap.keySet();
	}
	
	/**
	 * Reverse lookup by linear scan; for example PayloadLogData.class yields "PayloadLogData". If
	 * a class were registered under two names, the one returned would follow HashMap iteration
	 * order.
	 */
	public static String getEventTypeStringFromEventClass(Class<? extends PersistentObject<?>> eventClass) {
		Optional<String> eventTypeString = classMap.entrySet().stream()
				.filter(klass -> klass.getValue().equals(eventClass))
				.map(klass -> klass.getKey())
				.findFirst();
		
		// An unregistered class gets an IllegalArgumentException rather than null.
		if (!eventTypeString.isPresent() ) {
			throw new IllegalArgumentException("eventClass not in classMap");
		}
		
		return eventTypeString.get();
	}


	/**
	 * Constructor with default tenant api.
	 */
	public EventStorageDB(IDsmPersistenceProvider ph, ISettingsProvider sp, IContextProvider dsmContextProvider, BiPredicate<IContext, String> prePurgeCB, MetricRegistry metricRegistry,
			final IFeatureFlagClient featureFlagClient, final IDSTelemetry dsTelemetry) {
		// Passes a null tenant API, which the main constructor replaces with a TenantAPIDSMDB.
		this(ph, sp, dsmContextProvider, null, prePurgeCB, metricRegistry, featureFlagClient, dsTelemetry);
	}

	public EventStorageDB(IDsmPersistenceProvider ph, ISettingsProvider sp, IContextProvider dsmContextProvider, ITenantAPI tenantAPI, BiPredicate<IContext, String> prePurgeCB, MetricRegistry metricRegistry,
			final IFeatureFlagClient featureFlagClient, final IDSTelemetry dsTelemetry) {
		// Only the settings provider, DSM context provider and DSM persistence provider are
		// checked; the pre-purge callback, metric-related arguments, feature flag client and
		// telemetry are stored as given.
		super(metricRegistry);
		if (sp == null) {
			throw new IllegalArgumentException("Partition settings provider cannot be null");
		}
		if (dsmContextProvider == null) {
			throw new IllegalArgumentException("DSM context provider cannot be null");
		}
		if (ph == null) {
			throw new IllegalArgumentException("DSM persistence provider cannot be null");
		}
		if (tenantAPI == null) {
			tenantAPI = new TenantAPIDSMDB();
		}
		this.settingsProvider = sp;
		this.prePurgeCB = prePurgeCB;
		this.dsmContextProvider = dsmContextProvider;
		this.featureFlagClient = featureFlagClient;
		this.dsTelemetry = dsTelemetry;

		// The executor gets the same provider instance, so both resolve tenant databases the same
		// way.
		this.persistenceProvider = new PersistenceProvider(tenantAPI, dsmContextProvider, ph);
		multiDbExecutor = new MultiDBExecutor(this.persistenceProvider, this.featureFlagClient);

		// For every name that has a retention setting, builds its schema table, gives it a
		// provider that reads that setting, and registers the table with DBInstance as
		// partitioned. Each provider is an inner-class instance bound to this object's settings
		// and DSM context providers.
		for (Entry<String, String> entry : retentionSettingsMap.entrySet()) {
			SchemaTable tbl = uncheckedNewPO(classMap.get(entry.getKey())).getSchemaTable();
			tbl.withRetentionPeriod(new SwitchingRetentionPeriodProvider(tbl, entry.getValue()));
			DBInstance.savePartitionedTable(tbl);
		}
		// Built after persistenceProvider because the upgrader takes it as an argument.
		upgrader = new EventStorageUpgraderDB(settingsProvider, persistenceProvider, featureFlagClient);
		this.infoCollector = 
			new LoggerEventInformationCollector(LoggerFactory.getLogger("EventStorageDB_EventInformation"), "EventStorageDB", 100, featureFlagClient);
	}

	/**
	 * Unchecked array cast; an element is null for any name the caller passes that classMap does
	 * not hold.
	 */
	static <T extends PersistentObject<?>> Class<T>[] getPersistentObjectArray(
			Collection<Class<? extends PersistentObject<?>>> collection) {
		return (Class<T>[]) collection.toArray(new Class<?>[collection.size()]);
	}

	static <T extends PersistentObject<?>> Class<T>[] getEventPersistentObjectArray() {
		return getPersistentObjectArray(classMap.values());
	}

	/**
	 * Maps names to classes in the set's iteration order; unregistered names become null entries.
	 */
	static <T extends PersistentObject<?>> Class<T>[] getEventPersistentObjectArray(Set<String> tables) {
		return getPersistentObjectArray(tables.stream().map(classMap::get).collect(Collectors.toList()));
	}

	/**
	 * Same lookup as above, but as a set, so duplicate classes and nulls each collapse to one
	 * entry.
	 */
	static Set<Class<? extends PersistentObject<?>>> getEventPersistentObjectSet(Set<String> tables) {
		return tables.stream().map(classMap::get).collect(Collectors.toSet());
	}


	@Override
	public void setEventStatsRecorder(IEventStatsRecorder recorder) {
		this.eventStatsRecorder = recorder;
	}

	/**
	 * Brings every given context's event schema up to date through the upgrader.
	 */
	@Override
	public void startup(List<IContext> contexts) throws SchemaUpgradeException {
		upgrader.upgradeStore(contexts);
		
	}


	/**
	 * Same as startup(contexts), with the configuration database schema name also handed to the
	 * upgrader.
	 */
	public void startup(List<IContext> contexts, String configDbSchemaName) throws SchemaUpgradeException {
		upgrader.upgradeStore(contexts, configDbSchemaName);
	}

	/**
	 * Finds which context holds each registered name, then maintains each context in turn, with
	 * the same errors map and callbacks for all. If the lookup fails, the error goes to
	 * exceptionHandler and nothing is maintained.
	 */
	@Override
	public void maintainStore(IContext dsmContext, Map<String, String> errors, BooleanSupplier continuationCb,
			Consumer<Throwable> exceptionHandler) {

		EventContexts contexts;
		try {
			contexts = this.persistenceProvider.getEventContexts(dsmContext, classMap.keySet());
		} catch (Exception e) {
			log.error("Error while determining database location of events", e);
			exceptionHandler.accept(e);
			return;
		}

		for (EventContext evtCtxt : contexts.getAll()) {
			maintainStore(evtCtxt.getContext(), dsmContext, evtCtxt.getClasses(), errors, continuationCb, exceptionHandler);
		}

	}

	/**
	 * Two phases for one events context: first create partitions ahead of the current time for all
	 * its classes, then prune each of its classes that has a retention setting, in
	 * retentionSettingsMap key order.
	 */
	private void maintainStore(IContext eventContext, IContext dsmContext, Set<String> classesToMaintain, Map<String, String> errors,
			BooleanSupplier continuationCb, Consumer<Throwable> exceptionHandler) {

		List<PartitionError> partitionErrors = new ArrayList<>();

		try {
			// Partition errors are gathered in partitionErrors instead of being thrown, so pruning
			// still runs when partition creation partly fails.
			PartitioningUtilities.createNewPartitions(persistenceProvider.getDBInstance(eventContext.getTenantInfo()),
					getEventPersistentObjectArray(classesToMaintain), new Date(),
					settingsProvider.getPartitionLeadTimeProvider(dsmContext), false, eventContext, partitionErrors);
		} catch (SQLException e) {
			String error = "Error creating new table partitions";
			log.error(error, e);
			// A failure of the whole call is recorded with a null table name, which becomes a null
			// key in the caller's errors map.
			partitionErrors.add(new PartitionError(null, error));
		}

		// Errors are copied by table name, so a later error for the same table replaces an earlier
		// one, also across contexts.
		partitionErrors.forEach(pe -> errors.put(pe.getTableName(), pe.getError()));

		// Rows removed per purge batch, from the DSM setting, with 10000 used when the setting is
		// missing.
		int pruneBatchSize = settingsProvider.getIntSetting("settings.configuration.purgeBatchSize", 10000, dsmContext);
		for (String tblName : retentionSettingsMap.keySet()) {
			// Names with a retention setting that live in another context are left for that
			// context's pass.
			if (!classesToMaintain.contains(tblName)) {
				continue;
			}

			// Checked before each table, so a false result stops the remaining tables without
			// touching them; doPurge also receives the callback to stop within a table.
			if (!continuationCb.getAsBoolean()) {
				return;
			}

			Class<? extends PersistentObject<?>> poClass = classMap.get(tblName);
			SchemaTable tbl = uncheckedNewPO(poClass).getSchemaTable();

			if (prePurgeCB != null && !prePurgeCB.test(dsmContext, tblName)) {
				log.debug("Skipping pruning of " + tbl.getTableName() + " due to callback");
				continue;
			}

			if (log.isDebugEnabled()) {
				log.debug("Pruning " + tbl.getTableName());
			}

			try {
				int retentionPeriod;
				// The retention period is read on a DSM connection; the switching provider then
				// uses it directly because it is not an events context.
				try (ITNConnection connection = dsmContext.beginConnection()) {
					retentionPeriod = tbl.getRetentionPeriod().getRetentionPeriodMins(connection);
				}
				// The purge itself runs on the events database with a lock-type timeout and a
				// connection that closes once this table is done.
				try (ITNConnection connection1 = eventContext.beginConnection(new ConnectionParameters().withTimeoutType(TimeoutType.LOCK))) {
					PurgeUtilities.doPurge(tbl, retentionPeriod, pruneBatchSize, connection1, continuationCb,
							new IPurgeCallback<ITNConnection>() {

								// Passes the purge condition through unchanged, adding no filter
								// of its own.
								public Where prePurgeAction(Where eventsToPurgeWhere, ITNConnection connection)
										throws java.sql.SQLException {
									return eventsToPurgeWhere;
								}

								// Counts rows through the events peer for the concrete class, not
								// the generic table.
								public int doCount(Criteria criteria, ITNConnection connection)
										throws java.sql.SQLException {
									return EventsPeer.instance().doCount(poClass, criteria, connection);
								}

								@Override
								public Where purgeSelectionWhere() {
									return null;
								}

								@Override
								public String getTypeName() {
									return poClass.getSimpleName();
								}
							});
				}
			} catch (SQLException e) {
				log.warn("Error purging events for " + poClass.getSimpleName(), e);
				exceptionHandler.accept(e);
			}

		}
	}

	/**
	 * Groups envelopes by tenant ID, keeping input order inside each group; for example tenants 5,
	 * 7, 5 give {5=[first, third], 7=[second]}.
	 */
	public Map<Integer, List<EventEnvelope>> sortEventsByTenantId(List<EventEnvelope> events) {

		Map<Integer, List<EventEnvelope>> eventsByTid = new HashMap<Integer, List<EventEnvelope>>();

		log.debug("Processing {} events", events.size());

		for (EventEnvelope event : events) {
			eventsByTid.computeIfAbsent(event.getTenantID(), k -> new ArrayList<>()).add(event);
		}

		log.debug("Sorted events into {} tenant buckets", eventsByTid.size());
		return eventsByTid;
	}

	/**
	 * Writes all envelopes of one type for one tenant. eventsByType must contain evtType, since
	 * its list is read without a check. One connection is used for the whole type, and
	 * intToLongMap is shared by every event in this call.
	 */
	public void processEvents(Map<String, List<EventEnvelope>> eventsByType, PersistenceProvider.EventContexts evtContexts, String evtType) throws SQLException {
		List<TNPersistentObject> logBatch = new ArrayList<TNPersistentObject>(eventsByType.get(evtType).size());
		Map<Integer, Long> intToLongMap = new HashMap<Integer, Long>();

		IContext ctxt = evtContexts.getContext(evtType);

		try (ITNConnection connection = ctxt.beginConnection()) {

			// Host of the database behind this connection, used as the key for insert counts.
			final String dbIdentifier = connection.getPersistenceInstance().getDatabaseHost(ctxt.getTenantInfo());

			for (EventEnvelope event : eventsByType.get(evtType)) {
				try {
					PersistentEvent convertedEvent = deserialize(event);

					// Lets addToLogBatch report counts it handles itself under the same database
					// host.
					Consumer<Integer> insertCountRecorder = count -> recordApiCountPerDB(null, dbIdentifier, count);
					convertedEvent.addToLogBatch(logBatch, insertCountRecorder, intToLongMap, connection);
				} catch (IOException deserializeError) {
					// An event that cannot be read is marked invalid and left out, and the rest of
					// the type is still stored.
					log.error("Failed to deserialize event", deserializeError);
					event.setInvalid();
				}
			}
			// Inserts only after every event is converted, all on this one connection.
			saveEventsByBatches(logBatch, connection, dbIdentifier);
		}
	}

	/**
	 * Splits the batch into chunks of 500 on one connection. Example: 1203 rows give [0,500),
	 * [500,1000), [1000,1203); then minIndex is 1203, the next sublist is empty and the loop ends.
	 * Exactly 500 rows take the else branch as one call, and an empty list inserts nothing.
	 */
	public void saveEventsByBatches(List<TNPersistentObject> logBatch, ITNConnection connection, String dbIdentifier) throws SQLException {
		int batchInsertLimit = 500;
		if(logBatch.size() > batchInsertLimit) {
			int minIndex = 0;
			int maxIndex = 0;
			while(true) {
				// Clamps the chunk end to the list size so the last chunk may be shorter than 500.
				maxIndex = minIndex + batchInsertLimit <= logBatch.size() ? minIndex + batchInsertLimit : logBatch.size();
				List<TNPersistentObject> subBatch = logBatch.subList(minIndex, maxIndex);
				if(subBatch.isEmpty()) {
					break;
				}
				saveEvents(subBatch, dbIdentifier, connection);
				minIndex += subBatch.size();
			}
		} else if(!logBatch.isEmpty()) {
			saveEvents(logBatch, dbIdentifier, connection);
		}
	}

	/**
	 * For each tenant: pass the events to the info collector, record counts, find that tenant's
	 * event contexts, then store each registered type. An exception from one tenant stops the
	 * loop, and tenants handled before it stay stored.
	 */
	@Override
	public void store(List<EventEnvelope> events) throws Exception {

		Map<Integer, List<EventEnvelope>> eventsByTid = sortEventsByTenantId(events);

		for (Integer tid : eventsByTid.keySet()) {

			infoCollector.collectPerTenant(tid, eventsByTid.get(tid));
			
			if (eventStatsRecorder != null) {
				eventStatsRecorder.recordTenantCount(tid, eventsByTid.get(tid).size());
			}

			// Contexts are resolved for every registered name, even if the tenant's events cover
			// only a few types.
			EventContexts evtContexts = persistenceProvider.getEventContexts(tid, classMap.keySet());
			// groupingBy builds a HashMap, so types are written in no fixed order.
			Map<String, List<EventEnvelope>> eventsByType = eventsByTid.get(tid).stream().collect(Collectors.groupingBy(EventEnvelope::getEventType));

			for (String evtType: eventsByType.keySet()) {
				// Counts are recorded for every type received, including types that are skipped
				// next.
				if (eventStatsRecorder != null) {
					eventStatsRecorder.recordEventType(evtType, eventsByType.get(evtType).size());
				}
				// Types missing from classMap are dropped without an error or an invalid mark.
				if (!classMap.containsKey(evtType)) {
					continue;
				} else {
					processEvents(eventsByType, evtContexts, evtType);
				}

			}
		}
	}

	private void saveEvents(final List<TNPersistentObject> events, final String dbIdentifier,
			final ITNConnection connection) throws SQLException {
		// The inserted count recorded next is the size of the submitted list, whatever the
		// duplicate handler does with individual rows.
		EventsPeer.instance().doBatchInsertWithDuplicateEventsHandler(events, connection);
		//Record the saved events against the host.
		recordApiCountPerDB(null, dbIdentifier, events.size());
	}

	/**
	 * Chooses the target class from the envelope's event type through classMap; store only reaches
	 * this for registered types.
	 */
	public static <T> T deserialize(EventEnvelope event) throws IOException {
		@SuppressWarnings("unchecked") final Class<T> className = (Class<T>) EventStorageDB.classLookup(event.getEventType());
		return deserialize(event.getEvent(), className);
	}

	@SuppressWarnings("unchecked") // a cast exception will only be thrown if the developer has made a mistake in registration
	public static <T> T deserialize(JsonNode json, Class<T> className) throws IOException {
		// Sets features on the shared mapper each call: unknown JSON fields are ignored and empty
		// strings are read as null objects.
		jsonFactory.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		jsonFactory.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
		T deserializedObj = null;
		try {
			deserializedObj = jsonFactory.treeToValue(json, className);
		} catch (IOException e) {
			// Logs and rethrows, so processEvents still sees the error and marks the envelope
			// invalid.
			log.error("Failed to Parse JSON", e);
			throw e;
		}
		return deserializedObj;
	}

	/**
	 * Turns an object's fields into a map, wraps it in a JSONEvent, adds an EventType property set
	 * to the object's simple class name, and returns the JSON text.
	 */
	public static String serialize(Object event)
			throws IOException, IllegalArgumentException, InvocationTargetException {
		try {
			Map<String, Object> objectMap = EventUtilities.mapObjectFields(event);
			JSONEvent eventConverted = new JSONEvent(objectMap);
			eventConverted.setProperty("EventType", event.getClass().getSimpleName());
			return eventConverted.toJson();
		} catch (IllegalAccessException e) {
			// Reflection access errors are reported as IOException, so callers handle one
			// I/O-style failure.
			throw new IOException(e);
		}
	}

	/**
	 * getOrDefault with null behaves like get: unregistered names give null.
	 */
	public static Class<? extends PersistentObject<?>> classLookup(String className) {
		return classMap.getOrDefault(className, null);
	}

	/**
	 * Returns null for types without a history class, such as AGENT.
	 */
	public static Class<? extends TNHistoryObject> historyObjectClassLookup(EventType eventType) {
		return eventHistoryMap.get(eventType.toString());
	}

	public static Collection<Class<? extends PersistentObject<?>>> getAllEventClasses() {
		// Read-only view that still reflects later registrations.
		return Collections.unmodifiableCollection(classMap.values());
	}

	// change notification hooks

	@SuppressWarnings("squid:S1172") // keep the signature and interface consistent
	@Override
	public boolean notifyChange(IContext dsmContext, String changeType, String... tenants) throws Exception {
		// dispatch on change type
		ChangeNotification change = ChangeNotification.fromName(changeType);
		// Names that ChangeNotification does not recognise are logged and answered with false.
		if (change == null) {
			log.info("Unknown change notification received " + changeType);
			return false;
		}

		// A partition duration change rebuilds partitions in every events context, passing true
		// and no error list, unlike the false flag and collected errors in maintainStore.
		if (ChangeNotification.DB_PARTITION_DURATION_CHANGE.equals(change)) {
			IPartitionDurationProvider dp = settingsProvider.getPartitionLeadTimeProvider(dsmContext);
			EventContexts contexts = this.persistenceProvider.getEventContexts(dsmContext, classMap.keySet());

			for (EventContext evtCtxt : contexts.getAll()) {
				PartitioningUtilities.createNewPartitions(persistenceProvider.getDBInstance(evtCtxt.getContext().getTenantInfo()),
						getEventPersistentObjectArray(evtCtxt.getClasses()), new Date(), dp, true, evtCtxt.getContext(), null);
			}
			// Only this notification returns true; any other known notification falls through to
			// false.
			return true;
		}

		// Add more change notifications hooks here

		return false;
	}

	// things needed for unit tests

	@Override
	public void startupForUnitTests(IContext dsmContext, boolean minSetup) throws Exception {
		// With minSetup only the SystemEvent and EventDatabaseServer schemas are created in the
		// DSM context; otherwise every registered class is.
		if (minSetup) {
			SchemaManager.run(this.persistenceProvider.getPersistence1(dsmContext), new Class[] { SystemEvent.class, EventDatabaseServer.class }, false, false, dsmContext);
		} else {
			SchemaManager.run(this.persistenceProvider.getPersistence1(dsmContext), getEventPersistentObjectArray(), false, false, dsmContext);
		}
	}

	@SuppressWarnings("squid:S1172") // keep the signature and interface consistent
	@Override
	public void shutdownForUnitTests(IContext dsmContext, boolean minimal) throws Exception {
		// Drops the same class set that startupForUnitTests created for the matching flag.
		if (minimal) {
			SchemaManager.dropAllTables(new Class[] { SystemEvent.class, EventDatabaseServer.class }, dsmContext);
		} else {
			SchemaManager.dropAllTables(getEventPersistentObjectArray(), dsmContext);
		}
	}


	// DsmCommands functionality
	@Override
	public void storeDump(IContext dsmContext, int hoursToDump, XMLWriter xmlWriter) throws Exception {

		// Dumps each context's classes into one XML writer, context by context.
		EventContexts contexts = this.persistenceProvider.getEventContexts(dsmContext, classMap.keySet());

		for (EventContext evtCtxt : contexts.getAll()) {
			storeDump2(evtCtxt.getContext(), evtCtxt.getClasses(), hoursToDump, xmlWriter);
		}
	}

	private <T extends PersistentObject<ITNSession>> void storeDump2(IContext eventContext, Set<String> classes, int hoursToDump,
			XMLWriter xmlWriter) throws Exception {

		// One connection per context, shared by all its class dumps.
		Class<T>[] objects = getEventPersistentObjectArray(classes);

		try (ITNConnection c = eventContext.beginConnection()) {
			for (Class<T> obj : objects) {
				dumpObject(obj, c, hoursToDump, xmlWriter);
			}
		}
	}

	private <T extends PersistentObject<ITNSession>> void dumpObject(Class<T> obj, ITNSession session, int hoursToDump,
			XMLWriter xmlWriter) throws Exception {
		// Cutoff is hoursToDump hours before now; for 24 the query keeps rows with time at or
		// after now minus 24 hours. negateExact throws ArithmeticException for Integer.MIN_VALUE.
		Calendar nHoursAgo = Calendar.getInstance();
		nHoursAgo.add(Calendar.HOUR, Math.negateExact(hoursToDump));
		// Classes with TimeLimited get a time filter and ordering on the column the annotation
		// names; others have no time filter and are capped at 1000 rows.
		TimeLimited tl = obj.getAnnotation(TimeLimited.class);
		Criteria crit = new Criteria();
		if (tl != null) {
			// A fresh instance made by reflection is needed to reach the schema column named by
			// the annotation.
			SchemaColumn<?> timestampColumn = obj.getDeclaredConstructor().newInstance().getSchemaTable()
					.getSchemaColumn(tl.timeColumn());
			crit.where(new Where(timestampColumn.getTableName(), timestampColumn.getName(),
					Where.GREATER_THAN_OR_EQUAL_TO, Types.TIMESTAMP, nHoursAgo.getTime()));
			crit.orderBy(timestampColumn, true);
		} else {
			crit.setMaxRows(1000);
		}
		PersistentPeer.toXML(obj, PersistentPeer.doSelect(obj, crit, session).stream(), xmlWriter, true, session);
	}


	@Override
	public UsageInfo getSpaceUsage(IContext dsmContext) throws UnsupportedOperationException, SQLException {
		// The first context's usage becomes the result and later ones are merged into it; the
		// result is null when there are no contexts.
		UsageInfo result = null;
		EventContexts contexts = this.persistenceProvider.getEventContexts(dsmContext, classMap.keySet());

		for (EventContext evtCtxt : contexts.getAll()) {
			UsageInfo ui = persistenceProvider.getDBInstance(evtCtxt.getContext().getTenantInfo()).
					  reportDatabaseUsage(getEventPersistentObjectArray(evtCtxt.getClasses()),
							  evtCtxt.getContext());

			if (result == null) {
				result = ui;
			} else {
				result.combineWith(ui);
			}
		}

		return result;
	}

	@Override
	public void resetStore(IContext dsmContext, String eventType) throws Exception {
		// Delegates to DsmCommands, which receives this storage's persistence provider.
		DsmCommands.resetEventTable(eventType, dsmContext, persistenceProvider);
	}


	@Override
	public boolean runSchemaManager(SchemaManagerParameters parms, IContext dsmContext) throws Exception {
		// |= does not short-circuit, so the schema manager runs in every context and the result is
		// true if any run returned true.
		boolean ret = false;
		EventContexts contexts = this.persistenceProvider.getEventContexts(dsmContext, classMap.keySet());

		for (EventContext evtCtxt : contexts.getAll()) {
			ret |= SchemaManager.run(getEventPersistentObjectArray(evtCtxt.getClasses()), parms, evtCtxt.getContext());
		}

		return ret;
	}

	@Override
	public Map<String, Map<String, String>> getEventStorageProperties(IContext dsmContext, String... propsRequested) throws Exception {

		// Unknown property names are logged and ignored; the result maps table name to its
		// properties, so the same table name in two contexts keeps the later one.
		Set<StorePropertyTypes> requests = new HashSet<>();
		Map<String, Map<String, String>> props = new HashMap<>();

		for (String p : propsRequested) {
			StorePropertyTypes req = StorePropertyTypes.fromName(p);
			if (req != null) {
				requests.add(req);
			} else {
				log.debug("Unknown store property request: " + p);
			}
		}

		EventContexts contexts = this.persistenceProvider.getEventContexts(dsmContext, classMap.keySet());

		for (EventContext evtCtxt : contexts.getAll()) {
			List<SchemaTable> tables = new ArrayList<>();
			List<SchemaTable> partitionTables = new ArrayList<>();
			Map<SchemaTable, SortedMap<String, DBInstance.PartitionInfo>> partitionMap = new HashMap<>();
			DBInstance db = persistenceProvider.getDBInstance(evtCtxt.getContext().getTenantInfo());
			boolean supportsPartitioning = db.supportsPartitioning();
			for (Class<? extends PersistentObject<?>> c: getEventPersistentObjectArray(evtCtxt.getClasses())) {
				SchemaTable tbl = uncheckedNewPO(c).getSchemaTable();
				tables.add(tbl);
				if (tbl.isPartitionTable()) {
					partitionTables.add(tbl);
				}
			}

			// Partition names are listed only when the database supports partitioning and
			// partition tables exist; otherwise partitionMap stays empty and the count helpers get
			// null.
			if (supportsPartitioning && !partitionTables.isEmpty()) {
				partitionMap = db.listPartitions(evtCtxt.getContext(), partitionTables);
			}

			// constrain the connection type for the criteria
			try (ITNConnection con = evtCtxt.getContext().beginConnection()) {
				for (SchemaTable tbl : tables) {
					Map<String, String> tblProperties = new HashMap<>();
					props.put(tbl.getTableName(), tblProperties);
					// Duration details are added only when partitioning is supported and they were
					// asked for.
					if (supportsPartitioning && requests.contains(StorePropertyTypes.PARTITION_INFORMATION)) {
						addPartitionInfoProperty(tblProperties, tbl, db.getPartitionInfo(tbl, new Date()));
					}
					// With both counts requested, the row total is the sum of the partition counts
					// when partitions are known, so partitioned tables are not counted twice.
					if (requests.contains(StorePropertyTypes.ROW_COUNT) && requests.contains(StorePropertyTypes.PARTITION_COUNT)) {
						addAllCountProperties(tblProperties, partitionMap.get(tbl), tbl, con);
					} else if (requests.contains(StorePropertyTypes.ROW_COUNT)) {
						addRowCountProperty(tblProperties, tbl, con);
					} else if (requests.contains(StorePropertyTypes.PARTITION_COUNT)) {
						addPartitionCountProperty(tblProperties, partitionMap.get(tbl), tbl, con);
					}

				}
			}

		}

		return props;
	}

	@Override
	public boolean getPartitionCreationStatements(Instant asOf, long leadTimeMs, List<String> ddl, IContext dsmContext) throws Exception {
		boolean changesMade = false;

		EventContexts contexts = this.persistenceProvider.getEventContexts(dsmContext, classMap.keySet());

		for (EventContext evtCtxt : contexts.getAll()) {
			for (Class<? extends PersistentObject<?>> poc: getEventPersistentObjectArray(evtCtxt.getClasses())) {
				PersistentObject<?> po = uncheckedNewPO(poc);

				// A fresh map per class, so its emptiness shows whether this table produced new
				// partitions.
				SortedMap<String, DBInstance.PartitionInfo> newPartitions = new TreeMap<>();
				SchemaTable schema = po.getSchemaTable();
				if (schema.isPartitionTable()) {
					PartitioningUtilities.createPartitions(schema, Date.from(asOf),
							leadTimeMs, newPartitions, persistenceProvider.getDBInstance(evtCtxt.getContext().getTenantInfo()), ddl, true, null);
					changesMade = changesMade || !newPartitions.isEmpty();
				}
			}
		}

		return changesMade;
	}

	/**
	 * Stores the configured partition length in minutes next to the database's own description of
	 * the current partition.
	 */
	void addPartitionInfoProperty(Map<String, String> tblProp, SchemaTable tbl, PartitionInfo partInfo) throws Exception {
		tblProp.put("partitionDesiredDuration", Integer.toString(SchemaTable.getPartitionDurationProvider().getDurationMins(tbl)));
		tblProp.put("partitionActualDuration", partInfo.getDurationDescription());
	}

	/**
	 * Counts partitions first; a null partitions map means the table is not partitioned, so a
	 * full-table count is run. Example: partitions with 3 and 4 rows give "Total count: 7".
	 */
	void addAllCountProperties(Map<String, String> tblProp, SortedMap<String, DBInstance.PartitionInfo> partitions, SchemaTable tbl, ITNConnection con) throws Exception {
		int totalCount = addPartitionCountProperty(tblProp, partitions, tbl, con);
		if (partitions == null) {
			addRowCountProperty(tblProp, tbl, con);
		} else {
			tblProp.put(StorePropertyTypes.ROW_COUNT.toString(), EventUtilities.tabIndent + "Total count: " + totalCount + EventUtilities.lineSeparator);
		}

	}

	/**
	 * Counts the whole table with an empty criteria.
	 */
	void addRowCountProperty(Map<String, String> tblProp, SchemaTable tbl, ITNConnection con) throws Exception {
		tblProp.put(StorePropertyTypes.ROW_COUNT.toString(), EventUtilities.tabIndent + "Total count: " +
				Long.toString(EventsPeer.instance().doCount(tbl, new Criteria(), con)) + EventUtilities.lineSeparator);
	}

	/**
	 * Adds one line per partition in the form "name - count" and returns their sum; with null
	 * partitions it stores an empty string and returns 0.
	 */
	int addPartitionCountProperty(Map<String, String> tblProp, SortedMap<String, DBInstance.PartitionInfo> partitions, SchemaTable tbl, ITNConnection con) throws Exception {
		StringBuilder partitionRows = new StringBuilder("");
		int totalCount = 0;
		if (partitions != null) {
			for (String partitionName : partitions.keySet()) {
				int partitionCount = EventsPeer.instance().doCount(tbl.asPartition(partitionName), new Criteria(),
						con);
				totalCount += partitionCount;
				partitionRows.append(EventUtilities.tabIndent + partitionName + " - " + partitionCount + EventUtilities.lineSeparator);
			}
		}
		tblProp.put(StorePropertyTypes.PARTITION_COUNT.toString(), partitionRows.toString());
		return totalCount;
	}

	@Override
	public Map<String, Map<String, String>> mapSchemaNames(String srcDB, String targetDB) {
		@SuppressWarnings("unchecked")
		Class<? extends PersistentObject<?>>[] schemas = getEventPersistentObjectArray();

		return DbIdentifierMappingUtility.map(schemas, srcDB, targetDB);
	}

	/**
	 * Builds a history row for the event type's history class, fills the foreign key with eventKey
	 * and the audit fields from params, then lets the multi-DB executor run the insert in the
	 * session it picks for this type and DSM session.
	 */
	@Override
	public void createHistoryObject(final EventType type, final Number eventKey, final HistoryObjectParameters params, final ITNSession dsmSession)
			throws Exception {
		final Class<? extends TNHistoryObject> historyClass = historyObjectClassLookup(type);
		final TNHistoryObject history = (TNHistoryObject) uncheckedNewPO(historyClass);
		history.setProperty(history.getFKColumnName(), eventKey);
		history.setProperty("CommentID", params.commentId);
		history.setProperty("AdministratorID", params.userId);
		history.setProperty("TagSetIDIs", params.newTagSetId);
		history.setProperty("TagSetIDWas", params.oldTagSetId);
		history.setProperty("LogDate", params.logDate);

		final SessionFunction<Void> fct = (s) -> 
			{
				EventsPeer.instance().doInsert(history, s);
				return null;
			};
		multiDbExecutor.applyFunction(fct, type, dsmSession);
	}

	@Override
	public void newTenant(IContext dsmContext) throws Exception {
		// The events-prefixed database is always created; the dbwriter one only when the flag is
		// on for this tenant ID, defaulting to off.
		createEventsDb(dsmContext, "events.");

		final boolean createDbwriterDBModProd = featureFlagClient.boolVariation(DsEventsFeatureFlags.CREATE_DBWRITER_DB_NEW_TENANTS.getKey(), dsmContext.getTenantInfo().getID(), false);
		if (createDbwriterDBModProd) {
			createEventsDb(dsmContext, "dbwriter.");
		}
	}

	/**
	 * Same as createEventsDbWithServer with no chosen storage server.
	 */
	@Override
	public void createEventsDb(IContext dsmContext, String dbPrefix) throws Exception {
		createEventsDbWithServer(dsmContext, dbPrefix, null);
	}

	@Override
	public void createEventsDbWithServer(IContext dsmContext, String dbPrefix, final Integer storageServerId) throws Exception {
		// Only the two known prefixes are accepted; anything else fails before any lookup.
		if(!"events.".equals(dbPrefix) && !"dbwriter.".equals(dbPrefix) ) {
			throw new IllegalArgumentException("Invalid prefix.");
		}

		final TenantEventStorageProperties existing = persistenceProvider.getTenantEventDBInfo(dsmContext.getTenantInfo().getID(), dbPrefix);
		// Creates storage when there is no record, no storage ID, or an ID at or below 0, so a
		// stored "0" counts as missing. A non-numeric ID makes parseInt throw
		// NumberFormatException.
		if(existing == null || existing.getStorageID() == null || Integer.parseInt(existing.getStorageID()) <= 0) {
			EventContexts contexts =
					persistenceProvider.allocateNewTenantToDB(dsmContext, classMap.keySet(), dbPrefix, storageServerId);

			// do not do this in the event context as the event context
			// may be of a different type (ie jdbc vs events jdbc)
			for (EventContext evtCtxt : contexts.getAll()) {
				IContext ctxt = evtCtxt.getContext();
				// Databases run by the events component get their tenant database created over the
				// main DB connection; other contexts only get telemetry.
				if (EventDBContextFactory.isEventsDBContext(evtCtxt.getContext()) || EventDBContextFactory.isLazyEventsDBContext(evtCtxt.getContext())) {
					log.debug("Tenant " + dsmContext.getTenantInfo() + " is using a DB managed by the events component");

					IContext dbContext = persistenceProvider.getMainDBContext(ctxt.getTenantInfo());

					// This flag is read with key 0, not the tenant ID, and picks which context
					// type dbContext is cast to.
					boolean isLazyDbConnection = featureFlagClient.boolVariation(DsEventsFeatureFlags.LAZY_DB_CONNECTION.getKey(), 0, false);
					if (isLazyDbConnection) {

						try (Connection conn = ((LazyDBContext) dbContext).getPersistenceInstance().getConnection(dbContext.getTenantInfo())) {
							persistenceProvider.getPersistence1(ctxt).createTenantDatabase(conn, ctxt.getTenantInfo(), null);
						} 
					} else {
						try (Connection conn = ((BasicDBContext) dbContext).getPersistenceInstance().getConnection(dbContext.getTenantInfo())) {
							persistenceProvider.getPersistence1(ctxt).createTenantDatabase(conn, ctxt.getTenantInfo(), null);
						} 
					}      

					// The host recorded comes from the EventDatabaseServer row for this context's
					// database ID.
					recordTenantStorageModification(evtCtxt, EventDatabaseServerPeer.instance().retrieveByPK(evtCtxt.getDbId())
						.getHostname(), true);		
				} else {
					recordTenantStorageModification(evtCtxt, persistenceProvider.getPersistence1(ctxt).getDBInstance().getDatabaseHost(ctxt.getTenantInfo()), true);
				}

			}

			// Tenant schema setup through TenantDbInitializer happens only when this per-tenant
			// flag is on, after all contexts are set up.
			final boolean useP1SchemaUpgrader = featureFlagClient.boolVariation(DsEventsFeatureFlags.USE_P1_SCHEMA_UPGRADER.getKey(), dsmContext.getTenantInfo().getID(), false);
			if (useP1SchemaUpgrader) {
				new TenantDbInitializer(persistenceProvider, dsmContext)
						.withPrefix(dbPrefix)
						.initializeTenant(dsmContext.getTenantInfo().getID());
			}		
		}else {
			// An existing valid storage ID ends with DatabaseAlreadyExistsException after logging.
			String error = String.format("Events-only DB with prefix '%s' already exists for tenant %s.", dbPrefix, dsmContext.getTenantInfo().toString());
			log.error(error + " Will not create a new one.");
			throw new DatabaseAlreadyExistsException(error);
		}
	}

	/**
	 * Sends one telemetry event per class name that parses as an EventType; ipAddress carries
	 * whatever host identifier the caller resolved, and isTenantCreated false marks the event as a
	 * deletion.
	 */
	private void recordTenantStorageModification(EventContext evtCtxt, final String ipAddress,
			boolean isTenantCreated) {
		for (String eventClass : evtCtxt.getClasses()) {
			try {
				EventType eventType = EventType.fromString(eventClass);
				TenantStorageTelemetryEvent.Builder telemetryEventBuilder = new TenantStorageTelemetryEvent.Builder()
							.withEventType(eventType)
							.withHostname(ipAddress)
							.withTenantGuid(evtCtxt.getContext().getTenantInfo().getTenantGUID());
				if (!isTenantCreated) {
					telemetryEventBuilder.wasDeleted();
				}
				dsTelemetry.publishTelemetryEvent(telemetryEventBuilder);
			} catch (IllegalArgumentException e) {
				// registered names that do not map to the EventType enum (e.g. ChangeLog) are skipped
			}
		}
	}

	/**
	 * Replaces the provider here, in the executor, and by building a new upgrader around it.
	 */
	void setPersistenceProvider(PersistenceProvider pp) {
		this.persistenceProvider = pp;
		multiDbExecutor.setPersistenceProvider(pp);
		this.upgrader = new EventStorageUpgraderDB(settingsProvider, pp, featureFlagClient);
	}

	@Override
	public void deleteStore(ITenantInfo tInfo, String prefix) throws Exception {
		// Telemetry is sent first, before deleteEventsOnlyDatabaseForTenant removes the tenant's
		// database info for this prefix.
		sendTenantDeletionTelemetryEvent(tInfo, prefix);

		deleteEventsOnlyDatabaseForTenant(tInfo, prefix);

	}

	private void sendTenantDeletionTelemetryEvent(ITenantInfo tInfo, final String prefix) throws SQLException{

		// A failure to resolve the contexts throws, but a telemetry failure for one context is
		// only logged.
		EventContexts contexts = this.persistenceProvider.getEventContexts(tInfo.getID(), classMap.keySet(), prefix);

		contexts.getAll().forEach(eventContext -> {
			try {
				recordTenantStorageModification(eventContext, getDatabaseIdentifier(eventContext), false);
			} catch (Exception e) {
				log.error("Unable send telemetry event for tenant deletion {}", eventContext.getContext().getTenantInfo(), e);
			}
		});
	}

	/**
	 * Uses the same rule as tenant creation: the EventDatabaseServer hostname for events-managed
	 * contexts, otherwise the persistence layer's database host.
	 */
	private String getDatabaseIdentifier(EventContext eventCtxt) throws SQLException {
		String ipAddress = "";
		
		IContext ctxt = eventCtxt.getContext();
		if (EventDBContextFactory.isEventsDBContext(ctxt) || EventDBContextFactory.isLazyEventsDBContext(ctxt)) {
			ipAddress = EventDatabaseServerPeer.instance().retrieveByPK(eventCtxt.getDbId()).getHostname();
		} else {
			ipAddress = persistenceProvider.getPersistence1(ctxt).getDBInstance().getDatabaseHost(ctxt.getTenantInfo());
		}
		
		return ipAddress;
	}

	/**
	 * Tries to delete each events-only database and logs any failure without stopping, then
	 * removes the tenant's mappings for this prefix even if every delete failed.
	 */
	private void deleteEventsOnlyDatabaseForTenant(ITenantInfo tInfo, final String prefix) throws Exception{
		EventContexts contexts = this.persistenceProvider.getEventOnlyContexts(tInfo, classMap.keySet(), prefix);

		contexts.getAll().forEach(eventContext -> {
			try {
				IContext context = eventContext.getContext();
				log.info("Deleting events DB for " + context.getTenantInfo());

				//Delete the tenant database if it exists
				IContext dbContext = persistenceProvider.getMainDBContext(context.getTenantInfo());
				Persistence1Interface p1 = persistenceProvider.getPersistence1(context);
				try (Connection conn = p1.getConnection(dbContext.getTenantInfo())) {
					p1.getDBInstance().deleteTenantDatabase(conn, context.getTenantInfo());
				}
			} catch (Exception e) {
				log.error("Unable to delete the tenant database for " + eventContext.getContext().getTenantInfo(), e);
			}
		});

		//Delete the mappings
		persistenceProvider.deleteTenantDBInfo(tInfo.getID(), prefix);	
	}

	/**
	 * Reports, for each registered class that is a PersistentEvent, its oldest stored date, its
	 * retention period, whether it is partitioned, and its partition length; history and other
	 * classes are left out.
	 */
	@Override
	public Map<String, PruningInformation> getPruningInfo(IContext dsmContext) throws SQLException {

		//Create the map which we'll be returning
		Map<String, PruningInformation> ret = new HashMap<>();

		//Iterate through all of the currently registered classes.
		for (Entry<String, Class<? extends PersistentObject<?>>> element : classMap.entrySet()) {

			//Create an instance of the class to check whether it is an event
			PersistentReadableObject<?> rObject = uncheckedNewPRO(element.getValue());
			if (rObject instanceof PersistentEvent) {
				//This is an event type, so we'll have to get the event context for it.
				IContext eventContext = this.persistenceProvider.getEventContext(dsmContext, element.getKey());
				Date oldestDate = null;
				int retentionPeriod = 0;
				boolean isPartitioned = false;
				try (ITNConnection s = eventContext.beginConnection()) {
					oldestDate = EventsPeer.instance().getMinDate(element.getValue(), s);
					// Counted as partitioned only if the table is a partition table and the
					// database supports partitioning.
					isPartitioned = rObject.getSchemaTable().isPartitionTable() && 
							s.getPersistenceInstance().getDBInstance().supportsPartitioning();
				}

				//Next get the desired retention period using the DSM settings.
				try (ITNConnection session = dsmContext.beginConnection()) {
					// Retention is read on a DSM connection using the class's setting key from
					// retentionSettingsMap.
					retentionPeriod = settingsProvider.getRetentionPeriod(element.getKey(),
							retentionSettingsMap.get(element.getKey()), session);
				}

				//Define the partition duration value
				int partitionDuration = 0;
				//If this is a partition table, get its duration.
				if (isPartitioned) {
					//Get the default partition duration provider
					partitionDuration = SchemaTable.getPartitionDurationProvider().getDurationMins(rObject.getSchemaTable());	
				}

				// partitionDuration stays 0 for tables that are not partitioned.
				PruningInformation info = new PruningInformation(oldestDate, partitionDuration, retentionPeriod, isPartitioned);
				ret.put(element.getKey(), info);
			}
		}

		return ret;
	}

	/**
	 * Updates each event type's sequence in that tenant's event database, opening one connection
	 * per type.
	 */
	@Override
	public void updateSequenceValues(Integer tenantId, Map<EventType, Number> eventSequenceValues) throws Exception {
		//For each event sequence value, update the associated event type for that tenant
		for (Entry<EventType, Number> eventSequenceValue : eventSequenceValues.entrySet()) {
			Class<? extends PersistentObject<?>> persistentObject = classMap.get(eventSequenceValue.getKey().toString());

			// Types missing from classMap are logged and skipped, and the remaining entries are
			// still applied.
			if(persistentObject == null) {
				log.warn("Tried to update the sequence for an event type that doesn't exist or isn't registered. Event type: {}," +
						" SequenceId: {}", eventSequenceValue.getKey(), eventSequenceValue.getValue());
				continue;
			}

			IContext context  = persistenceProvider.getEventContextByTenantId(tenantId, eventSequenceValue.getKey().toString());

			try (ITNConnection c = context.beginConnection()) {
				EventsPeer.instance().updateSequenceValue(persistentObject, eventSequenceValue.getValue(), c);
			}
		}
	}
}
