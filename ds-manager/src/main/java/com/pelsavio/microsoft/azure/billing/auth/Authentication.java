package com.pelsavio.microsoft.azure.billing.auth;

import com.pelsavio.microsoft.azure.billing.Pair;

import java.util.List;
import java.util.Map;

/**
 * Implementations return nothing, so credentials take effect only by mutating the passed list and
 * map.
 */
public interface Authentication {
    /**
     * Apply authentication settings to header and query params.
     *
     * @param queryParams List of query parameters
     * @param headerParams Map of header parameters
     */
    public void applyToParams(List<Pair> queryParams, Map<String, String> headerParams);
}
