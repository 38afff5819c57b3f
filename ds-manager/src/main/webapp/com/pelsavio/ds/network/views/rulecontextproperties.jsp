<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.RuleContextPropertiesBean" %><%
	RuleContextPropertiesBean model = (RuleContextPropertiesBean) request.getAttribute("model");
	List<List<?>> referring = new ArrayList<List<?>>();
	if (model.getPacketFilters() != null) { referring.add(model.getPacketFilters()); }
	if (model.getPayloadFilters() != null) { referring.add(model.getPayloadFilters()); }
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("ruleContextID", model.getRuleContextID()) %>
<table>
<%= field(rm.getString("ruleContextProperties.name"), text("name", model.getName())) %>
<%= field(rm.getString("ruleContextProperties.description"), area("description", model.getDescription())) %>
<%= field("", check("enableOnDomainStatus", model.getEnableOnDomainStatus(), rm.getString("ruleContextProperties.enableOnDomainStatus"))) %>
<%= field("", check("ON_DOMAIN_STATUS_DIRECT", model.getAppliesForLocal(), rm.getString("ruleContextProperties.direct"))) %>
<%= field("", check("ON_DOMAIN_STATUS_REMOTE", model.getAppliesForRemote(), rm.getString("ruleContextProperties.remote"))) %>
<%= field("", check("ON_DOMAIN_STATUS_NOT_CONNECTED", model.getAppliedForNotConnected(), rm.getString("ruleContextProperties.notConnected"))) %>
<%= field("", check("ON_DOMAIN_STATUS_NOT_CONNECTED_NO_INTERNET", model.getAppliedForNotConnectedNoInternet(), rm.getString("ruleContextProperties.notConnectedNoInternet"))) %>
<%= field("", check("applyToLockedInterfaces", model.getApplyToLockedInterfaces(), rm.getString("ruleContextProperties.applyToLockedInterfaces"))) %>
<% if (model.showRuleXMLTab()) { %>
<%= field(rm.getString("ruleContextProperties.ruleXML"), area("ruleXML", model.getRuleXML())) %>
<% } else { %>
<%= hidden("ruleXML", model.getRuleXML()) %>
<% } %>
<%= show(rm.getString("ruleContextProperties.minimumAgentVersion"), model.getSummaryMinimumAgentVersion()) %>
</table>
<% if (!model.isNew()) { %><%= usedBy(coreRM, referring, model.getSecurityProfiles(), model.getHosts(), null) %><% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
