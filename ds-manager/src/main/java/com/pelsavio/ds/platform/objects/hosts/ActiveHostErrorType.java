package com.pelsavio.ds.platform.objects.hosts;

import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A type of error a host can be in until it is resolved (an engine offline, rules that need
 * configuration ...): its number, name, severity, the modules it belongs to, the system events
 * recorded when it is raised and resolved, and how often they are recorded. Made with
 * {@link ActiveHostErrorTypeBuilder}; modules register their types (SystemEventManager).
 */
public class ActiveHostErrorType implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Map<Integer, ActiveHostErrorType> byNumber = new ConcurrentHashMap<>();
    private static final Map<Integer, Namespace> namespaces = new ConcurrentHashMap<>();

    private final int number;
    private final String name;
    private final int severity;
    private final List<ModuleCode> moduleCodes;
    private final SystemEventType failureEvent;
    private final SystemEventType successEvent;
    private final boolean logOnlyOnFailureAndResolution;
    private final boolean resolveOnFirstSuccess;
    private final boolean logEveryFailure;

    private ActiveHostErrorType(ActiveHostErrorTypeBuilder b) {
        this.number = b.number;
        this.name = b.name;
        this.severity = b.severity;
        this.moduleCodes = Collections.unmodifiableList(new ArrayList<>(b.moduleCodes));
        this.failureEvent = b.failureEvent;
        this.successEvent = b.successEvent;
        this.logOnlyOnFailureAndResolution = b.logOnlyOnFailureAndResolution;
        this.resolveOnFirstSuccess = b.resolveOnFirstSuccess;
        this.logEveryFailure = b.logEveryFailure;
    }

    /**
     * Builds an error type: the number, then the name, severity and the optional parts.
     */
    public static class ActiveHostErrorTypeBuilder {
        private final int number;
        private String name;
        private int severity;
        private final List<ModuleCode> moduleCodes = new ArrayList<>();
        private SystemEventType failureEvent;
        private SystemEventType successEvent;
        private boolean logOnlyOnFailureAndResolution;
        private boolean resolveOnFirstSuccess = true;
        private boolean logEveryFailure;

        public ActiveHostErrorTypeBuilder(int number) {
            this.number = number;
        }

        public ActiveHostErrorTypeBuilder name(String name) {
            this.name = name;
            return this;
        }

        public ActiveHostErrorTypeBuilder severity(int severity) {
            this.severity = severity;
            return this;
        }

        public ActiveHostErrorTypeBuilder moduleCode(ModuleCode moduleCode) {
            this.moduleCodes.add(moduleCode);
            return this;
        }

        public ActiveHostErrorTypeBuilder moduleCodes(ModuleCode[] codes) {
            this.moduleCodes.addAll(Arrays.asList(codes));
            return this;
        }

        /** The event recorded when the error is raised. */
        public ActiveHostErrorTypeBuilder failureEvent(SystemEventType failureEvent) {
            this.failureEvent = failureEvent;
            return this;
        }

        /** The event recorded when the error is resolved. */
        public ActiveHostErrorTypeBuilder successEvent(SystemEventType successEvent) {
            this.successEvent = successEvent;
            return this;
        }

        /**
         * @param only true to record events only when the error is raised and when it is resolved,
         *        not on each report in between
         */
        public ActiveHostErrorTypeBuilder logOnlyOnFailureAndResolution(boolean only) {
            this.logOnlyOnFailureAndResolution = only;
            return this;
        }

        /**
         * @param resolve true (the default) to resolve the error at the first success
         */
        public ActiveHostErrorTypeBuilder resolveOnFirstSuccess(boolean resolve) {
            this.resolveOnFirstSuccess = resolve;
            return this;
        }

        /**
         * @param every true to record an event on every failure, even when the error is already
         *        raised
         */
        public ActiveHostErrorTypeBuilder logEveryFailure(boolean every) {
            this.logEveryFailure = every;
            return this;
        }

        public ActiveHostErrorType build() {
            if (name == null) {
                throw new IllegalStateException("Active host error type " + number + " needs a name");
            }
            return new ActiveHostErrorType(this);
        }
    }

    /**
     * @throws IllegalArgumentException when another type has the number
     */
    public static void registerType(Namespace namespace, ActiveHostErrorType type) {
        synchronized (byNumber) {
            ActiveHostErrorType existing = byNumber.get(type.number);
            if (existing != null && existing != type && !existing.name.equals(type.name)) {
                throw new IllegalArgumentException("Active host error number " + type.number + " is used by " + existing.name
                                + " and " + type.name);
            }
            byNumber.put(type.number, type);
            namespaces.put(type.number, namespace);
        }
    }

    public static void deregisterAllActiveHostErrorTypes(Namespace namespace) {
        synchronized (byNumber) {
            for (Integer n : new ArrayList<>(namespaces.keySet())) {
                if (namespace.equals(namespaces.get(n))) {
                    byNumber.remove(n);
                    namespaces.remove(n);
                }
            }
        }
    }

    /**
     * @return the registered type with the number, or null
     */
    public static ActiveHostErrorType getType(int number) {
        return byNumber.get(number);
    }

    /**
     * @return the type's number, which active host error rows store
     */
    public int getCode() {
        return number;
    }

    /** Same as {@link #getCode()}. */
    public int getTypeCode() {
        return getCode();
    }

    public String getName() {
        return name;
    }

    public int getSeverity() {
        return severity;
    }

    public List<ModuleCode> getModuleCodes() {
        return moduleCodes;
    }

    public SystemEventType getFailureEvent() {
        return failureEvent;
    }

    public SystemEventType getSuccessEvent() {
        return successEvent;
    }

    public boolean isLogOnlyOnFailureAndResolution() {
        return logOnlyOnFailureAndResolution;
    }

    public boolean isResolveOnFirstSuccess() {
        return resolveOnFirstSuccess;
    }

    public boolean isLogEveryFailure() {
        return logEveryFailure;
    }

    @Override
    public String toString() {
        return name;
    }
}
