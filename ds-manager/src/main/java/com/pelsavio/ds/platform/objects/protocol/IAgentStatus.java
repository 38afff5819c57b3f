package com.pelsavio.ds.platform.objects.protocol;

/**
 * The status an agent reports; modules keep their own parts of it by key.
 */
public interface IAgentStatus {

    void putStatusPart(String key, Object statusPart);

    /**
     * @return the part under the key, or null
     */
    Object getStatusPart(String key);
}
