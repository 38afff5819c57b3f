package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks detection expressions up by name for one session, loading each name once. Rule scripts
 * call expressions by name, so the code that follows those calls (EnhancedRuleScriptUtilities
 * getCalledExpressionsDeep, ExpressionUsageMap) asks a retriever for the expression behind each
 * name. A name with no expression gives null.
 */
public class DetectionExpressionRetriever
{
    private final TNSession session;

    /** Expressions loaded so far by name; a name mapped to null has no expression. */
    private final Map<String, DetectionExpression> expressionsByName = new HashMap<String, DetectionExpression>();

    private boolean allLoaded = false;

    public DetectionExpressionRetriever(TNSession session)
    {
        this.session = session;
    }

    public TNSession getSession()
    {
        return session;
    }

    /**
     * The expression with this name, or null when there is none.
     */
    public DetectionExpression getDetectionExpression(String name)
        throws SQLException
    {
        if (name == null)
        {
            return null;
        }
        if (expressionsByName.containsKey(name))
        {
            return expressionsByName.get(name);
        }
        DetectionExpression found = null;
        if (!allLoaded)
        {
            List<DetectionExpression> expressions = DetectionExpressionPeer.doSelect(new Criteria().where(DetectionExpression.NAME, name), session);
            if (!expressions.isEmpty())
            {
                found = expressions.get(0);
            }
        }
        expressionsByName.put(name, found);
        return found;
    }

    /**
     * The code (DetectionExpressionXML) of the expression with this name, or null when there is
     * none.
     */
    public String getExpressionXML(String name)
        throws SQLException
    {
        DetectionExpression expression = getDetectionExpression(name);
        return expression == null ? null : expression.getDetectionExpressionXML();
    }

    /**
     * The ID of the expression with this name, or null when there is none.
     */
    public Integer getDetectionExpressionID(String name)
        throws SQLException
    {
        DetectionExpression expression = getDetectionExpression(name);
        return expression == null ? null : expression.getDetectionExpressionID();
    }

    /**
     * Loads every expression at once (one query) and returns them by name; later look-ups use
     * this map.
     */
    public Map<String, DetectionExpression> getAllDetectionExpressions()
        throws SQLException
    {
        if (!allLoaded)
        {
            expressionsByName.clear();
            for (DetectionExpression expression : DetectionExpressionPeer.doSelect(new Criteria(), session))
            {
                expressionsByName.put(expression.getName(), expression);
            }
            allLoaded = true;
        }
        Map<String, DetectionExpression> result = new HashMap<String, DetectionExpression>();
        for (Map.Entry<String, DetectionExpression> entry : expressionsByName.entrySet())
        {
            if (entry.getValue() != null)
            {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
}
