package com.pelsavio.ds.platform.objects.mt;

/**
 * A thread that works for a context, which is its log context.
 */
public class DSMLogThread extends Thread {

    private final ILimitedContext logContext;

    public DSMLogThread(ILimitedContext context) {
        super();
        this.logContext = context;
    }

    public DSMLogThread(Runnable target, ILimitedContext context) {
        super(target);
        this.logContext = context;
    }

    public DSMLogThread(ThreadGroup group, Runnable target, String name, ILimitedContext context) {
        super(group, target, name);
        this.logContext = context;
    }

    public ILimitedContext getLogContext() {
        return logContext;
    }

    /**
     * Runs the target with the context set as log context. Subclasses that override run get the
     * context from {@link DSMLog#getLogContext()}, and set it with {@link DSMLog#setLogContext}
     * when their entries must carry it.
     */
    @Override
    public void run() {
        DSMLog.setLogContext(logContext);
        super.run();
    }
}
