package com.pelsavio.ds.api;

import com.dranotix.commoncore.util.StagedRolloutUtilities;
import com.pelsavio.ds.api.base.common.swagger.SwaggerDocMapper;

import io.swagger.core.filter.AbstractSpecFilter;
import io.swagger.model.ApiDescription;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.properties.Property;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Leaves out of the API documentation the operations, models and properties whose document types
 * (the "DSM_SWAGGER_DOC_TYPE:..." marks that SwaggerReaderListenerImpl collects) say they are not
 * for this reader: DO_NOT_SHOW and CONTROLLED_BY_FEATURE_FLAG never show, MICROSERVICE only in
 * the documentation asked for on the microservice port, DSAAS only on the hosted service. T0 and
 * TN (which tenants a setting is for) show everywhere.
 */
public class SwaggerDocFilter extends AbstractSpecFilter {

	@Override
	public boolean isOperationAllowed(Operation operation, ApiDescription api, Map<String, List<String>> params,
			Map<String, String> cookies, Map<String, List<String>> headers) {
		return isShown(SwaggerDocMapper.getDSMSwaggerOperationMapping(operation));
	}

	@Override
	public boolean isDefinitionAllowed(Model model, Map<String, List<String>> params, Map<String, String> cookies,
			Map<String, List<String>> headers) {
		return isShown(SwaggerDocMapper.getDSMSwaggerModelMapping(model));
	}

	@Override
	public boolean isPropertyAllowed(Model model, Property property, String propertyName, Map<String, List<String>> params,
			Map<String, String> cookies, Map<String, List<String>> headers) {
		return isShown(SwaggerDocMapper.getDSMSwaggerPropertyMapping(property));
	}

	static boolean isShown(Set<String> documentTypes) {
		if (documentTypes == null || documentTypes.isEmpty()) {
			return true;
		}
		if (documentTypes.contains("DO_NOT_SHOW") || documentTypes.contains("CONTROLLED_BY_FEATURE_FLAG")) {
			return false;
		}
		if (documentTypes.contains("MICROSERVICE") && !API.isMicroserviceCallSwagger) {
			return false;
		}
		if (documentTypes.contains("DSAAS") && !StagedRolloutUtilities.isDSaaS()) {
			return false;
		}
		return true;
	}
}
