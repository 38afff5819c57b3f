/*
 * Defines the dotted names under which DS Comms metrics are registered, plus a few tag names. The
 * metric names are grouped by area: sockets, credential caches, peer authentication, the accept
 * thread, TLS upgrade, connection state, ACT connections, the CA, compression, trusted
 * authorities, IoT, health checks, the agent HTTP client handler, config items and tracing. Many
 * names are built by joining DSCOMMS, DELIMITER and further segments, so names in one area share a
 * prefix; for example SOCKET_CLOSE resolves to dscomms.socket.close. The class holds only
 * constants.
 */
package com.pelsavio.ds.comms.metrics;

public final class MetricNames {

	/**
	 * Delimiter used as a separator in metric names
	 */
	public static final String DELIMITER = ".";
	/**
	 * prefix of DS Comms metrics
	 */
	public static final String DSCOMMS = "dscomms";

	/**
	 * 	 Tag names in metrics
	 */
	public static final String EXCEPTION = "exception";
	/**
	 * Like EXCEPTION, a bare tag name with no dscomms prefix and no delimiter.
	 */
	public static final String CACHE = "cache";
	public static final String FEATURE_FLAG = "featureFlag";

	/**
	 * Reused as the last segment of NIO_ACT_CONNECTION_DURATION, IOT_AGENT_CONFIG_SENT_DURATION
	 * and NIO_ACT_CONNECTION_WITH_TRACE_DURATION, so changing it renames all three.
	 */
	public static final String DURATION = "duration";

	/**
	 * Metric names used to query aggregations (count,sum,statistical set,mean rate etc.)
	 */
	public static final String SOCKET = DSCOMMS + DELIMITER + "socket";
	/**
	 * Names built with + from constants, like this one, are compile-time constants, so Java
	 * inlines them into every class that reads them, and those classes must be recompiled after a
	 * change.
	 */
	public static final String SOCKET_CLOSE = SOCKET + DELIMITER + "close";
	/**
	 * Resolves to dscomms.socket.monoHeartbeatTime, a child of SOCKET.
	 */
	public static final String HEARTBEAT_THREAD_LIFETIME = SOCKET + DELIMITER + "monoHeartbeatTime";

	/**
	 * Root for the credential cache metrics, dscomms.dsmcredcache; each of the six names below
	 * adds one segment, for example dscomms.dsmcredcache.dnmismatch.
	 */
	public static final String DSM_CREDENTIAL_CACHE = DSCOMMS + DELIMITER + "dsmcredcache";
	public static final String DSM_CREDENTIAL_CACHE_TN = DSM_CREDENTIAL_CACHE + DELIMITER + "tn";
	public static final String DSM_CREDENTIAL_CACHE_T0 = DSM_CREDENTIAL_CACHE + DELIMITER + "t0";
	public static final String DSM_CREDENTIAL_CACHE_BOOTSTRAP_CERT = DSM_CREDENTIAL_CACHE + DELIMITER + "bootstrap";
	public static final String DSM_CREDENTIAL_CACHE_DN_MISMATCH = DSM_CREDENTIAL_CACHE + DELIMITER + "dnmismatch";
	public static final String DSM_CREDENTIAL_CACHE_CRED_NOT_FOUND = DSM_CREDENTIAL_CACHE + DELIMITER + "crednotfound";
	public static final String DSM_CREDENTIAL_CACHE_AGENT_BOOTSTRAP = DSM_CREDENTIAL_CACHE + DELIMITER + "agentbootstrap";

	/**
	 * The four peer authentication names sit directly under dscomms rather than under a shared
	 * parent, for example dscomms.peerAuthFail.
	 */
	public static final String HB_PEER_AUTH_NEW_AGENT = DSCOMMS + DELIMITER + "peerAuthNewAgent";
	public static final String HB_PEER_AUTH_TOTAL = DSCOMMS + DELIMITER + "peerAuthTotal";
	public static final String HB_PEER_AUTH_SUCCESS = DSCOMMS + DELIMITER + "peerAuthSuccess";
	public static final String HB_PEER_AUTH_FAIL = DSCOMMS + DELIMITER + "peerAuthFail";

	/**
	 * Accept thread names nest several levels deep: ACCEPT_THREAD_CONN_HANDLER_SUBMIT_PASS
	 * resolves to dscomms.acceptthread.connhandler.submit.pass.
	 */
	public static final String ACCEPT_THREAD = DSCOMMS + DELIMITER + "acceptthread";
	public static final String ACCEPT_THREAD_ACCEPT = ACCEPT_THREAD + DELIMITER + "accept";

	public static final String ACCEPT_THREAD_CONN_HANDLER = ACCEPT_THREAD + DELIMITER + "connhandler";
	public static final String ACCEPT_THREAD_CONN_HANDLER_SUBMIT = ACCEPT_THREAD_CONN_HANDLER + DELIMITER + "submit";
	public static final String ACCEPT_THREAD_CONN_HANDLER_SUBMIT_PASS = ACCEPT_THREAD_CONN_HANDLER_SUBMIT + DELIMITER + "pass";
	public static final String ACCEPT_THREAD_CONN_HANDLER_SUBMIT_FAIL = ACCEPT_THREAD_CONN_HANDLER_SUBMIT + DELIMITER + "fail";

	/**
	 * The pass and fail names share this parent, giving dscomms.upgradetls.pass and
	 * dscomms.upgradetls.fail.
	 */
	public static final String UPGRADE_TLS = DSCOMMS + DELIMITER + "upgradetls";
	public static final String UPGRADE_TLS_PASS = UPGRADE_TLS + DELIMITER + "pass";
	public static final String UPGRADE_TLS_FAIL = UPGRADE_TLS + DELIMITER + "fail";

	public static final String AGENT_PUBLIC_KEY_LENGTH = DSCOMMS + DELIMITER + "agentPubKeyLen";
	/**
	 * Builds dscomms.agentIdentity.fail in one expression; no separate constant holds the
	 * dscomms.agentIdentity parent.
	 */
	public static final String AGENT_IDENTITY_FAIL = DSCOMMS + DELIMITER + "agentIdentity" + DELIMITER + "fail";

	/**
	 * Connection state names nest under dscomms.connState.metrics, for example
	 * dscomms.connState.metrics.unSupported; the capital letter inside the last segment is part of
	 * the name.
	 */
	public static final String AGENT_CONN_STATE = DSCOMMS + DELIMITER + "connState";
	public static final String AGENT_CONN_METRICS_STATE = AGENT_CONN_STATE + DELIMITER + "metrics";

	public static final String AGENT_CONN_METRICS_STATE_TOTAL = AGENT_CONN_METRICS_STATE + DELIMITER + "total";
	public static final String AGENT_CONN_METRICS_STATE_SUCCESS = AGENT_CONN_METRICS_STATE + DELIMITER + "success";
	public static final String AGENT_CONN_METRICS_STATE_UNSUPPORTED = AGENT_CONN_METRICS_STATE + DELIMITER + "unSupported";
	public static final String AGENT_CONN_METRICS_STATE_UNACTIVATED = AGENT_CONN_METRICS_STATE + DELIMITER + "unActivated";

	/**
	 * The ten cache statistic names carry no dscomms prefix or delimiter, so each is a single
	 * segment such as hitCount.
	 */
	public static final String CACHE_HIT_COUNT = "hitCount";
	public static final String CACHE_HIT_RATE = "hitRate";
	public static final String CACHE_LOAD_COUNT = "loadCount";
	public static final String CACHE_LOAD_EX_COUNT = "loadExCount";
	public static final String CACHE_LOAD_EX_RATE = "loadExRate";
	public static final String CACHE_LOAD_SUCCESS_COUNT = "loadSuccessCount";
	public static final String CACHE_MISS_COUNT = "missCount";
	public static final String CACHE_MISS_RATE = "missRate";
	public static final String CACHE_REQ_COUNT = "reqCount";
	public static final String CACHE_TOTAL_LOAD_TIME = "totalLoadTime";

	/**
	 * Persist-stage names resolve under dscomms.persist, for example
	 * dscomms.persist.isNotOwnAgent.
	 */
	public static final String CONN_PERSIST_STAGE = DSCOMMS + DELIMITER + "persist";
	public static final String CONN_PERSIST_STAGE_IS_OWN_AGENT = CONN_PERSIST_STAGE + DELIMITER + "isOwnAgent";
	public static final String CONN_PERSIST_STAGE_IS_NOT_OWN_AGENT = CONN_PERSIST_STAGE + DELIMITER + "isNotOwnAgent";
	public static final String CONN_PERSIST_STAGE_UNACTIVATED = CONN_PERSIST_STAGE + DELIMITER + "unactivated";
	public static final String CONN_PERSIST_STAGE_EXCEPTION = CONN_PERSIST_STAGE + DELIMITER + "exception";

	/**
	 * A JMX domain, kept apart from the metric names; it is not built from DSCOMMS and does not
	 * begin with dscomms.
	 */
	public static final String JMX_DOMAIN_NAME = "com.pelsavio.ds.comms";

	/** Agent Connection terminator related **/
	public static final String NIO_ACT = "nio".concat(DELIMITER).concat("ACT");
	/**
	 * Uses String.concat rather than +, so unlike the + names this is not a compile-time constant:
	 * it is computed when the class initialises, is not inlined into readers, and cannot be used
	 * as an annotation value or a switch case label. It resolves to dscomms.nio.ACT.readTimeout.
	 */
	public static final String READ_TIMEOUT = DSCOMMS.concat(DELIMITER).concat(NIO_ACT).concat(DELIMITER).concat("readTimeout"); //read timeout of ACT Connection
	/**
	 * Spells out nio and ACT instead of reusing NIO_ACT but yields the same prefix, giving
	 * dscomms.nio.ACT.poll; every name from here down to NIO_ACT_FORCE_CLOSE follows this pattern.
	 */
	public static final String NIO_ACT_POLL = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("poll"); // Poll ACT connection
	public static final String SYNCHRONIZATION_DURATION = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("syncTime");

	/**
	 * Ends in the shared DURATION segment, giving dscomms.nio.ACT.duration.
	 */
	public static final String NIO_ACT_CONNECTION_DURATION = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat(DURATION); //ACT Connection Duration

	public static final String NIO_ACT_URI = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("uri"); // URI Field of ACT Endpoint

	public static final String NIO_ACT_WRITE_TO_READ_DURATION = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("writeToRead"); //Time between (Poll, Stop) and ACTReadEventFired
	public static final String AGENT_METRICS_COLLECTION_EVENT_FIRED = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("agentMetricsCollectionEventFired"); // ACTReadEventFired was for agent metrics data collection
	public static final String NO_USER_AGENT_HEADER = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("noUserAgentHeader"); // ACTMetricsDataCollected without Agent Info
	public static final String COLLECT_AGENT_METRICS_DURATION = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("collectAgentMetricsDuration"); // Duration in collecting Agent metrics data

	public static final String NIO_ACT_WRITE = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("write"); // Write CheckACTData to the Channel Future
	/**
	 * Nests under the write segment, giving dscomms.nio.ACT.write.sucessDuration;
	 * NIO_ACT_WRITE_FAIL and NIO_ACT_WRITE_TIMEOUT sit beside it under dscomms.nio.ACT.write.
	 */
	public static final String NIO_ACT_WRITE_SUCESS_DURATION = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("write").concat(DELIMITER).concat("sucessDuration");  // Times between (Check written, Poll read)
	public static final String NIO_ACT_WRITE_FAIL = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("write").concat(DELIMITER).concat("fail"); // Fail to write ACT data
	public static final String NIO_ACT_WRITE_TIMEOUT = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("write").concat(DELIMITER).concat("timeout"); // Fail to write ACT data because of timeout

	/**
	 * These four names for write outcomes and channel events are direct children of
	 * dscomms.nio.ACT, for example dscomms.nio.ACT.noPromiseEx.
	 */
	public static final String NIO_ACT_NO_PROMISE_FOR_EX = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("noPromiseEx"); // Write fail but no promise for ex
	public static final String NIO_ACT_CHANNEL_INACTIVE_CAUGHT = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("channelInactiveCaught"); // Channel Inactive caught
	public static final String NIO_ACT_EX_CAUGHT = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("exCaught"); // Unknown Exception caught
	public static final String NIO_ACT_NO_PROMISE_FOR_DATA = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("noPromiseData"); // Write success but no promise for Data

	/**
	 * The constant name begins NIO_ rather than NIO_ACT_, but the string still sits under
	 * dscomms.nio.ACT as writeToReadRaceCondition.
	 */
	public static final String NIO_WRITE_TO_READ_RACE_CONDITION = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("writeToReadRaceCondition"); // Race condition between ACT write and read
	public static final String NIO_ACT_FORCE_CLOSE = DSCOMMS .concat(DELIMITER).concat("nio").concat(DELIMITER).concat("ACT").concat(DELIMITER).concat("forceClose"); // Forced close of the ACT connection

	/**
	 * DS CA related
	 */
	public static final String DSM_CA = DSCOMMS + DELIMITER + "dsmca";
	/**
	 * CA names nest under dscomms.dsmca, for example dscomms.dsmca.issue and
	 * dscomms.dsmca.tlsCredMatchDNTime.
	 */
	public static final String DSM_CA_GEN = DSM_CA + DELIMITER + "generate";
	public static final String DSM_CA_ISSUE_CERT = DSM_CA + DELIMITER + "issue";
	public static final String DSM_CA_TLS_MATCH_DN_DURATION = DSM_CA + DELIMITER + "tlsCredMatchDNTime";
	/**
	 * A bare segment, not a full name; the two key manager failure names below place it after
	 * nio.ACT.
	 */
	public static final String KEY_MANAGER = "keyManager";
	/**
	 * Adds the last segment after a literal dot rather than DELIMITER, giving
	 * dscomms.nio.ACT.keyManager.privKeyRetrFailure; a change to DELIMITER would not reach that
	 * dot, and the certificate failure name below is built the same way.
	 */
	public static final String NIO_PRIVATE_KEY_RETRIEVAL_FAILURE = DSCOMMS.concat(DELIMITER).concat(NIO_ACT).concat(DELIMITER).concat(KEY_MANAGER).concat(".").concat("privKeyRetrFailure");
	public static final String NIO_CERTIFICATE_RETRIEVAL_FAILURE = DSCOMMS.concat(DELIMITER).concat(NIO_ACT).concat(DELIMITER).concat(KEY_MANAGER).concat(".").concat("certRetrFailure");

	/** server credential cache **/
	public static final String TLS_SERVER_CREDENTIAL_CACHE = DSCOMMS .concat(DELIMITER).concat("tlsCredCache");
	public static final String CA_CREDENTIAL_CACHE = DSCOMMS .concat(DELIMITER).concat("tlsCredCache");

	/**
	 *  TLS polarity - client or server, and metrics about TLS
 	 */
	public static final String DSCOMMS_POLARITY = "dscomms".concat(DELIMITER).concat("tls");
	public static final String TLS_CLIENT = DSCOMMS_POLARITY.concat(DELIMITER).concat("client");
	public static final String TLS_SERVER = DSCOMMS_POLARITY.concat(DELIMITER).concat("server");
	public static final String UNEXPECTED_CLIENT_HELLO_COUNT = DSCOMMS_POLARITY.concat(DELIMITER).concat("unexpectedClientHelloCount");
	/**
	 * These names go back to the plain dscomms prefix, for example dscomms.agentCredentialsSent.
	 */
	public static final String AGENT_CREDENTIALS_SENT = DSCOMMS .concat(DELIMITER).concat("agentCredentialsSent");
	public static final String SEC_PROFILE_SENT = DSCOMMS .concat(DELIMITER).concat("secProfileSent");
	public static final String CA_CERT = DSCOMMS .concat(DELIMITER).concat("caCert");
	/**
	 * The six CA certificate outcomes are children of dscomms.caCert, for example
	 * dscomms.caCert.errorRetrieval.
	 */
	public static final String CA_CERT_NOT_SENT =   CA_CERT.concat(DELIMITER).concat("notSent");
	public static final String CA_CERT_SENT =   CA_CERT.concat(DELIMITER).concat("sent");
	public static final String CA_CERT_ERROR_SENDING =   CA_CERT.concat(DELIMITER).concat("errorSending");
	public static final String CA_CERT_ERROR_RETRIEVAL =   CA_CERT.concat(DELIMITER).concat("errorRetrieval");
	public static final String CA_CERT_SENT_SUCCESS =   CA_CERT.concat(DELIMITER).concat("sentSuccess");
	public static final String CA_CERT_SENT_ERROR =   CA_CERT.concat(DELIMITER).concat("sentError");

	/**
	 * Request Compression
	 */


	public static final String REQUEST_COMPRESSION =           DSCOMMS .concat(DELIMITER).concat("requestCompression");
	/**
	 * The count and duration names append their word to the last segment without a delimiter, so
	 * dscomms.requestCompressioncount is a sibling of dscomms.requestCompression, not a child of
	 * it.
	 */
	public static final String REQUEST_COMPRESSION_COUNT =           DSCOMMS .concat(DELIMITER).concat("requestCompressioncount");
	public static final String REQUEST_COMPRESSION_DURATION =           DSCOMMS .concat(DELIMITER).concat("requestCompressionduration");

	/**
	 * Metrics Cache
	 */
	public static final String CREDENTIAL_ISSUERS_CACHE                         = "dscomms.x509CredentialCacheWithIssuers";
	public static final String CREDENTIAL_ISSUERS_CACHE_PARSE                   = CREDENTIAL_ISSUERS_CACHE + ".pemParsed";
	public static final String CREDENTIAL_ISSUERS_CACHE_CREDENTIAL_RETRIEVAL    = CREDENTIAL_ISSUERS_CACHE + ".credentialRetrieval";
	public static final String CREDENTIAL_ISSUERS_CACHE_ISSUER_RETRIEVAL        = CREDENTIAL_ISSUERS_CACHE + ".issuersRetrieval";

	/**
	 * Client Hello Trusted Authorities
	 */
	public static final String TRUSTED_AUTHORITIES = "dscomms.trustedAuthorities";
	public static final String CLIENT_HELLO_PARSE_DURATION = TRUSTED_AUTHORITIES + DELIMITER + "parseDuration";
	public static final String CLIENT_HELLO_PARSE_FAILURE = TRUSTED_AUTHORITIES + DELIMITER + "parseFailure";

	/**
	 * IoT
	 */
	public static final String IOT = "dscomms.iot";
	public static final String IOT_REGISTRATION = IOT + DELIMITER + "registration";
	public static final String IOT_REGISTRATION_SUCCESS = IOT_REGISTRATION + DELIMITER + "success";
	public static final String IOT_REGISTRATION_FAIL = IOT_REGISTRATION + DELIMITER + "fail";
	public static final String IOT_REGISTRATION_PARSE_FAILURE = IOT_REGISTRATION + DELIMITER + "parseFailure";

	public static final String IOT_AGENT_CONFIG_SENT = IOT + DELIMITER + "agentIotConfigSent";
	public static final String IOT_AGENT_CONFIG_SENT_SUCCESS = IOT_AGENT_CONFIG_SENT + DELIMITER + "success";
	public static final String IOT_AGENT_CONFIG_SENT_FAIL = IOT_AGENT_CONFIG_SENT + DELIMITER + "fail";

	public static final String IOT_HANDLE_DURATION = IOT + DELIMITER + "handleDuration";
	public static final String IOT_REGISTER_LAMBDA_DURATION = IOT + DELIMITER + "registerLambdaDuration";
	public static final String IOT_DSM_CALLBACK_DURATION = IOT + DELIMITER + "dsmCallbackDuration";
	/**
	 * Built from IOT_AGENT_CONFIG_SENT and DURATION, giving
	 * dscomms.iot.agentIotConfigSent.duration beside its success and fail siblings.
	 */
	public static final String IOT_AGENT_CONFIG_SENT_DURATION = IOT_AGENT_CONFIG_SENT + DELIMITER + DURATION;
	public static final String IOT_REREGISTRATION_ATTEMPTED = IOT + DELIMITER + "reregistrationAttempted";

	/**
	 * Health check outcomes use four children of dscomms.healthCheck: success, failure, timeout
	 * and exception.
	 */
	public static final String HEALTH_CHECK                     = "dscomms.healthCheck";
	public static final String HEALTH_CHECK_SUCCESS             = HEALTH_CHECK + DELIMITER + "success";
	public static final String HEALTH_CHECK_FAILURE             = HEALTH_CHECK + DELIMITER + "failure";
	public static final String HEALTH_CHECK_TIMEOUT             = HEALTH_CHECK + DELIMITER + "timeout";
	public static final String HEALTH_CHECK_EXCEPTION           = HEALTH_CHECK + DELIMITER + "exception";

	/**
	 * Joins DSCOMMS to a literal segment that begins with its own dot, giving
	 * dscomms.agentHttpClientHandler; the exception child reuses EXCEPTION, giving
	 * dscomms.agentHttpClientHandler.exception.
	 */
	public static final String AGENT_HTTP_CLIENT_HANDLER = DSCOMMS +".agentHttpClientHandler";
	public static final String AGENT_HTTP_CLIENT_HANDLER_EXCEPTION = AGENT_HTTP_CLIENT_HANDLER.concat("." + EXCEPTION);
	/**
	 * Adds nonStep beneath the exception name, giving
	 * dscomms.agentHttpClientHandler.exception.nonStep; the read name below gets a nonStep child
	 * the same way.
	 */
	public static final String AGENT_HTTP_CLIENT_HANDLER_EXCEPTION_NON_STEP = AGENT_HTTP_CLIENT_HANDLER_EXCEPTION.concat(".nonStep");
	public static final String AGENT_HTTP_CLIENT_HANDLER_READ = AGENT_HTTP_CLIENT_HANDLER.concat(".read");
	public static final String AGENT_HTTP_CLIENT_HANDLER_READ_NON_STEP = AGENT_HTTP_CLIENT_HANDLER_READ.concat(".nonStep");
	/**
	 * Uses a literal .duration rather than the DURATION constant, though it yields the same final
	 * word.
	 */
	public static final String AGENT_HTTP_CLIENT_HANDLER_STEP_DURATION = AGENT_HTTP_CLIENT_HANDLER.concat(".duration");

	/**
	 * Config item failures are children of the literal dscomms.configItemsCache, for example
	 * dscomms.configItemsCache.appConfigTimeout.
	 */
	public static final String CONFIG_ITEMS_CACHE = "dscomms.configItemsCache";
	public static final String CONFIG_ITEMS_RETRIEVAL_FAILURE = CONFIG_ITEMS_CACHE + DELIMITER + "configItemsRetrievalFailure";
	public static final String APP_CONFIG_CONNECTIVITY_FAILURE = CONFIG_ITEMS_CACHE + DELIMITER + "appConfigConnectivityFailure";
	public static final String APP_CONFIG_TIMEOUT = CONFIG_ITEMS_CACHE + DELIMITER + "appConfigTimeout";

	/** Tracing **/
	public static final String TRACER = "dscomms.tracer";
	public static final String TRACER_ADD_FAILURES = TRACER.concat(DELIMITER).concat("addFailure");
	public static final String TRACER_PUT_RECORD_FAILURES = TRACER.concat(DELIMITER).concat("putRecordFailure");
	public static final String TRACER_PUT_RECORD_SUCCESS = TRACER.concat(DELIMITER).concat("putRecordSuccess");
	public static final String TRACER_PUT_RECORD_CONCURRENCY = TRACER.concat(DELIMITER).concat("putRecordConcurrency");
	public static final String TRACER_PUT_RECORD_BYTES = TRACER.concat(DELIMITER).concat("putRecordDataInBytes");
	/**
	 * Despite the NIO_ACT in its constant name, this resolves under the tracer as
	 * dscomms.tracer.duration, apart from NIO_ACT_CONNECTION_DURATION at dscomms.nio.ACT.duration.
	 */
	public static final String NIO_ACT_CONNECTION_WITH_TRACE_DURATION = TRACER .concat(DELIMITER).concat(DURATION); //ACT Connection Duration

	/**
	 * Blocks instantiation from outside the class, and because the class is final no subclass can
	 * be declared either.
	 */
	private MetricNames() {}
}
