<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.appcontrol.models.AppControlChangeMaintenanceModeBean" %><%
	AppControlChangeMaintenanceModeBean model = (AppControlChangeMaintenanceModeBean) request.getAttribute("model");
	int[] durations = { 0, 60, 180, 360, 720, 1440 };
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%= refreshOpener(model) %>
<%= hidden("ids", model.getIds()) %>
<%= hidden("opType", model.getOpType()) %>
<p><%= h(model.getTargetHost()) %></p>
<%	StringBuilder durationOptions = new StringBuilder();
	for (int d : durations) { durationOptions.append(option(d, rm.getString("appControl.maintenanceMode.duration." + d), d == 0)); } %>
<p><%= h(rm.getString("appControl.maintenanceMode.duration")) %> <select name="trustedUpdateModeDuration"><%= durationOptions %></select></p>
<p><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "") %> <%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
