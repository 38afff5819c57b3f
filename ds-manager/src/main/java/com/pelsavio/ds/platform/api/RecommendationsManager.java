package com.pelsavio.ds.platform.api;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.db.IGlobalIdentifiedObject;
import com.dranotix.manager.core.detectionengine.DetectionEngineFactory;
import com.dranotix.manager.core.detectionengine.HostAssignmentInterface;
import com.dranotix.manager.core.detectionengine.HostConfigurationConcrete;
import com.dranotix.manager.core.detectionengine.HostExecutionContext;
import com.dranotix.manager.core.detectionengine.SecurityConfigurationElementAssignmentActionImplementation;
import com.dranotix.manager.core.enhancedrulescript.ExpressionUsageMap;
import com.dranotix.manager.core.util.RecommendationUtilities;
import com.dranotix.manager.webclient.screens.DetectionRulePropertiesBean;
import com.pelsavio.ds.platform.objects.IVoidCallback;
import com.pelsavio.ds.platform.objects.Namespace;

import java.sql.SQLException;

/**
 * Functions related to host recommendations
 */
public class RecommendationsManager extends AbstractManager {

    RecommendationsManager(Platform platform) {
        super(platform);
    }

    /**
     * Register a flag updater.
     * 
     * @param flagUpdater
     */
    public void registerFlagUpdater(DetectionEngineFactory.FlagUpdater flagUpdater) {
        // Each registration in this class is filed under this platform's namespace; deregisterAll
        // removes them by that namespace.
        DetectionEngineFactory.registerFlagUpdater(platform.getNamespace(), flagUpdater);
    }

    /**
     * Register a rule retriever.
     * 
     * @param ruleRetriever
     */
    public void registerRuleRetriever(DetectionEngineFactory.RuleRetriever<? extends IGlobalIdentifiedObject> ruleRetriever) {
        // The wildcard accepts retrievers for any IGlobalIdentifiedObject subtype.
        DetectionEngineFactory.registerRetriever(platform.getNamespace(), ruleRetriever);
    }

    /**
     * Register the factory which is used to build the appropriate
     * SecurityConfigurationElementAssignmentActionImplementationDelegates
     * 
     * @param elementType
     * @param factory
     */
    public void registerSecurityConfigurationElementAssignmentDelegateFactory(SecurityConfigurationElementAssignmentAction.ElementType elementType,
            SecurityConfigurationElementAssignmentActionImplementation.DelegateFactory factory) {
        // Factories are stored per namespace and element type.
        SecurityConfigurationElementAssignmentActionImplementation.registerFactoryForElementType(platform.getNamespace(), elementType,
                factory);
    }

    /**
     * Register a factory to build the appropriate HostAssignmentInterfaceDelegate
     * 
     * @param factory
     */
    public void registerHostAssignmentInterfaceDelegateFactory(HostAssignmentInterface.HostAssignmentInterfaceDelegateFactory factory) {
        HostAssignmentInterface.registerDelegateFactory(platform.getNamespace(), factory);
    }

    /**
     * Register a factory to build the appropriate HostExecutionContextDelegate
     * 
     * @param factory
     */
    public void registerHostExecutionContextDelegateFactory(HostExecutionContext.HostExecutionContextDelegateFactory<? extends IGlobalIdentifiedObject> factory) {
        // The wildcard accepts delegate factories for any IGlobalIdentifiedObject subtype.
        HostExecutionContext.registerDelegateFactory(platform.getNamespace(), factory);
    }

    /**
     * Register the provider for building the appropriate HostConfigurationDelegate
     * 
     * @param provider
     */
    public void registerHostConfigurationProvider(HostConfigurationConcrete.HostConfigurationConcreteProvider provider) {
        HostConfigurationConcrete.registerProvider(platform.getNamespace(), provider);
    }

    /**
     * Register the callback for setting flags on the appropriate resolved status lists of a given
     * HostExecutionContext implementation
     * 
     * @param callback
     */
    public void registerResolvedStatusCallback(
            IVoidCallback<RecommendationUtilities.ResolvedStatusCallbackData, SQLException> callback) {
        RecommendationUtilities.registerResolvedStatusCallback(platform.getNamespace(), callback);
    }

    /**
     * Register a callback which will populate a recommendation string for the recommendations
     * for a given recommendation element type
     *
     * @param t
     * @param recommendationStringGenerator
     */
    public void registerRecommendationStringGenerator(SecurityConfigurationElementAssignmentAction.ElementType t,
            RecommendationUtilities.RecommendationStringGenerator recommendationStringGenerator) {
        // Generators are stored per namespace and element type.
        RecommendationUtilities.registerRecommendationStringGenerator(platform.getNamespace(), t,
                recommendationStringGenerator);
    }

    /**
     * Register a provider for detection rules
     * 
     * @param provider
     */
    public void registerDectionRuleProvider(DetectionRulePropertiesBean.DetectionRuleProvider<?> provider) {
        DetectionRulePropertiesBean.registerRuleProvider(platform.getNamespace(), provider);  
    }

    /**
     * Register a plugin for the expression usage map
     * 
     * @param plugin
     */
    public void registerExpressionUsageMapPlugin(ExpressionUsageMap.ExpressionUsageMapPlugin plugin) {
        ExpressionUsageMap.registerPlugin(platform.getNamespace(), plugin);
    }

    @Override
    public void deregisterAll() {
        // Read once; every registry below is cleared for this namespace only. Each register method
        // above has a matching removal here, so a new registration needs a line here too, or it
        // stays after deregistration.
        Namespace namespace = platform.getNamespace();
        DetectionEngineFactory.deregisterAllFlagUpdaters(namespace);
        DetectionEngineFactory.deregisterAllRetrievers(namespace);
        SecurityConfigurationElementAssignmentActionImplementation.deregisterAllFactories(namespace);
        HostAssignmentInterface.deregisterAllFactories(namespace);
        HostExecutionContext.deregisterAllFactories(namespace);
        HostConfigurationConcrete.deregisterAllProviders(namespace);
        RecommendationUtilities.deregisterAllResolvedStatusCallbacks(namespace);
        RecommendationUtilities.deregisterAllRecommendationStringGenerators(namespace);
        DetectionRulePropertiesBean.deregisterAllRuleProviders(namespace);
        ExpressionUsageMap.deregisterPlugins(namespace);
    }

}
