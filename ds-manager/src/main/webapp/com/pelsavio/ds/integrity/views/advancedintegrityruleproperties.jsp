<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.integrity.models.AdvancedIntegrityRulePropertiesBean" %><%
	AdvancedIntegrityRulePropertiesBean model = (AdvancedIntegrityRulePropertiesBean) request.getAttribute("model");
	String k = "integrityRuleProperties.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("integrityRuleID", model.getIntegrityRuleID()) %>
<script>var checkInObjectType = 'IntegrityRule', checkInObjectIDs = '<%= model.getIntegrityRuleID() %>';</script>
<%= hidden("editorModeCommand", "") %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field(rm.getString(k + "type"), select("type", model.getType(), 1, rm.getString(k + "type.custom"), 2, rm.getString(k + "type.defined"))) %>
<%= field(rm.getString(k + "severity"), select("severity", model.getSeverity(), 1, rm.getString(k + "severity.low"), 2, rm.getString(k + "severity.medium"), 3, rm.getString(k + "severity.high"), 4, rm.getString(k + "severity.critical"))) %>
<%= field("", check("alertByDefault", model.isAlertByDefault(), rm.getString(k + "alertByDefault"))) %>
<%= field(rm.getString(k + "issued"), h(model.getCurrentIntegrityRuleIssuedString())) %>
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
<% for (int i = 0; i < AdvancedIntegrityRulePropertiesBean.METADATA; i++) { %>
<tr><td><%= text("metadata_name_" + i, model.getMetadataName(i)) %></td><td><%= text("metadata_value_" + i, model.getMetadataValue(i)) %></td>
<td><%= check("metadata_userEditable_" + i, model.isMetadataUserEditable(i)) %></td></tr>
<% } %>
</table>
</fieldset>
<%@ include file="/WEB-INF/jspf/editorbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
