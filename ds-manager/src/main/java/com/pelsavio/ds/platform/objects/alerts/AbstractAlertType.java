package com.pelsavio.ds.platform.objects.alerts;

import com.dranotix.manager.core.util.URN;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsMode;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsModeOverride;
import com.pelsavio.ds.platform.objects.ui.IHeight;
import com.pelsavio.ds.platform.objects.ui.IWidth;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A type of alert. The key names it (and its strings); the answers of the is/can methods tell the
 * alert run and the screens how alerts of the type behave. Alerts of a type are bound to objects by
 * a bind ID of type T (one alert per rule, for example); a type without a
 * {@link #getBindIDOverrideSet() bind ID override set} raises a single alert.
 * <p>
 * Registering a type (AlertManager) gives it a processing algorithm, into which the type plugs its
 * own logic ({@link #setExtensionPoints(IAlertProcessingAlgorithm)}).
 *
 * @param <T> the bind ID type
 */
public abstract class AbstractAlertType<T> {

    /**
     * How serious alerts of the type are; the value is what the alert configuration stores.
     */
    public enum Severity {
        WARNING(0), CRITICAL(1);

        private final int value;

        Severity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static Severity forValue(int value) {
            for (Severity s : values()) {
                if (s.value == value) {
                    return s;
                }
            }
            return WARNING;
        }
    }

    /**
     * The base of the bind ID override sets whose bind IDs are object IDs (Integer).
     */
    public abstract static class BaseBindIDOverrideSet implements IBindIDOverrideSet<Integer> {
    }

    private final T bindIDPrototype;
    private volatile Namespace namespace = CoreNamespace.CNS;
    private volatile IAlertProcessingAlgorithm alertProcessingAlgorithm;

    /**
     * @param bindIDPrototype a value of the bind ID type
     */
    protected AbstractAlertType(T bindIDPrototype) {
        this.bindIDPrototype = bindIDPrototype;
    }

    /**
     * @return the class of the bind IDs, or null when the type gave no prototype
     */
    public Class<?> getBindIDClass() {
        return bindIDPrototype == null ? null : bindIDPrototype.getClass();
    }

    /**
     * @return the key of the type, which its configuration row and its strings use
     */
    public abstract String getKey();

    public Severity getSeverity() {
        return Severity.WARNING;
    }

    /**
     * @return the namespace the type was registered under
     */
    public Namespace getNamespace() {
        return namespace;
    }

    /**
     * Set by the alert type registry when the type is registered.
     */
    public void setNamespace(Namespace namespace) {
        this.namespace = namespace == null ? CoreNamespace.CNS : namespace;
    }

    // ---- behaviour ----

    /** Whether alerts of the type are raised for hosts (and dismissed per host). */
    public boolean isLinkedToHosts() {
        return false;
    }

    public boolean isLinkedToHostGroups() {
        return false;
    }

    public boolean isLinkedToAdministrators() {
        return false;
    }

    public boolean isLinkedToModules() {
        return false;
    }

    public boolean isLinkedToExpiry() {
        return false;
    }

    public boolean isLinkedToHostRecommendations() {
        return false;
    }

    public boolean isRecommendationAlert() {
        return false;
    }

    public boolean isDismissible() {
        return false;
    }

    /** Whether the type may be configured to raise its alert whether or not its condition holds. */
    public boolean canBeAlertAlways() {
        return false;
    }

    /** Whether alerts of the type are on when the type is installed. */
    public boolean defaultToOn() {
        return true;
    }

    /** Whether alerts of the type can be switched off. */
    public boolean isDisablable() {
        return true;
    }

    /**
     * @return the key of the warning shown when the type cannot be switched off, or null
     */
    public String getNoDisableInfoWarningResourceKey() {
        return null;
    }

    /** A deprecated type is not registered, so no alert of it is raised or shown. */
    public boolean isDeprecated() {
        return false;
    }

    /**
     * Whether alerts are raised for bind IDs that are stored but no longer exist (to clear them).
     */
    public boolean shouldProcessMissingBindID() {
        return false;
    }

    /**
     * @return true when the type exists in the primary tenant only
     */
    public boolean isT0Only(ILimitedContext context) {
        return false;
    }

    protected boolean isModuleVisible(ILimitedContext context) {
        return true;
    }

    protected boolean isModuleVisible(boolean userChooseToHideUnlicensedModules, ILimitedContext context) {
        return isModuleVisible(context);
    }

    /**
     * @return whether the type is shown in the context: its module is visible, and the context is
     *         the primary tenant's when the type is for the primary tenant only
     */
    public boolean isVisible(boolean userChooseToHideUnlicensedModules, ILimitedContext context) {
        if (isT0Only(context) && (context == null || !context.isT0())) {
            return false;
        }
        return isModuleVisible(userChooseToHideUnlicensedModules, context);
    }

    public boolean isVisible(ILimitedContext context) {
        if (isT0Only(context) && (context == null || !context.isT0())) {
            return false;
        }
        return isModuleVisible(context);
    }

    // ---- recommendation alerts ----

    /**
     * @return for each host, the IDs of the objects recommended for it that are not resolved
     */
    public Map<Integer, List<Integer>> getDetailedRecommendations(IAlertDataShared sharedData, IAlertData moduleData, TNSession session) throws SQLException {
        return Collections.emptyMap();
    }

    public List<? extends IRecommendationsMode> getRules(IAlertDataShared sharedData, IAlertData moduleData) {
        return Collections.emptyList();
    }

    public List<? extends IRecommendationsModeOverride> getRuleOverrides(IAlertDataShared sharedData, IAlertData moduleData) {
        return Collections.emptyList();
    }

    // ---- processing ----

    /**
     * Plugs the type's own logic into the algorithm; the default plugs nothing in.
     */
    public void setExtensionPoints(IAlertProcessingAlgorithm alertProcessingAlgorithm) {
    }

    /**
     * Gives the type the algorithm its alerts are processed with, and plugs its logic into it.
     */
    public void setAlertProcessingAlgorithm(IAlertProcessingAlgorithm alertProcessingAlgorithm) {
        this.alertProcessingAlgorithm = alertProcessingAlgorithm;
        if (alertProcessingAlgorithm != null) {
            setExtensionPoints(alertProcessingAlgorithm);
        }
    }

    public IAlertProcessingAlgorithm getAlertProcessingAlgorithm() {
        return alertProcessingAlgorithm;
    }

    // ---- bind IDs ----

    /**
     * @return how the type's alerts are bound to objects, or null when the type raises a single
     *         alert
     */
    public IBindIDOverrideSet<T> getBindIDOverrideSet() {
        return null;
    }

    /**
     * @return the URNs of the objects the alert is about, when no link table ties it to hosts,
     *         host groups or administrators; none by default
     */
    public List<URN> getBindIDTargetURNs(IDatabaseAlert alert, TNSession session) throws Exception {
        return Collections.emptyList();
    }

    public String getAlertViewerBindIDJavaScript(IWidth width, IHeight height, Locale locale) {
        IBindIDOverrideSet<T> set = getBindIDOverrideSet();
        return set == null ? "" : set.getAlertViewerBindIDJavaScript(width, height, locale);
    }

    public String getAlertViewerBindIDHtml(IDatabaseAlert alert, TNSession session) throws SQLException {
        IBindIDOverrideSet<T> set = getBindIDOverrideSet();
        return set == null ? "" : set.getAlertViewerBindIDHtml(alert, session);
    }

    /**
     * @return a description of the alert that names the bound object, or "" to use the configured
     *         description
     */
    public String getAlertViewerBindIDDescription(IDatabaseAlert alert, TNSession session) throws SQLException {
        return "";
    }

    /**
     * @return the title of the list of objects related to the bound object, "" when there is none
     */
    public String getAlertViewerBindIDRelatedTitle(TNSession session) throws SQLException {
        return "";
    }

    /**
     * @return the list (HTML) of objects related to the bound object, "" when there is none
     */
    public String getAlertViewerBindIDRelatedList(IDatabaseAlert alert, TNSession session) throws SQLException {
        return "";
    }

    @SuppressWarnings("unchecked")
    public String getAlertSummaryBindIDHtml(IDatabaseAlert alert, IWidth width, IHeight height,
                    List<? extends IDatabaseAlert> mergedAlertList, TNSession session) throws SQLException {
        IBindIDOverrideSet<T> set = getBindIDOverrideSet();
        if (set == null) {
            return "";
        }
        return set.getAlertSummaryBindIDHtml(alert, width, height,
                        mergedAlertList == null ? Collections.<IDatabaseAlert>emptyList() : (List<IDatabaseAlert>) mergedAlertList, session);
    }

    @Override
    public String toString() {
        return getKey();
    }
}
