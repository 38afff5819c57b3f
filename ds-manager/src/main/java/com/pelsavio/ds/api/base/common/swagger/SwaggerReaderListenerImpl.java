/*
 * Post-processes the generated Swagger spec to pull custom document-type markers out of it and
 * record them in SwaggerDocMapper. afterScan first strips tags that begin with
 * DSM_SWAGGER_DOC_TYPE: from every operation and from the top-level tag list. It then walks each
 * definition and its properties. Where a description holds JSON, it parses it into
 * MetadataMultiplexedDescription, puts back the plain description text and registers the listed
 * types. beforeScan is empty, so all the work happens once the reader has built the model.
 */
package com.pelsavio.ds.api.base.common.swagger;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.SwaggerDefinition;
import io.swagger.jaxrs.Reader;
import io.swagger.jaxrs.config.ReaderListener;
import io.swagger.models.ComposedModel;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Swagger;
import io.swagger.models.properties.Property;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SwaggerDefinition
public class SwaggerReaderListenerImpl implements ReaderListener {

	/**
	 * Jackson target for a description written as JSON that holds the text plus a list of
	 * document-type entries. The no-arg constructor and the setters let ObjectMapper fill it in.
	 */
	public static class MetadataMultiplexedDescription {
		private String description;

		private List<String> dSMSwaggerDocumentTypes;

		public MetadataMultiplexedDescription(){}

		public MetadataMultiplexedDescription(String description, List<String> dSMSwaggerDocumentTypes) {
			this.description = description;
			this.dSMSwaggerDocumentTypes = dSMSwaggerDocumentTypes;
		}

		/**
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * @param description
		 *            the description to set
		 */
		public void setDescription(String description) {
			this.description = description;
		}

		public MetadataMultiplexedDescription withDescription(String t) {
			this.description = t;

			return this;
		}

		/**
		 * @return the dSMSwaggerDocumentTypes
		 */
		public List<String> getDSMSwaggerDocumentTypes() {
			return dSMSwaggerDocumentTypes;
		}

		/**
		 * @param t
		 *            the dSMSwaggerDocumentTypes to set
		 */
		public void setDSMSwaggerDocumentTypes(List<String> t) {
			this.dSMSwaggerDocumentTypes = t;
		}

		public MetadataMultiplexedDescription withDSMSwaggerDocumentTypes(List<String> t) {
			this.dSMSwaggerDocumentTypes = t;

			return this;
		}

	}

	/**
	 * Intentionally empty; all the processing happens in afterScan.
	 */
	public void beforeScan(Reader reader, Swagger swagger) {

	}

	private void mapOperations(Swagger swagger) {
		for(String key : swagger.getPaths().keySet()) {
			for (Operation operation : swagger.getPaths().get(key).getOperations()) {

				// An explicit iterator is used so that marker tags can be removed during the loop
				// without a ConcurrentModificationException; removing them also keeps them out of
				// the published operation.
				Iterator<String> it = operation.getTags().iterator();

				Set<String> DSMSwaggerDocumentTypes = new HashSet<String>();

				while (it.hasNext()) {
					String tag = it.next();

					// A tag such as DSM_SWAGGER_DOC_TYPE:foo adds "foo". Only the second split
					// part is kept, so for DSM_SWAGGER_DOC_TYPE:a:b the set gets "a".
					if (tag.startsWith("DSM_SWAGGER_DOC_TYPE:")) {
						String[] tagParts = tag.split(":");
						DSMSwaggerDocumentTypes.add(tagParts[1]);
						// Remove the doc type tag from the operation
						it.remove();
					}
				}

				// Operations without markers are never registered, so the mapper returns null for
				// them.
				if (!DSMSwaggerDocumentTypes.isEmpty()) {
					// we have a document type
					SwaggerDocMapper.addDSMSwaggerOperationMapping(operation, DSMSwaggerDocumentTypes);
				}
			}
		}

		// Remove the whole tag
		swagger.getTags().removeIf(tag -> tag.getName().startsWith("DSM_SWAGGER_DOC_TYPE:"));
	}

	/**
	 * Treats a description as JSON only if it contains "{". Text that fails to parse is left
	 * unchanged and that property is skipped. On success, the JSON is replaced by its plain
	 * description, and each listed entry adds the part after its first colon to the property's
	 * set.
	 */
	private void mapProperties(Model definition) {
		if (definition.getProperties() == null)
			return;

		for (Property property : definition.getProperties().values()) {
			if (property.getDescription() == null)
				continue;

			ObjectMapper mapper = new ObjectMapper();

			//Try to convert it
			if (property.getDescription().contains("{")) {
				MetadataMultiplexedDescription descriptionJson;
				try {
					descriptionJson = mapper.readValue(property.getDescription(), MetadataMultiplexedDescription.class);
				}
				catch (IOException e) {
					// Cannot convert it
					continue;
				}
				
				// The description is overwritten before the null check, so a JSON description with
				// no type list is still reduced to its plain text.
				property.setDescription(descriptionJson.getDescription());

				if (descriptionJson.getDSMSwaggerDocumentTypes() == null)
					continue;

				Set<String> DSMSwaggerDocumentTypes = new HashSet<String>();

				for (String dSMSwaggerDocumentType : descriptionJson.dSMSwaggerDocumentTypes) {
					// Each entry needs a colon. Without one, tagParts[1] throws
					// ArrayIndexOutOfBoundsException, and nothing here catches it.
					String[] tagParts = dSMSwaggerDocumentType.split(":");
					DSMSwaggerDocumentTypes.add(tagParts[1]);
				}

				if (!DSMSwaggerDocumentTypes.isEmpty()) {
					// We have document types
					SwaggerDocMapper.addDSMSwaggerPropertyMapping(property, DSMSwaggerDocumentTypes);
				}
			}
		}
	}

	private void mapDefinitions(Swagger swagger) {
		Map<String, Model> definitions = swagger.getDefinitions();
		Model originalDefinition;

		// Properties are mapped on the definition as it is stored in the map, before composed
		// models are unwrapped.
		for (Model definition : definitions.values()) {
			// Map properties
			mapProperties(definition);

			// Keeps the stored definition so the mapping is registered under it, while the
			// description is read from the innermost child.
			originalDefinition = definition;

			// Follows getChild through nested composed models until a model that is not composed
			// is reached.
			while (ComposedModel.class.isAssignableFrom(definition.getClass())) {
				definition = ((ComposedModel) definition).getChild();
			}

			if (definition.getDescription() == null)
				continue;

			ObjectMapper mapper = new ObjectMapper();

			//Try to convert it
			if (definition.getDescription().contains("{")) {
				MetadataMultiplexedDescription descriptionJson;
				try {
					descriptionJson = mapper.readValue(definition.getDescription(), MetadataMultiplexedDescription.class);
				}
				catch (IOException e) {
					// Cannot convert it
					continue;
				}
				
				// The child's description is replaced with the plain text, but the mapping key is
				// the outer definition saved above.
				definition.setDescription(descriptionJson.getDescription());

				if (descriptionJson.getDSMSwaggerDocumentTypes() == null)
					continue;

				Set<String> DSMSwaggerDocumentTypes = new HashSet<String>();

				for (String dSMSwaggerDocumentType : descriptionJson.dSMSwaggerDocumentTypes) {
					String[] tagParts = dSMSwaggerDocumentType.split(":");
					DSMSwaggerDocumentTypes.add(tagParts[1]);
				}

				if (!DSMSwaggerDocumentTypes.isEmpty()) {
					// We have document types
					SwaggerDocMapper.addDSMSwaggerModeMapping(originalDefinition, DSMSwaggerDocumentTypes);
				}
			}
		}
	}

	/**
	 * The two passes write to separate maps and touch different parts of the spec, so swapping
	 * their order would not change the result.
	 */
	public void afterScan(Reader reader, Swagger swagger) {
		mapOperations(swagger);
		mapDefinitions(swagger);
	}
}
