/*
 * Static registry that records a set of document-type names for each Swagger operation, model and
 * property, as they are extracted while the spec is read, so later processing can look them up.
 * Each kind has its own HashMap, and lookups use that map's key equality, so callers must pass the
 * same or an equal object. The add methods synchronize on the class.
 */
package com.pelsavio.ds.api.base.common.swagger;

import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.properties.Property;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SwaggerDocMapper {
	// Key: io.swagger.models.Operation
	// Value: Set of SwaggerDocType (String)
	static Map<Operation, Set<String>> swaggerDocOperationMappings = new HashMap<Operation, Set<String>>();

	// Key: io.swagger.models.Model
	// Value: Set of SwaggerDocType (String)
	static Map<Model, Set<String>> swaggerDocModelMappings = new HashMap<Model, Set<String>>();

	// Key: io.swagger.models.properties.Property
	// Value: Set of SwaggerDocType (String)
	static Map<Property, Set<String>> swaggerDocPropertyMappings = new HashMap<Property, Set<String>>();

	/**
	 * A second call for the same operation replaces the earlier set instead of merging with it.
	 */
	public synchronized static void addDSMSwaggerOperationMapping(Operation operation, Set<String> docType) {
		swaggerDocOperationMappings.put(operation, docType);
	}

	/**
	 * Returns null for an operation that was never registered, which includes every operation that
	 * had no doc-type tags.
	 */
	public static Set<String> getDSMSwaggerOperationMapping(Operation operation) {
		return swaggerDocOperationMappings.get(operation);
	}

	/**
	 * Stores the set under the model passed in. The reader passes the outer definition, even when
	 * the description came from the child of a composed model.
	 */
	public synchronized static void addDSMSwaggerModeMapping(Model model, Set<String> docType) {
		swaggerDocModelMappings.put(model, docType);
	}

	public static Set<String> getDSMSwaggerModelMapping(Model model) {
		return swaggerDocModelMappings.get(model);
	}

	public synchronized static void addDSMSwaggerPropertyMapping(Property property, Set<String> docType) {
		swaggerDocPropertyMappings.put(property, docType);
	}

	public static Set<String> getDSMSwaggerPropertyMapping(Property property) {
		return swaggerDocPropertyMappings.get(property);
	}

}
