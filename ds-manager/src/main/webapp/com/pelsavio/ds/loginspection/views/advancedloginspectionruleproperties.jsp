<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.loginspection.models.AdvancedLogInspectionRulePropertiesBean" %><%
	AdvancedLogInspectionRulePropertiesBean model = (AdvancedLogInspectionRulePropertiesBean) request.getAttribute("model");
	String k = "logInspectionRuleProperties.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("logInspectionRuleID", model.getLogInspectionRuleID()) %>
<script>var checkInObjectType = 'LogInspectionRule', checkInObjectIDs = '<%= model.getLogInspectionRuleID() %>';</script>
<%= hidden("editorModeCommand", "") %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field(rm.getString(k + "type"), select("type", model.getType(), 1, rm.getString(k + "type.custom"), 2, rm.getString(k + "type.defined"))) %>
<%= field("", check("alertByDefault", model.isAlertByDefault(), rm.getString(k + "alertByDefault")) + " " + check("requiresDependentAssignment", model.isRequiresDependentAssignment(), rm.getString(k + "requiresDependentAssignment"))) %>
<%= field(rm.getString(k + "requiresTBUIDs"), text("requiresTBUIDs", model.getRequiresTBUIDs())) %>
<%= field(rm.getString(k + "fileXML"), area("fileXML", model.getFileXML())) %>
<%= field(rm.getString(k + "issued"), h(model.getCurrentLogInspectionRuleIssuedString())) %>
<%= field("", check("confidential", model.isConfidential(), rm.getString(k + "confidential")) + " " + check("requiresConfiguration", model.getRequiresConfiguration(), rm.getString(k + "requiresConfiguration"))) %>
<%= field(rm.getString(k + "source"), text("source", model.getSource())) %>
<%= field(rm.getString(k + "minimumAgentVersion"), text("minimumAgentVersion", model.getMinimumAgentVersion())) %>
<%= field(rm.getString(k + "minimumManagerVersion"), text("minimumManagerVersion", model.getMinimumManagerVersion())) %>
<%= field(rm.getString(k + "tags"), text("tags", model.getTags())) %>
<%= field(rm.getString(k + "ruleXML"), area("ruleXML", model.getRuleXML())) %>
<%= field(rm.getString(k + "gDL"), area("gDL", model.getGDL())) %>
</table>
<fieldset><legend><%= h(rm.getString(k + "metadata")) %></legend>
<table>
<% for (int i = 0; i < AdvancedLogInspectionRulePropertiesBean.METADATA; i++) { %>
<tr><td><%= text("metadata_name_" + i, model.getMetadataName(i)) %></td><td><%= text("metadata_value_" + i, model.getMetadataValue(i)) %></td>
<td><%= check("metadata_userEditable_" + i, model.isMetadataUserEditable(i)) %></td></tr>
<% } %>
</table>
</fieldset>
<%@ include file="/WEB-INF/jspf/editorbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
