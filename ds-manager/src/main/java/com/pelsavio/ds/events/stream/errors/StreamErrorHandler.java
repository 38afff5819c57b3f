package com.pelsavio.ds.events.stream.errors;

import com.amazonaws.services.kinesis.producer.Attempt;
import com.amazonaws.services.kinesis.producer.IrrecoverableError;
import com.amazonaws.services.kinesis.producer.UserRecordFailedException;
import com.amazonaws.services.kinesis.producer.UserRecordResult;
import com.google.common.base.Strings;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the errors that occur from KPL (KinesisProducer). For failed user records,
 * the first three attempt errors are logged (all of them when trace logging is enabled).
 */
public class StreamErrorHandler {
	private static Logger log = LoggerFactory.getLogger(StreamErrorHandler.class);

	/**
	 * Name and region are recorded only while in the configuration-error state.
	 */
	private String streamName = null;
	private String streamRegion = null;
	private boolean configError = false;

	// true means we can create the stream
	// false means that we are experiencing a stream configuration error.
	public boolean canCreateStream(final String newStreamName, final String newStreamRegion) {
		// If there's something wrong with the request, then return false
		if (Strings.isNullOrEmpty(newStreamName)) {
			// Logs a stack trace without throwing; a null or empty name never allows creation.
			log.error("The stream name is invalid.", new IllegalArgumentException("The stream name is invalid"));
			return false;
		}

		// we're not in a config error state, return true
		if (!configError) {
			return true;
		}

		// This is the first time setting up the streamname, region.
		if (this.streamName == null) {
			// The pair seen on the first call after an error is taken as the failing
			// configuration.
			this.streamName = newStreamName;
		}
		if (this.streamRegion == null) {
			this.streamRegion = newStreamRegion;
		}

		// Null-safe comparison, so a blank region (null) matches null. Retrying the same name and
		// region stays blocked.
		if (StringUtils.equals(this.streamName, newStreamName) && StringUtils.equals(this.streamRegion, newStreamRegion)) {
			return false;
		}

		// A changed name or region clears the error state and becomes the new recorded pair.
		this.streamName = newStreamName;
		this.streamRegion = newStreamRegion;
		this.configError = false;
		return true;
	}

	/**
	 * Returns true only for configuration errors, which also block canCreateStream. Other errors
	 * are logged and return false.
	 */
	public boolean handleError(final Throwable t, final int tenantId, final String uniqueId) {
		if (t instanceof UserRecordFailedException) {
			handleUserRecordFailedException(t, tenantId,uniqueId);
		} else if (t instanceof IrrecoverableError || t instanceof StreamConfigurationException) {
			handleStreamConfigurationException(t);
			return true;
		} else {
			handleGenericException(t, uniqueId);
		}
		return false;
	}

	private void handleUserRecordFailedException(final Throwable t, final int tenantId, final String uniqueId) {
		final UserRecordFailedException e = (UserRecordFailedException) t;
		final UserRecordResult result = e.getResult();
		final StringBuilder strBuilder = new StringBuilder(
				"Failed to send data to kinesis stream for tenant " + tenantId + ".");
		if (!StringUtils.isEmpty(uniqueId))
			strBuilder.append(" UniqueId=" + uniqueId + ".");
		strBuilder.append("Errors from KPL:\n");

		// Default to just printing out 3 attempts, unless we're in trace.
		final int attemptSize = result.getAttempts().size(); 
		// Logs min(attempts, 3) entries, or all of them under trace.
		final int logNumber = log.isTraceEnabled() ? attemptSize : attemptSize < 3 ? attemptSize : 3;

		final List<Attempt> attempts = result.getAttempts();
		for (int i = 0; i < logNumber; i++) {
			strBuilder.append(i + ": " + attempts.get(i).getErrorMessage() +
					(i == logNumber - 1 ? "" : "\n"));
		}
		// SLF4J treats the trailing throwable as the exception, so its stack trace is logged.
		log.error("{}", strBuilder.toString(), e);
	}

	private void handleStreamConfigurationException(final Throwable t) {
		// Set here and cleared only by canCreateStream receiving a different name or region.
		this.configError = true;
		log.error(
				"Stream configuration error. Check that the stream name and the region are correct. Note: For EC2s, the region setting can be left blank.",
				t);
	}

	private void handleGenericException(final Throwable t, final String uniqueId) {
		final StringBuilder strBuilder = new StringBuilder("Kinesis stream failure. Data not sent to stream.");
		if (!StringUtils.isEmpty(uniqueId))
			strBuilder.append(" UniqueId=" + uniqueId + ".");
		log.error("{}", strBuilder.toString(), t);

	}
}
