/*
 * Builds the JAX-RS Application once, in its constructor. Classes annotated with @Path are found
 * through the code-scanning annotation index. Concrete classes are instantiated as singletons, and
 * each annotated interface gets its first implementation that can be instantiated. Exception
 * mappers, filters and the Jackson resolver are registered as classes for the runtime to create. A
 * lenient media type header delegate is added both as a singleton and globally on RESTEasy's
 * provider factory. Any failure during this is logged and leaves the sets only partly filled. The
 * annotation index is always released when the constructor finishes.
 */
package com.pelsavio.ds.platform.rest;

import com.pelsavio.ds.platform.plugin.CodeScanningUtilities;
import com.pelsavio.ds.platform.rest.ext.AccessTypeExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.AllExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.AuthorizationExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.CacheControlFilter;
import com.pelsavio.ds.platform.rest.ext.CookieNotFoundExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.DeprecatedResponseFilter;
import com.pelsavio.ds.platform.rest.ext.FailureExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.JsonMappingExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.JsonParseExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.JsonUnrecognizedPropertyExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.MetricsRequestFilter;
import com.pelsavio.ds.platform.rest.ext.MetricsResponseFilter;
import com.pelsavio.ds.platform.rest.ext.PasswordExpiredExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.SQLExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.SecurityExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.T0OnlyExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.TimeoutExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.UnmarshalExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.ValidationExceptionMapper;
import com.pelsavio.ds.platform.rest.ext.WebApplicationExceptionMapper;
import com.pelsavio.ds.platform.rest.impl.JacksonContextResolver;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.resteasy.plugins.delegates.MediaTypeHeaderDelegate;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

public class RestApplication extends Application {
    protected static Log log = LogFactory.getLog(RestApplication.class);

    /**
     * Instances placed here are used as they are by the runtime, so a single object serves every
     * request.
     */
    private Set<Object> singletons = new HashSet<Object>();
    /**
     * Types listed here are instantiated by the runtime itself instead of by this class.
     */
    private Set<Class<?>> classes = new HashSet<Class<?>>();

    /**
     * Construct an instance of the REST application. This will
     * generate the REST application at initialization
     */
    public RestApplication() {
        long start = System.currentTimeMillis();
        log.info("Starting RestApplication");
        try {
            // The index maps an annotation's class name to the names of the classes that carry it.
            CodeScanningUtilities.DSAnnotationDB annotationDB = CodeScanningUtilities.getAnnotationsDB();
            Set<String> annotatedRestClassNames = annotationDB.getAnnotationIndex().get(Path.class.getName());
            // There is no entry when no class has @Path, so the scan is skipped and only the fixed
            // providers are registered.
            if (annotatedRestClassNames != null) {
                for (String restClassName : annotatedRestClassNames) {
                    //
                    // Ignore client interfaces that have javax.ws.rs annotations
                    //
                    if (restClassName.startsWith("com.pelsavio.ds.api")) {
                        continue;
                    }

                    //
                    // Add the annotated class as a singleton available to the REST API
                    //
                    Class<?> restClass = Class.forName(restClassName);
                    // A name that cannot be loaded throws to the outer catch, so the names after
                    // it are not processed.
                    int modifiers = restClass.getModifiers();
                    if (Modifier.isInterface(modifiers)) {
                        log.debug("Found annotated interface " + restClass.getName());
                        // Implementations are found through the same annotation index, not by
                        // loading classes from the classpath.
                        Set<Class<?>> implementations = CodeScanningUtilities.getSubTypesOf(restClass, annotationDB);
                        for (Iterator<Class<?>> it = implementations.iterator(); it.hasNext();) {
                            Class<?> implementationClass = it.next();
                            modifiers = implementationClass.getModifiers();
                            // Abstract classes and sub-interfaces are skipped, because they cannot
                            // be instantiated.
                            if (!Modifier.isAbstract(modifiers) && !Modifier.isInterface(modifiers)) {
                                try {
                                    singletons.add(implementationClass.newInstance());
                                    // Only one implementation per interface is registered. Which
                                    // one comes first depends on the set's iteration order, so
                                    // with several candidates this code does not fix the choice.
                                    break;
                                } catch (Exception e) {
                                    /**
                                     * We just log any exceptions and move on
                                     */
                                    log.warn("Cannot use class " + restClass.getName() + " with REST API", e);

                                }
                            }
                        }
                    } else if (!Modifier.isAbstract(modifiers)) {
                        // Concrete annotated classes are instantiated directly. Abstract ones fall
                        // through and are skipped without any log entry.
                        try {
                            singletons.add(restClass.newInstance());
                        } catch (Exception e) {
                            /**
                             * We just log any exceptions and move on
                             */
                            log.warn("Cannot use class " + restClass.getName() + " with REST API", e);
                        }
                    }
                }
            }

            /**
             * Accept media types that have no subtype
             */
            singletons.add(new LenientMediaTypeHeaderDelegate());

            // Registration order carries no meaning, because the set is a HashSet.
            classes.add(AllExceptionMapper.class);
            classes.add(FailureExceptionMapper.class);
            classes.add(WebApplicationExceptionMapper.class);
            classes.add(AccessTypeExceptionMapper.class);
            classes.add(CookieNotFoundExceptionMapper.class);
            classes.add(PasswordExpiredExceptionMapper.class);
            classes.add(SecurityExceptionMapper.class);
            classes.add(AuthorizationExceptionMapper.class);
            classes.add(SQLExceptionMapper.class);
            classes.add(TimeoutExceptionMapper.class);
            classes.add(T0OnlyExceptionMapper.class);
            classes.add(ValidationExceptionMapper.class);
            classes.add(UnmarshalExceptionMapper.class);
            classes.add(JsonMappingExceptionMapper.class);
            classes.add(JsonParseExceptionMapper.class);
            classes.add(JsonUnrecognizedPropertyExceptionMapper.class);
            // The metrics, cache-control and deprecation filters are registered as classes, in the
            // same way as the mappers.
            classes.add(MetricsRequestFilter.class);
            classes.add(MetricsResponseFilter.class);
            classes.add(CacheControlFilter.class);
            classes.add(DeprecatedResponseFilter.class);
            // Supplies the Jackson configuration that the runtime uses for JSON.
            classes.add(JacksonContextResolver.class);
            
            // This global registration means header parsing throughout RESTEasy uses the lenient
            // delegate, not only this application's singleton.
            ResteasyProviderFactory.getInstance().addHeaderDelegate(MediaType.class, new LenientMediaTypeHeaderDelegate());
        } catch (Exception e) {
            // The constructor still completes after a failure, so the application starts with
            // whatever was added before the exception.
            log.error("Could not start REST API", e);
        } finally {
            // Runs on both success and failure, so the annotation index is not kept after startup.
            CodeScanningUtilities.releaseAnnotationsDB();
        }
        long end = System.currentTimeMillis();
        // Reports the wall-clock time the constructor took.
        log.debug("Done starting RestApplication. It took " + (end - start) + "ms");
    }

    @Override
    public Set<Class<?>> getClasses() {
        // Returns the live set, not a copy.
        return classes;
    }

    @Override
    public Set<Object> getSingletons() {
        // Returns the live set, not a copy.
        return singletons;
    }

    /**
     * Media type header delegate that accepts a type without a subtype
     */
    static class LenientMediaTypeHeaderDelegate extends MediaTypeHeaderDelegate {
        @Override
        public Object fromString(String type) throws IllegalArgumentException {
            // A value with no slash becomes a MediaType with an empty subtype; for example, "json"
            // gives type json and subtype "". A value with a slash goes to RESTEasy's standard
            // parsing.
            if (!type.contains("/"))
                return new MediaType(type, "");
            return super.fromString(type);
        }
    }
}
