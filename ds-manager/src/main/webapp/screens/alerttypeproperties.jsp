<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AlertTypePropertiesBean" %><%
	AlertTypePropertiesBean model = (AlertTypePropertiesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("alertTypeID", model.getAlertTypeConfigurationID()) %>
<table>
<%= show(rm.getString("alertTypeProperties.name"), model.getSummaryName()) %>
<%= field(rm.getString("alertTypeProperties.description"), hbr(model.getSummaryDescription())) %>
<%= field("", radio("alertOn", "true", model.isAlertOn(), rm.getString("alertTypeProperties.on")) + " " + radio("alertOn", "false", !model.isAlertOn(), rm.getString("alertTypeProperties.off"))) %>
<%= field(rm.getString("alertTypeProperties.severity"), select("severity", model.getSeverity(), 0, rm.getString("alertTypeProperties.severity.warning"), 1, rm.getString("alertTypeProperties.severity.critical"))) %>
<% if (model.isShowAlertAlways()) { %><%= field("", check("alertAlways", model.isAlertAlways(), rm.getString("alertTypeProperties.alertAlways"))) %><% } %>
<%= field("", check("notifyStart", model.isNotifyStart(), rm.getString("alertTypeProperties.notifyStart"))) %>
<%= field("", check("notifyChange", model.isNotifyChange(), rm.getString("alertTypeProperties.notifyChange"))) %>
<%= field("", check("notifyEnd", model.isNotifyEnd(), rm.getString("alertTypeProperties.notifyEnd"))) %>
</table>
<%= saveButtons(uiLocale, true) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
