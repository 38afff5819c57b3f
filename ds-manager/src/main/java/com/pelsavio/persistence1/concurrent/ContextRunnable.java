package com.pelsavio.persistence1.concurrent;

import com.dranotix.persistence1.IContext;

/**
 * A Runnable that takes IContext as an argument for use by 
 * runnables for sub-classing a context away from the instantiating thread.
 *
 */
public class ContextRunnable implements Runnable {

	private final IContext context;
	private final ContextCallback callback;
	
	/**
	 * @param context This is expected to be an IContext object that is to be exclusive to the
	 * 				worker thread.
	 * @param callback The object to execute the work, and handle failures
	 */
	public ContextRunnable(IContext context, ContextCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void run() {
		// Exceptions from run go to the callback's handler instead of leaving the thread; Errors
		// and other non-Exception throwables still propagate.
		try {
			callback.run(context);
		} catch (Exception ex) {
			callback.handleOperationFailure(context, ex);
		}
	}
}
