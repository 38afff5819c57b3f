<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ScanCachePolicyObjectPropertiesBean" %><%
	ScanCachePolicyObjectPropertiesBean model = (ScanCachePolicyObjectPropertiesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("scanCachePolicyObjectID", model.getCachePolicyObjectID()) %>
<table>
<%= field(rm.getString("scanCachePolicyObjectProperties.name"), text("name", model.getName())) %>
<%= field(rm.getString("scanCachePolicyObjectProperties.description"), area("description", model.getDescription())) %>
<%= field(rm.getString("scanCachePolicyObjectProperties.expiryTime"), select("expiryTime", model.getExpiryTimeOptions(), "value", "displayString",
	model.getCachePolicyExpiryTime() == null ? null : model.getCachePolicyExpiryTime().getValue(), null)) %>
<%= field("", check("useUSN", model.getUseUniversalSerialNumber(), rm.getString("scanCachePolicyObjectProperties.useUSN"))) %>
<%= field(rm.getString("scanCachePolicyObjectProperties.includedScanFileList"), area("includedScanFileList", model.getIncludedScanFileList())) %>
<%= field(rm.getString("scanCachePolicyObjectProperties.excludedScanFileList"), area("excludedScanFileList", model.getExcludedScanFileList())) %>
</table>
<% if (!model.isNew()) { %><%= usedBy(coreRM, model.getReferringObjects(), model.getSecurityProfiles(), model.getHosts(), model.getSettingsList()) %><% } %>
<%= saveButtons(uiLocale, true) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
