<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.AdvancedPayloadFilter2PropertiesBean,
 com.pelsavio.ds.network.db.PayloadFilter2" %><%
	AdvancedPayloadFilter2PropertiesBean model = (AdvancedPayloadFilter2PropertiesBean) request.getAttribute("model");
	String k = "payloadFilter2Properties.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("payloadFilter2ID", model.getPayloadFilter2ID()) %>
<script>var checkInObjectType = 'PayloadFilter2', checkInObjectIDs = '<%= model.getPayloadFilter2ID() %>';</script>
<%= hidden("editorModeCommand", "") %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field(rm.getString(k + "type"), select("type", model.getType(), PayloadFilter2.TYPE_CUSTOM, rm.getString(k + "type.custom"), PayloadFilter2.TYPE_SMART, rm.getString(k + "type.smart"),
	PayloadFilter2.TYPE_VULNERABILITY, rm.getString(k + "type.vulnerability"), PayloadFilter2.TYPE_EXPLOIT, rm.getString(k + "type.exploit"), PayloadFilter2.TYPE_HIDDEN, rm.getString(k + "type.hidden"),
	PayloadFilter2.TYPE_POLICY, rm.getString(k + "type.policy"), PayloadFilter2.TYPE_INFO, rm.getString(k + "type.info"))) %>
<%= field(rm.getString(k + "connectionType"), select("connectionTypeID", model.getConnectionTypes(), "connectionTypeID", "name", model.getConnectionTypeID(), null)) %>
<%= field(rm.getString(k + "priority"), select("priority", model.getPriority(), 0, "0", 1, "1", 2, "2", 3, "3", 4, "4")) %>
<%= field(rm.getString(k + "severity"), select("severity", model.getSeverity(), PayloadFilter2.SEVERITY_LOW, rm.getString(k + "severity.low"), PayloadFilter2.SEVERITY_MEDIUM, rm.getString(k + "severity.medium"),
	PayloadFilter2.SEVERITY_HIGH, rm.getString(k + "severity.high"), PayloadFilter2.SEVERITY_CRITICAL, rm.getString(k + "severity.critical"))) %>
<%= field("", check("passive", model.isPassive(), rm.getString(k + "passive")) + " " + check("disableLog", model.isDisableLog(), rm.getString(k + "disableLog"))
	+ " " + check("logPacketDrop", model.isLogPacketDrop(), rm.getString(k + "logPacketDrop")) + " " + check("logPacketModify", model.isLogPacketModify(), rm.getString(k + "logPacketModify"))
	+ " " + check("includePacketData", model.isIncludePacketData(), rm.getString(k + "includePacketData"))) %>
<%= field("", check("noIPS", model.getNoIPS(), rm.getString(k + "noIPS")) + " " + check("confidential", model.isConfidential(), rm.getString(k + "confidential"))
	+ " " + check("assignByDefault", model.isAssignByDefault(), rm.getString(k + "assignByDefault")) + " " + check("alertByDefault", model.isAlertByDefault(), rm.getString(k + "alertByDefault"))
	+ " " + check("requiresDependentAssignment", model.isRequiresDependentAssignment(), rm.getString(k + "requiresDependentAssignment"))
	+ " " + check("disableRecommendation", model.isDisableRecommendation(), rm.getString(k + "disableRecommendation"))
	+ " " + check("requiresConfiguration", model.getRequiresConfiguration(), rm.getString(k + "requiresConfiguration"))) %>
<%= field(rm.getString(k + "source"), text("source", model.getSource())) %>
<%= field(rm.getString(k + "minimumAgentVersion"), text("minimumAgentVersion", model.getMinimumAgentVersion())) %>
<%= field(rm.getString(k + "requiresTBUIDs"), text("requiresTBUIDs", model.getRequiresTBUIDs())) %>
<%= field(rm.getString(k + "tags"), text("tags", model.getTags())) %>
<%= field(rm.getString(k + "issued"), h(model.getCurrentPayloadFilterIssuedString())) %>
<%= field(rm.getString(k + "ruleXML"), area("ruleXML", model.getRuleXML())) %>
<%= field(rm.getString(k + "gDL"), area("gDL", model.getGDL())) %>
</table>
<fieldset><legend><%= h(rm.getString(k + "metadata")) %></legend>
<table>
<% for (int i = 0; i < AdvancedPayloadFilter2PropertiesBean.METADATA; i++) { %>
<tr><td><%= text("metadata_name_" + i, model.getMetadataName(i)) %></td><td><%= text("metadata_value_" + i, model.getMetadataValue(i)) %></td>
<td><%= check("metadata_userEditable_" + i, model.isMetadataUserEditable(i)) %></td></tr>
<% } %>
</table>
</fieldset>
<%@ include file="/WEB-INF/jspf/editorbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
