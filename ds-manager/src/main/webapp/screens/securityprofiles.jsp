<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SecurityProfilesBean,
 com.dranotix.manager.webclient.screens.HostsBeanColumn,
 com.dranotix.manager.core.db.SecurityProfile,
 com.dranotix.ui1.Datatable2Column" %><%
	SecurityProfilesBean model = (SecurityProfilesBean) request.getAttribute("model");
	List<Datatable2Column> columns = new ArrayList<Datatable2Column>();
	for (HostsBeanColumn<SecurityProfile> c : SecurityProfilesBean.getColumns()) {
		if (model.isColumnVisible(c.getColumnName())) {
			Datatable2Column column = column(c.getColumnName(), c.getText(model.locale), c.getColumnType().getTypeForDataTable());
			column.setAlign(c.getAlign());
			column.setTooltipProperty(c.getTooltipProperty());
			columns.add(column);
		}
	}
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("exportOption", "") %>
<div class="toolbar">
<%= openButton(rm.getString("securityProfiles.new"), "SecurityProfileWizard.screen") %>
<%= scriptButton(rm.getString("securityProfiles.newChild"), "openForSelected('SecurityProfileWizard.screen','parentProfileID','mainTable',true);") %>
<%= openSelectedButton(rm.getString("securityProfiles.details"), "PolicyEditor.screen", "securityProfileID") %>
<%= selectedButton(rm.getString("securityProfiles.duplicate"), "DUPLICATE", "mainTable") %>
<%= confirmSelectedButton(rm.getString("securityProfiles.delete"), rm.getString("securityProfiles.delete.confirm"), "DELETE", "mainTable") %>
<%= exportButtons(coreRM, "EXPORT") %>
<%= columnsButton(coreRM, model.getSettingKey(), model.getSettingColumnNames(), model.getDisplayColumnNames()) %>
<%= openButton(rm.getString("securityProfiles.import"), "ImportWizard.screen?type=SecurityProfile") %>
</div>
<ui1:menuTreeview id="policyTree" root="<%= model.getTreeRoot() %>" selected="<%= model.getTreeSelected() %>" showSelected="true" defaultOpen="true"/>
<ui1:datatable2 id="mainTable" list="<%= model.getList() %>" columns="<%= columns %>" idProperty="securityProfileID" multiSelect="true"
 ondblclick="windowOpen('PolicyEditor.screen?securityProfileID=[ID]','PolicyEditor_[ID]');" emptyText='<%= rm.getString("securityProfiles.empty") %>'/>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
