<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.DeepPacketInspectionBean,
 com.pelsavio.ds.network.models.SSLHostConfigurationsBean" %><%
	DeepPacketInspectionBean model = (DeepPacketInspectionBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/settings.jspf" %>
<% if (model.getNetworkDriverModeMessageSetting() != null && model.getNetworkDriverModeMessageSetting().length() > 0) { %>
<p><%= h(model.getNetworkDriverModeMessagePreSetting()) %> <%= h(model.getNetworkDriverModeMessageSetting()) %> <%= h(model.getNetworkDriverModeMessagePostSetting()) %></p>
<% } %>
<% if (model.isForHost() || model.isForSecurityProfile()) { %>
<p><%= h(rm.getString("deepPacketInspection.inlineMode")) %>
<%= select("dpiInlineMode", model.getEffectiveDPIInlineMode(), 0, rm.getString("deepPacketInspection.inlineMode.prevent"), 1, rm.getString("deepPacketInspection.inlineMode.detect")) %>
(<%= h(model.getInheritedStateString()) %>)</p>
<% } %>
<%@ include file="/WEB-INF/jspf/feature.jspf" %>
<p><a href="<%= h(model.getEventsViewPath()) %>" target="_blank"><%= h(rm.getString("deepPacketInspection.events")) %></a></p>
<p><%= scriptButton(rm.getString("deepPacketInspection.sslHostConfigurations"), "windowOpenScreen(" + js(model.namespace.getNamespace()) + ",'SSLHostConfigurations',"
	+ js(model.isForHost() ? "hostID=" + model.getHostID() : "securityProfileID=" + model.getSecurityProfileID()) + ",true,"
	+ SSLHostConfigurationsBean.DIALOG_DEFAULT_WIDTH + "," + SSLHostConfigurationsBean.DIALOG_DEFAULT_HEIGHT + ");") %></p>
<iframe src="<%= h(model.getRulesViewPath()) %>" style="width:100%;height:60vh;border:0" title=""></iframe>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
