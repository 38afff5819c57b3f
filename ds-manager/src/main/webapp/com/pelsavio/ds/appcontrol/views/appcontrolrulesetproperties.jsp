<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.appcontrol.models.AppControlRulesetPropertiesBean,
 com.pelsavio.ds.appcontrol.db.AppControlRuleset" %><%
	AppControlRulesetPropertiesBean model = (AppControlRulesetPropertiesBean) request.getAttribute("model");
	String k = "appControlRulesetProperties.";
	AppControlRuleset ruleset = model.getRuleset();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("rulesetID", model.getRulesetID()) %>
<%= hidden("dataGUID", model.getDataGUID()) %>
<table>
<%= field(rm.getString(k + "name"), text("name", ruleset.getName(), !model.canEdit())) %>
<%= field(rm.getString(k + "description"), area("description", ruleset.getDescription())) %>
<%= show(rm.getString(k + "type"), ruleset.getSummaryType()) %>
<%= show(rm.getString(k + "created"), ruleset.getSummaryCreated()) %>
<%= show(rm.getString(k + "lastUpdated"), ruleset.getSummaryLastUpdated()) %>
</table>
<fieldset><legend><%= h(rm.getString(k + "rules")) %></legend>
<iframe id="rulesFrame" name="rulesFrame" src="<%= h(model.getRulesViewPath()) %>" width="100%" height="400" frameborder="0"></iframe>
</fieldset>
<%= usedBy(coreRM, null, model.getSecurityProfiles(), model.getHosts(), null) %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
