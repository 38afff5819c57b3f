<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.appcontrol.models.AppControlBean" %><%
	AppControlBean model = (AppControlBean) request.getAttribute("model");
	int[] durations = { 0, 60, 180, 360, 720, 1440 };
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/settings.jspf" %>
<% if (model.isForHost() || model.isForSecurityProfile()) { %>
<div><%= check("inheritWhitelistMode", model.isWhitelistModeInherited(), rm.getString("appControl.inheritWhitelistMode")) %></div>
<% } %>
<% if (model.isForHost()) { %>
<fieldset><legend><%= h(rm.getString("appControl.maintenanceMode")) %></legend>
<p><%= h(model.getTrustedUpdateModeStatusString()) %></p>
<%	StringBuilder durationOptions = new StringBuilder();
	durationOptions.append(option(-1, rm.getString("appControl.maintenanceMode.off"), false));
	for (int d : durations) { durationOptions.append(option(d, rm.getString("appControl.maintenanceMode.duration." + d), d == 0)); } %>
<select name="trustedUpdateModeDuration"><%= durationOptions %></select>
<%= button(rm.getString(model.getTrustedModeStateChangeButtonStringKey()), "MAINTENANCE_MODE_STATE_CHANGE", "") %>
</fieldset>
<% } %>
<%@ include file="/WEB-INF/jspf/feature.jspf" %>
<p><a href="<%= h(model.getEventsViewPath()) %>" target="_blank"><%= h(rm.getString("appControl.events")) %></a></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
