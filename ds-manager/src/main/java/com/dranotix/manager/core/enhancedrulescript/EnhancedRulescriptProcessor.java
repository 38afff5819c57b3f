package com.dranotix.manager.core.enhancedrulescript;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.manager.core.db.DetectionExpressionRetriever;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.IEnhancedRuleScript;
import com.dranotix.manager.core.detectionengine.DetectionEngineFactory;
import com.dranotix.manager.core.detectionengine.EvaluationContextConcrete;
import com.dranotix.manager.core.detectionengine.HostConfigurationConcrete;
import com.dranotix.manager.core.detectionengine.HostExecutionContext;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.vs.VSUVersion;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processes the enhanced rule scripts of the rules sent to a computer (EnhancedRulescriptReader),
 * with the computer of the update job: its scripts may read it and call detection expressions
 * for it.
 */
public class EnhancedRulescriptProcessor
{
    private static final Log log = LogFactory.getLog(EnhancedRulescriptProcessor.class);

    /** The processed text of each script field of each rule. */
    public static class EnhancedRulescriptResult
    {
        private final Map<String, String> results = new HashMap<>();

        static String key(Class<?> objectClass, Integer id, String field)
        {
            return objectClass.getName() + "#" + id + "#" + field;
        }

        void put(Class<?> objectClass, Integer id, String field, String text)
        {
            results.put(key(objectClass, id, field), text);
        }

        /** The processed text of the field of the rule of the class with the ID, or null. */
        public String get(Class<?> objectClass, Integer id, String field)
        {
            return results.get(key(objectClass, id, field));
        }

        public int size()
        {
            return results.size();
        }
    }

    /** The detection expressions as scripts call them for one computer (the context is made for each connection). */
    public static class ExpressionAccess
    {
        private final Host host;
        private final ILimitedContext context;
        private EvaluationContextConcrete evaluationContext;
        private TNConnection evaluationConnection;

        ExpressionAccess(Host host, ILimitedContext context)
        {
            this.host = host;
            this.context = context;
        }

        public Object call(String expressionName, Object... args) throws Exception
        {
            List<Object> params = new ArrayList<>();
            if (args != null)
            {
                Collections.addAll(params, args);
            }
            try (TNConnection connection = context.beginConnection())
            {
                if (evaluationContext == null || evaluationConnection != connection)
                {
                    evaluationConnection = connection;
                    HostExecutionContext hostCtx = new HostExecutionContext(host, context);
                    hostCtx.loadData(connection);
                    evaluationContext = new EvaluationContextConcrete(hostCtx, new HostConfigurationConcrete(host, null, connection), connection);
                }
                return DetectionEngineFactory.evaluateExpression(expressionName, params, evaluationContext, new DetectionExpressionRetriever(connection),
                                0);
            }
        }
    }

    private EnhancedRulescriptProcessor()
    {
    }

    /**
     * Processes every script field of every rule for the job's computer. A field that cannot be
     * processed stops the update (a ValidationException naming the rule and the field, caused by
     * the script's failure): the agent must not get half a rule.
     */
    public static EnhancedRulescriptResult process(List<IEnhancedRuleScript> rules, HostUpdaterJob job, ILimitedContext context)
        throws ValidationException
    {
        EnhancedRulescriptResult result = new EnhancedRulescriptResult();
        Host host = job == null ? null : job.getHost();
        AgentVersion agentVersion = host == null ? null : host.getAgentVersion();
        Map<String, Object> vars = new HashMap<>();
        vars.put("host", host);
        vars.put("engine", host == null ? null : new ExpressionAccess(host, context));
        for (IEnhancedRuleScript rule : rules)
        {
            for (String field : rule.getEnhancedRuleScriptFields())
            {
                String script = rule.getRuleScript(field, context);
                try
                {
                    if (!vars.containsKey("vsuVersion"))
                    {
                        vars.put("vsuVersion", VSUVersion.getCurrentVSUVersion(context).getVersion());
                    }
                    result.put(rule.getClass(), rule.getObjectID(), field,
                                    EnhancedRulescriptReader.process(script, rule.getAssociatedMetadata(), agentVersion, vars));
                }
                catch (Exception ex)
                {
                    log.warn("The " + field + " of " + rule.getClass().getSimpleName() + " " + rule.getObjectID() + " could not be processed for computer "
                                    + (host == null ? "-" : String.valueOf(host.getHostID())) + ": " + ex.getMessage());
                    throw new ValidationException(new Resource(CoreNamespace.CNS, "error.enhancedRuleScript.processing",
                                    new Object[] { rule.getClass().getSimpleName(), rule.getObjectID(), field, ex.getMessage() }), ex);
                }
            }
        }
        return result;
    }
}
