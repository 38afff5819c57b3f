package com.dranotix.commoncore.detectionengine;

import com.dranotix.commoncore.detectionengine.scriptinterface.Version;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A detection rule: when its condition holds for a computer (a detection expression, evaluated
 * with the rule's parameters, gives the expected result), its action is recommended. The rule
 * also tells the user why (causal info).
 * <p>
 * Its XML (see {@link DetectionEngineDigester}):
 *
 * <pre>
 * &lt;Rule name="..." description="..."&gt;
 *   &lt;CausalInfo&gt;...&lt;/CausalInfo&gt;
 *   &lt;Condition&gt;
 *     &lt;Evaluate expression="ExpressionName"&gt;
 *       &lt;Parameter index="0"&gt;value&lt;/Parameter&gt;
 *       &lt;Parameter index="1" null="true"/&gt;
 *     &lt;/Evaluate&gt;
 *     &lt;ExpectedResult null="true"/&gt;   (or null="false", or boolean="true|false")
 *   &lt;/Condition&gt;
 *   &lt;Action type="SecurityConfigurationElementAssignment" elementType="..." assign="true" tbuid="..."/&gt;
 * &lt;/Rule&gt;
 * </pre>
 */
public class Rule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name = "";
    private String description = "";
    private String causalInfo = "";
    private String conditionEvaluateExpressionName;
    private final List<String> conditionEvaluateExpressionParameters = new ArrayList<String>();
    private ExpectedResult conditionExpectedResult;
    private Action action;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    /** Why the rule recommends its action, for the user. */
    public String getCausalInfo() {
        return causalInfo;
    }

    public void setCausalInfo(String causalInfo) {
        this.causalInfo = causalInfo == null ? "" : causalInfo;
    }

    /** The name of the detection expression the condition evaluates. */
    public String getConditionEvaluateExpressionName() {
        return conditionEvaluateExpressionName;
    }

    public void setConditionEvaluateExpressionName(String conditionEvaluateExpressionName) {
        this.conditionEvaluateExpressionName = conditionEvaluateExpressionName;
    }

    /** The parameters of the expression, by index (a parameter may be null). */
    public List<String> getConditionEvaluateExpressionParameters() {
        return Collections.unmodifiableList(conditionEvaluateExpressionParameters);
    }

    /**
     * Sets the parameter at the index; the parameters before it that were not set are null.
     */
    public void addConditionEvaluateExpressionParameter(int index, String value) {
        if (index < 0) {
            throw new IllegalArgumentException("Negative parameter index " + index);
        }
        while (conditionEvaluateExpressionParameters.size() <= index) {
            conditionEvaluateExpressionParameters.add(null);
        }
        conditionEvaluateExpressionParameters.set(index, value);
    }

    public ExpectedResult getConditionExpectedResult() {
        return conditionExpectedResult;
    }

    public void setConditionExpectedResult(ExpectedResult conditionExpectedResult) {
        this.conditionExpectedResult = conditionExpectedResult;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    /**
     * The lowest manager version that can carry out the rule: that of its action's element type;
     * null when any can.
     */
    public Version getRequiredMinimumManagerVersion() {
        if (action instanceof SecurityConfigurationElementAssignmentAction) {
            SecurityConfigurationElementAssignmentAction.ElementType type = ((SecurityConfigurationElementAssignmentAction) action).getElementType();
            return type == null ? null : type.getMinimumManagerVersion();
        }
        return null;
    }

    /** A rule needs a detection expression and a valid action. */
    public void validate() throws ValidationException {
        if (conditionEvaluateExpressionName == null || conditionEvaluateExpressionName.trim().isEmpty()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.detectionRuleNoExpression"));
        }
        if (action == null) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.detectionRuleNoAction"));
        }
        action.validate();
    }

    public void toXML(XMLWriter writer) {
        writer.writeStartElement("Rule");
        writer.writeAttributeString("name", name);
        writer.writeAttributeString("description", description);
        writer.writeElementString("CausalInfo", causalInfo);
        writer.writeStartElement("Condition");
        writer.writeStartElement("Evaluate");
        writer.writeAttributeString("expression", conditionEvaluateExpressionName == null ? "" : conditionEvaluateExpressionName);
        for (int i = 0; i < conditionEvaluateExpressionParameters.size(); i++) {
            String p = conditionEvaluateExpressionParameters.get(i);
            writer.writeStartElement("Parameter");
            writer.writeAttributeString("index", String.valueOf(i));
            if (p == null) {
                writer.writeAttributeString("null", "true");
            } else {
                writer.writeString(p);
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
        if (conditionExpectedResult != null) {
            writer.writeStartElement("ExpectedResult");
            if (conditionExpectedResult.getExpectNull() != null) {
                writer.writeAttributeString("null", conditionExpectedResult.getExpectNull().toString());
            } else if (conditionExpectedResult.getExpectBoolean() != null) {
                writer.writeAttributeString("boolean", conditionExpectedResult.getExpectBoolean().toString());
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
        if (action != null) {
            action.toXML(writer);
        }
        writer.writeEndElement();
    }

    @Override
    public String toString() {
        return name;
    }
}
