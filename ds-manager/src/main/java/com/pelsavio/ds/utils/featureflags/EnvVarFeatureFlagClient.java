/*
 * Reads flag values from environment variables, then from system properties, and falls back to the
 * caller's default. Each typed method validates the identifier, gets a string from
 * retrieveFeatureFlagValueForIdentifier with the default rendered as text, and then parses it.
 * Either source can hold a single value or per-identifier pairs with a "*" fallback. The Integer
 * overloads convert the tenant ID to text and delegate to the String overloads.
 */
package com.pelsavio.ds.utils.featureflags;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EnvVarFeatureFlagClient implements IFeatureFlagClient {

    private static Logger log = LoggerFactory.getLogger(EnvVarFeatureFlagClient.class);
    private static final String DEFAULT_IDENTIFIER = "*";

    @Override
    public boolean boolVariation(String key, Integer tenantID, boolean defaultValue) {
        // String.valueOf on a null tenant ID yields "null", which checkIfNull rejects, so a null
        // tenant ID throws IllegalArgumentException.
        return boolVariation(key, String.valueOf(tenantID), defaultValue);
    }

    @Override
    public String stringVariation(String key, Integer tenantID, String defaultValue) {
        return stringVariation(key, String.valueOf(tenantID), defaultValue);
    }

    @Override
    public int intVariation(String key, Integer tenantID, int defaultValue) {
        return intVariation(key, String.valueOf(tenantID), defaultValue);
    }

    @Override
    public boolean boolVariation(String key, String identifier, boolean defaultValue) {
        checkIfNull(identifier);

        String featureFlagEnvVar = retrieveFeatureFlagValueForIdentifier(key, identifier, Boolean.toString(defaultValue));

        // Only "true" or "false", in any case, are accepted; values such as "yes" or "1" are
        // logged and replaced by the default.
        if (!featureFlagEnvVar.equalsIgnoreCase("true") && !featureFlagEnvVar.equalsIgnoreCase("false")) {
            log.error("Could not parse '{}' as a boolean. Returning default value...", featureFlagEnvVar);
            return defaultValue;
        }

        return Boolean.parseBoolean(featureFlagEnvVar);
    }

    @Override
    public String stringVariation(String key, String identifier, String defaultValue) {
        checkIfNull(identifier);

        return retrieveFeatureFlagValueForIdentifier(key, identifier, defaultValue);
    }

    @Override
    public int intVariation(String key, String identifier, int defaultValue) {
        checkIfNull(identifier);

        // The default is passed as text, so a missing flag parses back to defaultValue without
        // reaching the catch.
        String featureFlagEnvVar = retrieveFeatureFlagValueForIdentifier(key, identifier, Integer.toString(defaultValue));

        try {
            return Integer.parseInt(featureFlagEnvVar);
        } catch (NumberFormatException e) {
            log.error("Could not parse '{}' as an integer. Returning default value...", featureFlagEnvVar);
            return defaultValue;
        }
    }

    private String retrieveFeatureFlagValueForIdentifier(String key, String identifier, String defaultValue) {
        // A key such as "my-flag" is looked up as "my_flag"; getEnv and getProperty then try it as
        // given, lowercased, and uppercased.
        String noHyphensKey = key.replace("-", "_");
        String featureFlagEnvVar = parseValueFromEnvVarString(this.getEnv(noHyphensKey), identifier);
        // The environment wins. System properties are consulted only when the environment value is
        // missing or empty, or when it has neither the identifier nor "*".
        if (StringUtils.isEmpty(featureFlagEnvVar)) {
            featureFlagEnvVar = parseValueFromEnvVarString(this.getProperty(noHyphensKey), identifier);
        }

        if (StringUtils.isEmpty(featureFlagEnvVar)) {
            featureFlagEnvVar = defaultValue;
        }

        return featureFlagEnvVar;
    }

    /**
     * An empty value counts as missing, so an empty exact-case variable still allows the lowercase
     * and uppercase lookups.
     */
    private String getEnv(String key) {
        String value = System.getenv(key);
        if (StringUtils.isEmpty(value)) {
            value = System.getenv(key.toLowerCase());
        }
        if (StringUtils.isEmpty(value)) {
            value = System.getenv(key.toUpperCase());
        }
        return value;
    }

    private String getProperty(String key) {
        String value = System.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            value = System.getProperty(key.toLowerCase());
        }
        if (StringUtils.isEmpty(value)) {
            value = System.getProperty(key.toUpperCase());
        }
        return value;
    }

    /**
     * Values containing ':' are read as comma-separated identifier:value pairs, for example
     * `OnDemand:0,*:1`. The value for the given identifier is returned, falling back to the
     * value for `*`. Values without ':' (such as plain 'true' or 'false') are returned as is.
     */
    private String parseValueFromEnvVarString(final String envVarString, final String identifier) {
        if (StringUtils.isEmpty(envVarString) || !envVarString.contains(":")) {
            return envVarString;
        }

        // With "A:1,B:2", identifier "C" and no "*" entry, the result is null, so the caller moves
        // on to the next source. A repeated identifier makes Collectors.toMap throw
        // IllegalStateException, and a pair without ':' throws ArrayIndexOutOfBoundsException on
        // str[1].
        String[] parts = envVarString.split(",");
        Map<String, String> values = Arrays.stream(parts)
                .map(s -> s.split(":"))
                .collect(Collectors.toMap(str -> str[0], str -> str[1]));
        
        String toReturn = values.get(identifier);
        if (StringUtils.isEmpty(toReturn)) {
            toReturn = values.get(DEFAULT_IDENTIFIER);
        }

        return toReturn;
    }

    private void checkIfNull(final String identifier) {
        // The literal "null" is rejected because the tenant-ID overloads turn a null Integer into
        // that string.
        if (identifier == null || identifier.isEmpty() || identifier.equals("null")) {
            throw new IllegalArgumentException("Identifier can not be null or empty.");
        }
    }
}
