package com.pelsavio.ds.platform.objects;

/**
 * A callback without data, such as the ones plug-ins register to run once the manager has fully
 * started.
 */
public interface GenericCallback {
    void callback() throws Exception;
}
