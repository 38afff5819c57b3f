package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.db.AutoTagRule;
import com.dranotix.manager.core.db.CounterTracker;
import com.dranotix.manager.core.tagging.CompiledAutoTaggingRule;
import com.dranotix.manager.core.tagging.CounterContext;
import com.dranotix.manager.core.tagging.ITaggingRule;
import com.dranotix.manager.core.tagging.PostProcessorThread;
import com.dranotix.manager.core.tagging.SelectionUtilities;
import com.dranotix.manager.core.tagging.TaggingStatics;
import com.dranotix.manager.core.tagging.TaggingSystem;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.manager.webclient.screens.AutoTagRulesBean;
import com.pelsavio.ds.platform.objects.IVoidCallback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An api to allow you interface with tags (customized tagging, or a type registered here can be 'tagged').
 */
@SuppressWarnings({"UnusedDeclaration"})
public class TaggingManager extends AbstractManager {

    /** The event types of the property matcher factories this platform registered. */
    private final List<Integer> propertyMatcherFactoryTypes = new ArrayList<Integer>();

    // Package-private, so only code in this package can create one for a Platform.
    TaggingManager(Platform platform) {
        super(platform);
    }

    /**
     * Register customized tagging types.
     */
    public void registerTaggableType(int taggingType, boolean typeTiedToHost, String eventType) throws IllegalArgumentException {
        // IllegalArgumentException is declared for callers; nothing in this method throws it
        // directly.
        TaggingStatics.registerTaggableType(platform.getNamespace(), taggingType, typeTiedToHost);
        // eventType is optional. When it is null, only the type is registered and no event-type
        // mapping is made.
        if (eventType != null) {
            // This mapping takes no namespace. deregisterAll clears it with the namespace-free
            // deregisterAllMappedEventType.
            TaggingStatics.registerMappedEventType(eventType, taggingType);
        }
    }

    /**
     * Register selectionHelper and summaryFieldProvider for user-defined tagging types
     */
    public void registerSelectionHelper(SelectionUtilities.SelectionHelper selectionHelper,
            int taggingType, PostProcessorThread.SummaryFieldProvider summaryFieldProvider) throws IllegalArgumentException {
        // The selection helper is not keyed by taggingType, while the summary provider is keyed by
        // namespace and taggingType.
        SelectionUtilities.registerSelectionHelper(platform.getNamespace(), selectionHelper);
        PostProcessorThread.registerSummaryProvider(platform.getNamespace(), taggingType, summaryFieldProvider);
    }

    /**
     * Register per-tagging-type customization rules.
     */
    public void registerRulesCustomization(int taggingType, AutoTagRulesBean.AutoTagRulesCustomization customization) throws IllegalArgumentException {
        AutoTagRulesBean.registerCustomization(platform.getNamespace(), taggingType, customization);
    }

    /**
     * Currently just a pass-through to TaggingSystem.registerTaggingRule.
     */
    public void registerBuiltInTaggingRule(ITaggingRule taggingRule){
        TaggingSystem.registerTaggingRule(platform.getNamespace(), taggingRule);
    }

    /**
     * Register autotagruledelete callbacks for different types.
     */
    public void registerAutoTagRuleDeleteCallback(IVoidCallback<AutoTagRule.DeleteCallbackData, SQLException> autoTagRuleDeleteCallback) {
        AutoTagRule.registerDeleteCallback(platform.getNamespace(), autoTagRuleDeleteCallback);
    }


    /**
     * Register taggingRuleFactory for different types
     */
    public void registerTaggingRuleFactory(int autoTagRuleCriteriaType, CompiledAutoTaggingRule.TaggingRuleFactory trf) throws IllegalArgumentException {
        CompiledAutoTaggingRule.registerTaggingRuleFactory(platform.getNamespace(), autoTagRuleCriteriaType, trf);
    }

    /**
     * Register propertymatcherfactory for different event types
     */
    public void registerPropertyMatcherFactory(int eventType, CompiledAutoTaggingRule.PropertyMatcherFactory pmf) {
        // This registration takes only the event type, with no namespace, so the type is kept here
        // for deregisterAll.
        CompiledAutoTaggingRule.registerPropertyMatcherFactory(eventType, pmf);
        synchronized (propertyMatcherFactoryTypes) {
            propertyMatcherFactoryTypes.add(eventType);
        }
    }

    /**
     * Register countertracker for different tagable objects
     */
    public void registerCounterTracker(Class<? extends CounterTracker> counterTrackerClass, Class<? extends ITagableObject> cmoClass) {
        CounterContext.registerCounterTracker(platform.getNamespace(), counterTrackerClass, cmoClass);
    }

    @Override
    public void deregisterAll() {
        // Each registry written by the register methods above is cleared by this namespace, the
        // property matcher factories by the event types kept for them.
        // TaggingStatics goes last, after the entries tied to those tagging types.
        AutoTagRulesBean.deregisterAllCustomizations(platform.getNamespace());
        AutoTagRule.deregisterAllDeleteCallbacks(platform.getNamespace());
        CompiledAutoTaggingRule.deregisterAllRuleFactories(platform.getNamespace());
        synchronized (propertyMatcherFactoryTypes) {
            for (int eventType : propertyMatcherFactoryTypes) {
                CompiledAutoTaggingRule.registerPropertyMatcherFactory(eventType, null);
            }
            propertyMatcherFactoryTypes.clear();
        }
        CounterContext.deregisterAllCounterTrackers(platform.getNamespace());
        TaggingSystem.deregisterAllTaggingRules(platform.getNamespace());
        SelectionUtilities.deregisterAllSelectionHelpers(platform.getNamespace());
        PostProcessorThread.deregisterAllSummaryProviders(platform.getNamespace());
        TaggingStatics.deregisterAllTypes(platform.getNamespace());
        TaggingStatics.deregisterAllMappedEventType();
    }
}
