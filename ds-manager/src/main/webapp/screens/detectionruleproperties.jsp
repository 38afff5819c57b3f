<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.DetectionRulePropertiesBean,
 com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction" %><%
	DetectionRulePropertiesBean model = (DetectionRulePropertiesBean) request.getAttribute("model");
	String k = DetectionRulePropertiesBean.SCREEN_SETTING_KEY;
	boolean locked = model.isLocked();
	String expectedNull = rm.getString(k + "expectedResult.null");
	String expectedNotNull = rm.getString(k + "expectedResult.notnull");
	String expectedTrue = rm.getString(k + "expectedResult.true");
	String expectedFalse = rm.getString(k + "expectedResult.false");
	String assignLabel = rm.getString(k + "actionType.assign");
	String unassignLabel = rm.getString(k + "actionType.unassign");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("detectionRuleID", model.getDetectionRuleID()) %>
<script>var checkInObjectType = 'DetectionRule', checkInObjectIDs = '<%= model.getDetectionRuleID() %>';</script>
<%= hidden("editorModeCommand", "") %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName(), locked)) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field(rm.getString(k + "causalInfo"), area("causalInfo", model.getCausalInfo())) %>
<%= field("", check("ruleDisabled", model.isRuleDisabled(), rm.getString(k + "ruleDisabled"))) %>
<%= field(rm.getString(k + "minimumManagerVersion"), text("minimumManagerVersion", model.getMinimumManagerVersion())) %>
<%= field(rm.getString(k + "detectionExpression"), select("detectionExpressionID", model.getDetectionExpressions(), "detectionExpressionID", "name", model.getDetectionExpressionID(), "")) %>
<%= field(rm.getString(k + "expressionParameters"), text("expressionParameters", model.getExpressionParameters())) %>
<%= field(rm.getString(k + "expectedResult"), select("expectedResult", model.getExpectedResult(), expectedNull, expectedNull, expectedNotNull, expectedNotNull, expectedTrue, expectedTrue, expectedFalse, expectedFalse)) %>
</table>
<fieldset><legend><%= h(rm.getString(k + "action")) %></legend>
<% for (DetectionRulePropertiesBean.DetectionRuleProvider<?> provider : DetectionRulePropertiesBean.getAllProviders()) {
	SecurityConfigurationElementAssignmentAction.ElementType type = provider.getElementType();
	String actionValue = provider.getActionTypeParameterValue();
	String assignOrUnassign = model.getAssignOrUnassign(type); %>
<div><%= radio("actionType", actionValue, actionValue.equals(model.getActionType()), provider.getAssignmentLabel(uiLocale)) %></div>
<table style="margin-left:20px">
<% if (provider.supportsExplicitUnassign()) { %>
<%= field("", select(DetectionRulePropertiesBean.getAssignOrUnassignParameter(type), assignOrUnassign, assignLabel, assignLabel, unassignLabel, unassignLabel)) %>
<% } else { %><%= hidden(DetectionRulePropertiesBean.getAssignOrUnassignParameter(type), assignLabel) %><% } %>
<%= field(provider.getSelectLabel(uiLocale), select(DetectionRulePropertiesBean.getTBUIDParameter(type), model.getAllLoadedRules(type), "TBUID", "name", model.getTBUID(type), provider.getSelectPrompt(uiLocale))) %>
</table>
<% } %>
</fieldset>
<%@ include file="/WEB-INF/jspf/editorbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
