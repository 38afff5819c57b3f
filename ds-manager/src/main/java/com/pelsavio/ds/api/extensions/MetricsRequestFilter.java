package com.pelsavio.ds.api.extensions;

import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.ext.Provider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The {@link ContainerRequestFilter} captures metadata *before* the request is processed
 * by the server.  This includes details such as the start time of the call
 * @see MetricsResponseFilter
 */

@Provider
@PreMatching
public class MetricsRequestFilter implements ContainerRequestFilter {
	protected static final Log log = LogFactory.getLog(MetricsRequestFilter.class);
	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		/*
		 * First check if tracking metrics has been disabled
		 */
		if (Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingHidden.apiMetricsEnabled) == false) {
			// No start time is stored when metrics are off. If metrics are switched on
			// mid-request, the response filter finds none and records 0 ms.
			return;
		}

		/*
		 * Set property startTime to current time
		 */
		requestContext.setProperty("ds.api.metrics.start.time", System.currentTimeMillis());
	}
}
