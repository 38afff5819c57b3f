<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AlertsSummaryBean,
 com.dranotix.manager.core.db.Alert2,
 com.dranotix.manager.core.db.Alert2Host,
 com.dranotix.manager.core.db.view.LightHost,
 com.dranotix.manager.core.db.AlertTypeConfiguration,
 com.dranotix.manager.core.alerts.AlertState,
 com.dranotix.manager.core.alerts.alerttypes.AllAlertTypes,
 com.dranotix.commoncore.util.DateUtilities,
 com.pelsavio.ds.platform.objects.Resource,
 com.pelsavio.ds.platform.objects.alerts.AbstractAlertType" %><%
	AlertsSummaryBean model = (AlertsSummaryBean) request.getAttribute("model");
	Map<Integer, String> hostNames = new HashMap<Integer, String>();
	if (model.getHosts() != null) {
		for (LightHost host : model.getHosts()) {
			hostNames.put(host.getHostID(), host.getDisplayName());
		}
	}
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<p><%= h(rm.getString("alerts.summaryView")) %> |
 <a href="javascript:void(0)" onclick="saveAdministratorSetting('alerts.viewIndex','1',function(){window.location='AlertsList.screen';});"><%= h(rm.getString("alerts.listView")) %></a>
 | <%= openButton(rm.getString("alerts.configure"), "AlertConfiguration.screen") %></p>
<%= hostFilterBar(model, coreRM, model.showAllHosts(), model.showMyHosts(), "") %>
<div><%= h(rm.getString("alertsSummary.sort")) %>
<select onchange="post('CHANGEFILTER', this.value);">
<%= option("0", rm.getString("alertsSummary.sort.0"), !"1".equals(model.getSortIndex())) %>
<%= option("1", rm.getString("alertsSummary.sort.1"), "1".equals(model.getSortIndex())) %>
</select></div>
<% if (model.getList() == null || model.getList().isEmpty()) { %>
<p><%= h(PlatformResources.NO_ALERTS.getString(uiLocale)) %></p>
<% } else { for (Alert2 alert : model.getList()) {
	Integer id = alert.getAlert2ID();
	AbstractAlertType<?> alertType = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig((AlertTypeConfiguration) alert.getProperty(AlertState.PROPERTY_CONFIGURATION)); %>
<fieldset><legend><%= h(alertType == null ? "" : new Resource(alertType.getNamespace(), "alertTypes." + alertType.getKey() + ".name").getString(uiLocale)) %>
 (<%= h(alert.getTimeRaised() == null ? "" : DateUtilities.getDatetime(context, alert.getTimeRaised())) %>)</legend>
<div><%= model.getBindIDHtml(alert) %></div>
<div><%= hbr(alert.getSummaryDetail()) %></div>
<%	boolean anyHost = false;
	if (model.getAlertHosts() != null) {
		for (Alert2Host alertHost : model.getAlertHosts()) {
			if (!id.equals(alertHost.getAlert2ID()) || alertHost.getTimeResolved() != null) { continue; }
			anyHost = true;
			String name = hostNames.containsKey(alertHost.getHostID()) ? hostNames.get(alertHost.getHostID()) : String.valueOf(alertHost.getHostID()); %>
<div><%= check("host_" + alertHost.getHostID() + "_alert_" + id, false, name) %></div>
<%		}
	} %>
<p>
<% if (anyHost) { %>
<%= button(rm.getString("alertsSummary.dismissSelected"), "DISMISSSELECTEDHOSTS", id) %>
<%= button(rm.getString("alertsSummary.dismissAll"), "DISMISSALLHOSTS", id) %>
<% } %>
<%= button(rm.getString("alertsSummary.dismiss"), "DISMISSALERT", id) %>
<%= openButton(rm.getString("alertsSummary.view"), "AlertViewer.screen?alertID=" + id) %>
</p>
</fieldset>
<% } } %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
