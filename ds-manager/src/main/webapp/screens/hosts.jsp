<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.HostsBean,
 com.dranotix.manager.webclient.screens.HostsBeanColumn,
 com.dranotix.manager.webclient.screens.HostsBeanCommand,
 com.dranotix.manager.webclient.screens.HostsBeanToolbarItem,
 com.dranotix.manager.core.db.Host,
 com.dranotix.ui1.Datatable2Column" %><%
	HostsBean model = (HostsBean) request.getAttribute("model");
	List<Datatable2Column> columns = new ArrayList<Datatable2Column>();
	List<String> groupable = new ArrayList<String>();
	for (HostsBeanColumn<Host> c : HostsBean.getColumns()) {
		if (!model.isColumnVisible(c.getColumnName())) {
			continue;
		}
		Datatable2Column column = column(c.getColumnName(), c.getText(model.locale), c.getColumnType().getTypeForDataTable());
		column.setSortable(c.isSortable());
		column.setAlign(c.getAlign());
		column.setTooltipProperty(c.getTooltipProperty());
		columns.add(column);
		if (c.isSortable() && c.getColumnType() == HostsBeanColumn.ColumnType.TEXT) {
			groupable.add(c.getColumnName());
			groupable.add(c.getText(model.locale));
		}
	}
	String groupQuery = model.getHostGroupID() != null ? "hostGroupID=" + model.getHostGroupID() : "";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<%= hidden("smartFolderID", model.getSmartFolderID()) %>
<%= hidden("exportOption", "") %>
<% if (model.isWarnDownlevelAgents()) { %><div class="alert-message warning"><%= h(rm.getString("hosts.downlevelAgents")) %></div><% } %>
<div class="toolbar">
<%= scriptButton(rm.getString("hosts.add"), "windowOpen('NewHostWizard.screen" + (groupQuery.isEmpty() ? "" : "?" + groupQuery) + "','NewHostWizard',700,500);") %>
<% if (model.isAllowHostDiscovery()) { %><%= scriptButton(rm.getString("hosts.discover"), "windowOpen('DiscoverHosts.screen" + (groupQuery.isEmpty() ? "" : "?" + groupQuery) + "','DiscoverHosts',500,450);") %><% } %>
<%= openSelectedButton(rm.getString("hosts.details"), "ComputerEditor.screen", "hostID") %>
<%= scriptButton(rm.getString("hosts.delete"), "doPostForSelectedHosts('DELETE'," + js(rm.getString("hosts.delete.confirm")) + ");") %>
<%= scriptButton(rm.getString("hosts.assignPolicy"), "doOpenModalDialog('AssignSecurityProfile.screen',500,500);") %>
<%= scriptButton(rm.getString("hosts.moveToGroup"), "doOpenModalDialog('MoveToHostGroup.screen',500,500);") %>
<% if (model.isRelayVisible()) { %><%= scriptButton(rm.getString("hosts.assignRelayGroup"), "doOpenModalDialog('AssignRelayList.screen',500,400);") %><% } %>
<%= scriptButton(rm.getString("hosts.assignAssetImportance"), "doOpenModalDialog('AssignHostAssetImportance.screen',500,400);") %>
<% if (model.isDirectoryGroup() || model.isVirtualGroup() || model.isCloudProviderGroup() || model.isExternalGroup()) { %>
<%= button(rm.getString("hosts.synchronize"), "SYNC", "") %>
<% } %>
<%= exportButtons(coreRM, "EXPORT") %>
<%= columnsButton(coreRM, model.getSettingKey(), model.getSettingColumnNames(), model.getDisplayColumnNames()) %>
</div>
<div class="toolbar">
<% for (HostsBeanCommand command : HostsBeanCommand.getCommands()) {
	if (command.isConfigurable() && command.getViewPage() != null && command.getViewSize() != null) { %>
<%= scriptButton(command.getMenuText() != null ? command.getMenuText().getString(model.locale) : rm.getString("hosts.command." + command.getCommandId()),
	"doOpenModalDialog(" + js(command.getViewPage().getEffectivePath()) + "," + command.getViewSize().getWidth() + "," + command.getViewSize().getHeight() + ");") %>
<%	} else if (command.isPostBack() && command.getPostBackCommand() != null && !"DELETE".equals(command.getPostBackCommand())) { %>
<%= scriptButton(command.getMenuText() != null ? command.getMenuText().getString(model.locale) : rm.getString("hosts.command." + command.getCommandId()),
	"doPostForSelectedHosts(" + js(command.getPostBackCommand()) + "," + command.getJavascriptEncodedConfirmMessage(model.locale) + ");") %>
<%	} else if (command.showInMenuAsView() && command.getViewPage() != null) {
		// the view pages (the events and logs lists) take the computer as their host filter: 3, one computer %>
<%= openSelectedButton(command.getMenuText() != null ? command.getMenuText().getString(model.locale) : rm.getString("hosts.command." + command.getCommandId()),
	command.getViewPage().getEffectivePath() + (command.getViewPage().getEffectivePath().contains("?") ? "&" : "?") + "hostFilter=3", "hostFilterHostID") %>
<%	}
} %>
<% for (HostsBeanToolbarItem item : model.getToolbarItems()) { %>
<%= scriptButton(item.getText() == null ? item.getId() : item.getText().getString(model.locale), item.getOnClick()) %>
<% } %>
</div>
<% if (model.getHostGroupID() != null || model.getSmartFolderID() != null) { %>
<div><%= h(rm.getString("hosts.show")) %>
<select onchange="post('CHANGEFILTER', this.value);">
<%= option("false", rm.getString("hosts.showGroupOnly"), !model.isAll()) %>
<%= option("true", rm.getString("hosts.showGroupAndSubgroups"), model.isAll()) %>
</select></div>
<% } %>
<%= searchBar(model.getSearch(), rm, coreRM, "hosts.column.", "RESETPAGING") %>
<%= groupBySelect("mainTable", model.getGrouping(), coreRM, groupable.toArray(new String[0])) %>
<ui1:datatable2 id="mainTable" list="<%= model.getList() %>" columns="<%= columns %>" sorting="<%= model.getSorting() %>" grouping="<%= model.getGrouping() %>"
 idProperty="hostID" multiSelect="true" ondblclick="windowOpen('ComputerEditor.screen?hostID=[ID]','ComputerEditor_[ID]');" emptyText='<%= rm.getString("hosts.noComputers") %>'/>
<lt:pagingBar paging="<%= model.getPaging() %>" grouping="<%= model.getGrouping() %>"/>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
