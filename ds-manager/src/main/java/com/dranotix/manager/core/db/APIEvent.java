package com.dranotix.manager.core.db;

/**
 * One call to the REST API, as published by APIMetrics: which API served it and how the caller
 * authenticated.
 */
public class APIEvent
{
    /**
     * The API that served the call. The value is the text written into the published event.
     */
    public enum ApiType
    {
        REST("REST"),
        LEGACY_REST("LEGACY_REST");

        private final String value;

        ApiType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * How the caller of the API was authenticated. UNKNOWN is used until a filter has seen the
     * credentials.
     */
    public enum AuthorizationType
    {
        UNKNOWN("UNKNOWN"),
        SID("SID"),
        APIKEY("APIKEY"),
        MICROSERVICES_APIKEY("MICROSERVICES_APIKEY");

        private final String value;

        AuthorizationType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }
}
