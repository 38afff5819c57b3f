package com.pelsavio.ds.api.extensions;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.util.Collection;

import javax.ws.rs.Produces;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
@Produces({"application/json"})
public class JacksonContextResolver implements ContextResolver<ObjectMapper> {

	//Jackson mapper with JAXB annotation support that does not wrap the root value
	private static final ObjectMapper simpleMapper = new ObjectMapper();
	
	//Jackson mapper with JAXB annotation support that wraps the root value
	private static final ObjectMapper wrappedMapper = new ObjectMapper();

	// This mapper supports java time objects.
	private static final ObjectMapper prismMapper = new ObjectMapper();
	
    // This single module instance is registered on both the simple and the wrapped mapper.
    private static final JaxbAnnotationModule jaxbAnnotationModule = new JaxbAnnotationModule();
	
	// The mappers are static but configured here, so every new instance re-applies the same
	// settings to the shared objects.
	public JacksonContextResolver() {
        // The simple and wrapped mappers differ only in root wrapping; every other setting is the
        // same.
        simpleMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, false);
        simpleMapper.configure(SerializationFeature.WRAP_ROOT_VALUE, false);
        simpleMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        simpleMapper.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, true);
        // An empty string reads as a null object and a single value is accepted where an array is
        // expected. Numeric enum values are rejected and unknown properties are ignored.
        simpleMapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        simpleMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        simpleMapper.configure(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS, true);
        simpleMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        
        simpleMapper.registerModule(jaxbAnnotationModule);
        // ignore null fields
        simpleMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);	      

        wrappedMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
        wrappedMapper.configure(SerializationFeature.WRAP_ROOT_VALUE, true);
        wrappedMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        wrappedMapper.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, true);
        wrappedMapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        wrappedMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        wrappedMapper.configure(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS, true);
        wrappedMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        wrappedMapper.registerModule(jaxbAnnotationModule);
        // ignore null fields
        wrappedMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		// This mapper has no JAXB module, and its root wrapping stays at the Jackson defaults.
		prismMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		prismMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		prismMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
		// Serialize and deserialize enums through toString()
		prismMapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
		prismMapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
		// Need to register time module to support json serialize/deserialize objects for classes that represent java time objects.
		prismMapper.registerModule(new JavaTimeModule());

    }

	// The name prefix test also matches any package starting with "com.pelsavio.ds.api". Classes
	// outside the listed packages, such as java.util.ArrayList, get the wrapped mapper.
	@Override
    public ObjectMapper getContext(Class<?> cls) {
		//Classes in the API namespace use the unwrapped mapper
		if (cls.getName().startsWith("com.pelsavio.ds.api")) {
			//Collections use the wrapped mapper
			if (Collection.class.isAssignableFrom(cls)) {
				return wrappedMapper;
			} else {
				return simpleMapper;
			}
		} else if ( cls.getName().startsWith("com.pelsavio.ds.prism") ||
				cls.getName().startsWith("com.pelsavio.microsoft.azure.billing")) { // All classes in the billing client package fall into this path

			// Collections here use the wrapped mapper, so they do not get the toString enum
			// handling or the java time support.
			if (Collection.class.isAssignableFrom(cls)) {
				return wrappedMapper;
			}
			return prismMapper;
		}  else {
			return wrappedMapper;
		}
    }
}
