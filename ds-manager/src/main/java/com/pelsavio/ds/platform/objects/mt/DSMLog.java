package com.pelsavio.ds.platform.objects.mt;

import com.pelsavio.ds.platform.objects.UserInfo;
import com.pelsavio.ds.utils.log.MDC;
import com.pelsavio.ds.utils.log.MDCKeys;

/**
 * The log context of the current thread: the context it works for, whose tenant and user are put
 * into the mapped diagnostic context ({@link MDCKeys}) so that each log entry names them. A
 * {@link DSMLogThread} carries the context of the thread that created it.
 */
public final class DSMLog {

    private static final ThreadLocal<ILimitedContext> logContext = new ThreadLocal<>();

    private DSMLog() {
    }

    /**
     * Makes the context the log context of the current thread; null clears it.
     */
    public static void setLogContext(ILimitedContext context) {
        if (context == null) {
            clearLogContext();
            return;
        }
        logContext.set(context);
        MDC.put(MDCKeys.THREAD_ID, String.valueOf(Thread.currentThread().getId()));
        TenantInfo tenantInfo = context.getTenantInfo();
        if (tenantInfo != null) {
            MDC.put(MDCKeys.TENANT_ID, String.valueOf(tenantInfo.getID()));
            MDC.put(MDCKeys.TENANT_NAME, tenantInfo.getTenantName());
        } else {
            MDC.remove(MDCKeys.TENANT_ID);
            MDC.remove(MDCKeys.TENANT_NAME);
        }
        UserInfo user = context.getUserInfo();
        if (user != null && !UserInfo.NO_USER.equals(user)) {
            MDC.put(MDCKeys.USER_ID, String.valueOf(user.getID()));
            MDC.put(MDCKeys.USER_NAME, user.getUsername());
        } else {
            MDC.remove(MDCKeys.USER_ID);
            MDC.remove(MDCKeys.USER_NAME);
        }
    }

    /**
     * @return the log context of the current thread: the one set on it, else the one of the
     *         {@link DSMLogThread} it is, else null
     */
    public static ILimitedContext getLogContext() {
        ILimitedContext c = logContext.get();
        if (c == null && Thread.currentThread() instanceof DSMLogThread) {
            c = ((DSMLogThread) Thread.currentThread()).getLogContext();
        }
        return c;
    }

    public static void clearLogContext() {
        logContext.remove();
        MDC.remove(MDCKeys.THREAD_ID);
        MDC.remove(MDCKeys.TENANT_ID);
        MDC.remove(MDCKeys.TENANT_NAME);
        MDC.remove(MDCKeys.USER_ID);
        MDC.remove(MDCKeys.USER_NAME);
    }
}
