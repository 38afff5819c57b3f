/*
 * Supplies Swagger metadata for the whole API. The class annotation declares the title, HTTPS as
 * the only scheme, JSON for both input and output, and an API key sent in the api-secret-key
 * header. The constants hold the description, host and base path text, and the private constructor
 * prevents instances.
 */
package com.pelsavio.ds.api.base.common.swagger;

import io.swagger.annotations.ApiKeyAuthDefinition;
import io.swagger.annotations.Info;
import io.swagger.annotations.SecurityDefinition;
import io.swagger.annotations.SwaggerDefinition;

import java.time.Year;

@SwaggerDefinition(info = @Info(title = "Trend Micro Deep Security API", version = "20.0.198"), schemes = {
		SwaggerDefinition.Scheme.HTTPS }, consumes = {
				"application/json" }, produces = {
						"application/json" }, securityDefinition = @SecurityDefinition(apiKeyAuthDefinitions = {
								@ApiKeyAuthDefinition(key = "DefaultAuthentication", name = "api-secret-key", in = ApiKeyAuthDefinition.ApiKeyLocation.HEADER, description = "All endpoints require the api-secret-key header token for authentication.") }))
public final class SwaggerCoreConfig {
	private SwaggerCoreConfig() {
	}

	// The end year comes from Year.now() once, at class initialization, so a JVM that keeps
	// running past a year boundary still shows the earlier year.
	public static final String DESCRIPTION = "Copyright 2018 - "+Year.now().getValue()+" Trend Micro Incorporated.<br/>Get protected, stay secured, and keep informed with Trend Micro Deep Security's new RESTful API. Access system data and manage security configurations to "
			+ "automate your security workflows and integrate Deep Security into your CI/CD pipeline.";

	public static final String HOST = "dsm.example.com:4119";

	public static final String BASE_PATH = "/api";

}
