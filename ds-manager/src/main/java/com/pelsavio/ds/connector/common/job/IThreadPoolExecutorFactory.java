package com.pelsavio.ds.connector.common.job;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Callback interface to create {@code ThreadPoolExecutor}.
 */
public interface IThreadPoolExecutorFactory {

    /**
     * @return A new ThreadPoolExecutor instance.
     */
    ThreadPoolExecutor createThreadPoolExecutor();
    
}
