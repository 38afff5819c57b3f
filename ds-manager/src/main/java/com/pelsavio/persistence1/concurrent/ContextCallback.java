package com.pelsavio.persistence1.concurrent;

import com.dranotix.persistence1.IContext;

/** Runnable interface that has IContext as an argument to allow for per thread context handling */
public interface ContextCallback {

	void run(IContext context) throws Exception;
	
	/**
	 * Receives the exception thrown by run, with the same context.
	 */
	void handleOperationFailure(IContext context, Exception ex);
}
