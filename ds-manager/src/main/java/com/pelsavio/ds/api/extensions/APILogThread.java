/*
 * Offers level-named static logging calls that each hand the message, exception and context to a
 * new background thread. That thread sets the log context and caller details, then writes through
 * the shared commons-logging Log. The caller's class and method are captured on the calling thread
 * when the LogThread is built, and replayed when it runs.
 */
package com.pelsavio.ds.api.extensions;

import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.DSMLog;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.utils.log.MDC;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class APILogThread {
	protected static final Log log = LogFactory.getLog(APILogThread.class);
	
	private enum Level {
		FATAL, ERROR, WARNING, INFO, DEBUG, TRACE
	}
	
	private static class LogThread extends DSMLogThread {		
		private Level level;
		private String message;
		private Exception exception;
		private Context context;
		private String callerClassName = "";
		private String callerMethodName = "";
		
		public LogThread(Level level, String message, Exception exception, Context context) {
			super(context);
			
			this.level = level;
			this.message = message;
			this.exception = exception;
			this.context = context;

			// Captured here because run executes on a new thread whose stack no longer holds the
			// caller: frame 0 is this constructor, frame 1 the static level method such as error,
			// and frame 2 the code that called it.
			StackTraceElement[] stack = (new Throwable()).getStackTrace();
			// With two frames or fewer, the caller names stay empty strings.
			if (stack.length > 2) {
				this.callerClassName = stack[2].getClassName();
				this.callerMethodName = stack[2].getMethodName();
			}
		}
		
		@Override
		public void run() {
			// The log context and MDC entries are set on this thread before the switch, so the
			// written entry carries the request's context and caller.
			DSMLog.setLogContext(context);
			MDC.put("CallerClassName", this.callerClassName);
			MDC.put("CallerMethodName", this.callerMethodName);
			switch (level) {
				case FATAL: log.fatal(message, exception);
							break;
				case ERROR: log.error(message, exception);
							break;
				case WARNING: log.warn(message, exception);
							  break;
				case INFO: log.info(message, exception);
						   break;
				case DEBUG: log.debug(message, exception);
						    break;
				case TRACE: log.trace(message, exception);
						    break;
			}
		}
		
	}
	
	public static void fatal(String message, Exception ex, Context context) {
		LogThread logThread = new LogThread(Level.FATAL, message, ex, context);
		logThread.start();
	}

	public static void error(String message, Exception ex, Context context) {
		LogThread logThread = new LogThread(Level.ERROR, message, ex, context);
		logThread.start();
	}
	
	public static void warn(String message, Exception ex, Context context) {
		LogThread logThread = new LogThread(Level.WARNING, message, ex, context);
		logThread.start();
	}
	
	public static void info(String message, Exception ex, Context context) {
		LogThread logThread = new LogThread(Level.INFO, message, ex, context);
		logThread.start();
	}
	
	public static void debug(String message, Exception ex, Context context) {
		LogThread logThread = new LogThread(Level.DEBUG, message, ex, context);
		logThread.start();
	}
	
	public static void trace(String message, Exception ex, Context context) {
		LogThread logThread = new LogThread(Level.TRACE, message, ex, context);
		logThread.start();
	}
	
}
