/*
 * Supplies Jackson ObjectMapper instances to the JAX-RS runtime for JSON, picking one of three
 * shared mappers by the target class. The constructor configures all three static mappers, so
 * every new instance reapplies the same settings to the same shared objects. simpleMapper and
 * wrappedMapper differ only in whether output is wrapped in a root name. prismMapper instead
 * tolerates unknown properties and maps enums by toString. getContext chooses a mapper from the
 * class's package prefix and whether the class is a Collection.
 */
package com.pelsavio.ds.platform.rest.impl;

import static com.fasterxml.jackson.databind.DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT;
import static com.fasterxml.jackson.databind.DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY;
import static com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS;
import static com.fasterxml.jackson.databind.DeserializationFeature.UNWRAP_ROOT_VALUE;
import static com.fasterxml.jackson.databind.SerializationFeature.WRAP_ROOT_VALUE;
import static com.fasterxml.jackson.databind.SerializationFeature.WRITE_EMPTY_JSON_ARRAYS;
import static com.fasterxml.jackson.databind.SerializationFeature.WRITE_NULL_MAP_VALUES;

import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.util.Collection;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JacksonContextResolver implements ContextResolver<ObjectMapper> {

    private static final ObjectMapper simpleMapper = new ObjectMapper();
    /**
     * The default mapper for any class outside the listed package prefixes.
     */
    private static final ObjectMapper wrappedMapper = new ObjectMapper();

    private static final ObjectMapper prismMapper = new ObjectMapper();

    /**
     * One module instance is registered on both simpleMapper and wrappedMapper, but not on
     * prismMapper.
     */
    private static final JaxbAnnotationModule jaxbAnnotationModule = new JaxbAnnotationModule();

    public JacksonContextResolver() {

        // Reading with either of the first two mappers expects the JSON to sit inside a single
        // root-name property, even though simpleMapper writes without one.
        simpleMapper.configure(UNWRAP_ROOT_VALUE, true);
        simpleMapper.configure(WRAP_ROOT_VALUE, false);
        simpleMapper.configure(WRITE_NULL_MAP_VALUES, false);
        simpleMapper.configure(WRITE_EMPTY_JSON_ARRAYS, true);
        // An empty string reads as null for an object, and a lone value reads as a one-element
        // array.
        simpleMapper.configure(ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        simpleMapper.configure(ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

        // don't allow number values for enums
        simpleMapper.configure(FAIL_ON_NUMBERS_FOR_ENUMS, true);

        // wire up jaxb annotations
        simpleMapper.registerModule(jaxbAnnotationModule);

        // don't output null values
        simpleMapper.setSerializationInclusion(Include.NON_NULL);

        // Same settings as simpleMapper except WRAP_ROOT_VALUE, so written JSON is wrapped in the
        // root name.
        wrappedMapper.configure(UNWRAP_ROOT_VALUE, true);
        wrappedMapper.configure(WRAP_ROOT_VALUE, true);
        wrappedMapper.configure(WRITE_NULL_MAP_VALUES, false);
        wrappedMapper.configure(WRITE_EMPTY_JSON_ARRAYS, true);
        wrappedMapper.configure(ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        wrappedMapper.configure(ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

        // don't allow number values for enums
        wrappedMapper.configure(FAIL_ON_NUMBERS_FOR_ENUMS, true);

        // wire up jaxb annotations
        wrappedMapper.registerModule(jaxbAnnotationModule);

        // don't output null values
        wrappedMapper.setSerializationInclusion(Include.NON_NULL);

        // No root wrapping and no JAXB annotations here, so these types read and write plain JSON
        // using Jackson's own annotations.
        prismMapper.setSerializationInclusion(Include.NON_NULL);
        prismMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        prismMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
        prismMapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
        // Enums use their toString form both ways, unlike the other mappers, which reject numbers
        // for enums.
        prismMapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
        // Registered so java.time values can be read and written.
        prismMapper.registerModule(new JavaTimeModule());

    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        if (type.getName().startsWith("com.pelsavio.ds.api")) {
            if (Collection.class.isAssignableFrom(type))
                return wrappedMapper;
            else
                return simpleMapper;
        } else if (type.getName().startsWith("com.pelsavio.ds.prism")
                || type.getName().startsWith("com.pelsavio.microsoft.azure.billing")) {
            // Collections in the prism and billing packages still use wrappedMapper, not the prism
            // settings.
            if (Collection.class.isAssignableFrom(type))
                return wrappedMapper;
            return prismMapper;
        } else
            return wrappedMapper;
    }

}
