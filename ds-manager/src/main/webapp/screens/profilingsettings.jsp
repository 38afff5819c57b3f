<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ProfilingSettingsBean,
 com.dranotix.commoncore.util.Pair" %><%
	ProfilingSettingsBean model = (ProfilingSettingsBean) request.getAttribute("model");
	String k = "profilingSettings.";
	List<Object> tenants = new ArrayList<Object>();
	for (Pair<String, String> tenant : model.getTenants()) {
		tenants.add(tenant.p1);
		tenants.add(tenant.p2);
	}
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<table>
<%= field("", check("profilingEnabled", model.isProfilingEnabled(), rm.getString(k + "profilingEnabled"))) %>
<%= field(rm.getString(k + "profileMethodsLongerThan"), number("profileMethodsLongerThan", model.getProfileMethodsLongerThan())) %>
<%= field(rm.getString(k + "profileMaintenanceJobsLongerThan"), number("profileMaintenanceJobsLongerThan", model.getProfileMaintenanceJobsLongerThan())) %>
<%= field(rm.getString(k + "tenant"), select("tenant", model.getTenant(), tenants.toArray())) %>
<%= field(rm.getString(k + "service"), select("service", model.getServices(), model.getService())) %>
<%= field(rm.getString(k + "component"), text("component", model.getComponent())) %>
<%= field("", check("dsJmxDataLoggingEnabled", model.isDSJmxDataLoggingEnabled(), rm.getString(k + "dsJmxDataLoggingEnabled"))) %>
<%= field("", check("platformJmxDataLoggingEnabled", model.isPlatformJmxDataLoggingEnabled(), rm.getString(k + "platformJmxDataLoggingEnabled"))) %>
<%= field(rm.getString(k + "dsJmxLogFileSize"), number("dsJmxLogFileSize", model.getJmxLogFileSize())) %>
<%= field(rm.getString(k + "dsJmxLogFileRotations"), number("dsJmxLogFileRotations", model.getJmxLogFileRotations())) %>
</table>
<p class="buttons"><%= button(PlatformResources.BUTTON_SAVE.getString(uiLocale), "SAVE", "") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
