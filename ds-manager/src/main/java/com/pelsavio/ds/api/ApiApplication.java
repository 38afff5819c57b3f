package com.pelsavio.ds.api;

import com.dranotix.manager.core.util.APIPackage;
import com.pelsavio.ds.api.base.common.swagger.SwaggerCoreConfig;
import com.pelsavio.ds.api.base.setting.impl.SettingsGenerator;
import com.pelsavio.ds.api.extensions.APIExceptionMapper;
import com.pelsavio.ds.api.extensions.AccessTypeExceptionMapper;
import com.pelsavio.ds.api.extensions.AllExceptionMapper;
import com.pelsavio.ds.api.extensions.CookieNotFoundExceptionMapper;
import com.pelsavio.ds.api.extensions.FailureExceptionMapper;
import com.pelsavio.ds.api.extensions.JacksonContextResolver;
import com.pelsavio.ds.api.extensions.JsonMappingExceptionMapper;
import com.pelsavio.ds.api.extensions.JsonParseExceptionMapper;
import com.pelsavio.ds.api.extensions.JsonUnrecognizedPropertyExceptionMapper;
import com.pelsavio.ds.api.extensions.MetricsRequestFilter;
import com.pelsavio.ds.api.extensions.MetricsResponseFilter;
import com.pelsavio.ds.api.extensions.ModifyObjectsValidationExceptionMapper;
import com.pelsavio.ds.api.extensions.NotFoundExceptionMapper;
import com.pelsavio.ds.api.extensions.PasswordExpiredExceptionMapper;
import com.pelsavio.ds.api.extensions.SQLExceptionMapper;
import com.pelsavio.ds.api.extensions.SettingsValidationExceptionMapper;
import com.pelsavio.ds.api.extensions.TimeoutExceptionMapper;
import com.pelsavio.ds.api.extensions.UnmarshalExceptionMapper;
import com.pelsavio.ds.api.extensions.ValidationExceptionMapper;
import com.pelsavio.ds.api.extensions.WebApplicationExceptionMapper;

import io.swagger.jaxrs.config.BeanConfig;
import io.swagger.jaxrs.listing.ApiListingResource;
import io.swagger.jaxrs.listing.SwaggerSerializers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tomcat.util.buf.StringUtils;
import org.jboss.resteasy.plugins.delegates.MediaTypeHeaderDelegate;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

/**
 * An extension on Application for one API version, selected by the `api.version` init parameter.
 *
 * Classes contains all the Exception mappers, filters, Swagger resources and the classes registered by the
 * per-package ApiRegistrator classes.
 * Singletons contains the lenient media type header delegate and the deprecation filter.
 */

public class ApiApplication extends Application {
	protected static Log log = LogFactory.getLog(ApiApplication.class);
	private BeanConfig beanConfig = new BeanConfig();
	private Set<Object> singletons = new HashSet<>();
	private Set<Class<?>> classes = new HashSet<>();
	private String packageVersion = "";

	/**
	 * The order matters. appConfig sets packageVersion and lets registrators fill classes.
	 * setClasses adds to that same set. setBeanConfig must come last because it derives Swagger
	 * packages from classes and packageVersion.
	 */
	public ApiApplication(@Context ServletConfig config) {
		appConfig(config);
		setSingletons();
		setClasses();
		setBeanConfig();
	}

	/**
	 * Overrides the Media Type header delegate so that it can accept
	 * a media type string without a `/`, such as just `<mediaType>`
	 */
	static class LenientMediaTypeHeaderDelegate extends MediaTypeHeaderDelegate {
		@Override
		public Object fromString(String type) {
			// A value without a slash becomes a type with an empty subtype, for example "json"
			// gives type "json" and subtype "". A null type throws NullPointerException.
			if (!type.contains("/")) {
				return new MediaType(type, "");
			} else {
				return super.fromString(type);
			}
		}
	}

	/**
	 * The registrator must declare a public static registerClasses(Set), because it is invoked
	 * with a null receiver. The listed failures are logged and that package is skipped, so startup
	 * continues.
	 */
	private void loadApiRegistrator(String className) {
		try {
			final Class klass = Class.forName(className);
			final Method registerClasses = klass.getMethod("registerClasses", Set.class);
			registerClasses.invoke(null, classes);
		} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			log.warn(e.getMessage() + " Could not load the API package for: " + className);
		}
	}

	private void appConfig(ServletConfig config) {
		// For packageVersion "v1" and package "platform", the class loaded is
		// com.pelsavio.ds.api.v1.registration.platform.ApiRegistrator. If the init parameter is
		// absent, "null" ends up in the name.
		packageVersion = config.getInitParameter("api.version");
		final String versionedPackageName = "com.pelsavio.ds.api." + packageVersion + ".registration";
		log.info("Starting new REST service for version: " + packageVersion);
		// A failure to generate settings is only logged, and registration still proceeds.
		try {
			SettingsGenerator.generateSettings();
		} catch (Exception ex) {
			log.warn("Could not load settings for version: " + packageVersion + ": " + ex.getMessage());
		}
		APIPackage.getAll().forEach(apiPackage -> loadApiRegistrator(versionedPackageName + "." + apiPackage.getAPIPackageName() + ".ApiRegistrator"));
		// This delegate is added to the shared ResteasyProviderFactory instance, not just to this
		// application.
		ResteasyProviderFactory.getInstance().addHeaderDelegate(MediaType.class, new LenientMediaTypeHeaderDelegate());
	}

	private void setSingletons() {
		singletons.add(new LenientMediaTypeHeaderDelegate());
		singletons.add(new DeprecationFilter());
	}

	private void setClasses() {

		classes.add(AllExceptionMapper.class);
		classes.add(ModifyObjectsValidationExceptionMapper.class);
		classes.add(APIExceptionMapper.class);
		classes.add(FailureExceptionMapper.class);
		classes.add(WebApplicationExceptionMapper.class);
		classes.add(AccessTypeExceptionMapper.class);
		classes.add(CookieNotFoundExceptionMapper.class);
		classes.add(PasswordExpiredExceptionMapper.class);
		classes.add(SQLExceptionMapper.class);
		classes.add(TimeoutExceptionMapper.class);
		classes.add(ValidationExceptionMapper.class);
		classes.add(UnmarshalExceptionMapper.class);
		classes.add(JsonMappingExceptionMapper.class);
		classes.add(JsonParseExceptionMapper.class);
		classes.add(SettingsValidationExceptionMapper.class);
		classes.add(JsonUnrecognizedPropertyExceptionMapper.class);
		classes.add(NotFoundExceptionMapper.class);
		classes.add(AuthenticationFilter.class);
		classes.add(CacheControlFilter.class);
		classes.add(MetricsRequestFilter.class);
		classes.add(MetricsResponseFilter.class);
		classes.add(DSMVersionHeaderResponseFilter.class);

		classes.add(JacksonContextResolver.class);

		classes.add(ApiListingResource.class);
		classes.add(SwaggerSerializers.class);

	}

	@Override
	public Set<Class<?>> getClasses() {
		return classes;
	}

	@Override
	public Set<Object> getSingletons() {
		return singletons;
	}

	private void setBeanConfig() {

		beanConfig.setDescription(SwaggerCoreConfig.DESCRIPTION);

		beanConfig.setBasePath("/api");
		beanConfig.setHost("dsm.example.com:4119");

		// With path-based config, using packageVersion as both ids keeps each API version's
		// Swagger scan separate.
		beanConfig.setScannerId(packageVersion);
		beanConfig.setConfigId(packageVersion);
		beanConfig.setUsePathBasedConfig(true);
		// Swagger takes the packages as a single comma-separated string.
		beanConfig.setResourcePackage(StringUtils.join(determinePackagesToScanSwagger(), ','));

		beanConfig.setFilterClass(SwaggerDocFilter.class.getName());
		beanConfig.setPrettyPrint(true);
		beanConfig.setScan(true);
	}

	/*
	 * Collects the contract packages of the interfaces implemented by the registered
	 * classes, plus the misc Swagger packages
	 */
	private List<String> determinePackagesToScanSwagger() {
		// distinct applies per class only, so the same package can appear more than once here.
		return Stream.concat(classes.stream().map(this::getSwaggerInterfacePackages).flatMap(Collection::stream), getMiscSwaggerPackages().stream())
				.collect(Collectors.toList());
	}

	/**
	 * Return a list of the API contract packages of the interfaces
	 * implemented by the given class
	 */
	private List<String> getSwaggerInterfacePackages(Class<?> toCheck) {
		// Only interfaces declared directly by the class are checked. For example,
		// com.pelsavio.ds.api.v1.computers.contract matches the pattern, while a package without
		// ".contract" after "com.pelsavio.ds.api" does not.
		return Arrays.asList(toCheck.getInterfaces()).stream()
				.map(inter -> inter.getPackage().getName())
				.filter(Objects::nonNull)
				.distinct()
				.filter(inter -> inter.matches("^.*?com\\.pelsavio\\.ds\\.api.*?\\.contract.*?$")).collect(Collectors.toList());
	}

	/**
	 * Returns a list of misc packages that should also be scanned
	 */
	private List<String> getMiscSwaggerPackages() {
		// For packageVersion "v1", the second entry is com.pelsavio.ds.api.v1.common.swagger.
		return Arrays.asList("com.pelsavio.ds.api.base.common.swagger", "com.pelsavio.ds.api." + packageVersion + ".common.swagger");
	}

}
