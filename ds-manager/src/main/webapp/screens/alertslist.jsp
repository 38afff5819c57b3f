<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AlertsListBean,
 com.dranotix.manager.core.alerts.AlertItem" %><%
	AlertsListBean model = (AlertsListBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<script type="text/javascript">
var alertViewerQueries = {};
<% if (model.getList() != null) { for (AlertItem item : model.getList()) { %>
alertViewerQueries[<%= js(item.getID()) %>] = <%= js("alertID=" + item.getAlertID() + "&hostID=" + item.getHostID() + "&administratorID=" + item.getAdministratorID()) %>;
<% } } %>
function openAlertViewer(id) {
	if (!id) { id = selectedIds().split(',')[0]; }
	if (id && alertViewerQueries[id]) { windowOpen('AlertViewer.screen?' + alertViewerQueries[id], 'AlertViewer', 700, 500); }
}
</script>
<p><a href="javascript:void(0)" onclick="saveAdministratorSetting('alerts.viewIndex','0',function(){window.location='AlertsSummary.screen';});"><%= h(rm.getString("alerts.summaryView")) %></a>
 | <%= h(rm.getString("alerts.listView")) %> | <%= openButton(rm.getString("alerts.configure"), "AlertConfiguration.screen") %></p>
<%= hostFilterBar(model, coreRM, model.showAllHosts(), model.showMyHosts(), "") %>
<div class="toolbar">
<%= scriptButton(rm.getString("alertsList.view"), "openAlertViewer();") %>
<%= confirmSelectedButton(rm.getString("alertsList.dismiss"), rm.getString("alertsList.dismiss.confirm"), "DISMISS", "mainTable") %>
</div>
<%= searchBar(model.getSearch(), rm, coreRM, "alertsList.column.", "") %>
<%= groupBySelect("mainTable", model.getGrouping(), coreRM, "alertSeverity", rm.getString("alertsList.column.alertSeverity"), "alertType", rm.getString("alertsList.column.alertType"), "alertTarget", rm.getString("alertsList.column.alertTarget")) %>
<%	List<com.dranotix.ui1.Datatable2Column> columns = Arrays.asList(
		column("icon", "", "icon"),
		column("alertTime", rm.getString("alertsList.column.alertTime"), "text"),
		column("alertSeverity", rm.getString("alertsList.column.alertSeverity"), "text"),
		column("alertType", rm.getString("alertsList.column.alertType"), "text"),
		column("alertTarget", rm.getString("alertsList.column.alertTarget"), "text"),
		column("alertDetail", rm.getString("alertsList.column.alertDetail"), "text")); %>
<ui1:datatable2 id="mainTable" list="<%= model.getList() %>" columns="<%= columns %>" sorting="<%= model.getSorting() %>" grouping="<%= model.getGrouping() %>"
 idProperty="ID" multiSelect="true" ondblclick="openAlertViewer('[ID]');" emptyText="<%= PlatformResources.NO_ALERTS.getString(uiLocale) %>"/>
<lt:pagingBar paging="<%= model.getPaging() %>" grouping="<%= model.getGrouping() %>"/>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
