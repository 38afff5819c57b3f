<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SecurityProfilesBean,
 com.dranotix.ui1.Datatable2Column" %><%
	SecurityProfilesBean model = (SecurityProfilesBean) request.getAttribute("model");
	List<Datatable2Column> columns = new ArrayList<Datatable2Column>();
	for (String property : new String[] { "name", "summaryDescription", "summaryAssignedHostCount" }) {
		if (model.isColumnVisible(property)) {
			columns.add(column(property, rm.getString("securityProfiles.column." + property), "text"));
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
<%= openButton(rm.getString("securityProfiles.import"), "ImportWizard.screen?type=SecurityProfile") %>
</div>
<ui1:menuTreeview id="policyTree" root="<%= model.getTreeRoot() %>" selected="<%= model.getTreeSelected() %>" showSelected="true" defaultOpen="true"/>
<ui1:datatable2 id="mainTable" list="<%= model.getList() %>" columns="<%= columns %>" idProperty="securityProfileID" multiSelect="true"
 ondblclick="windowOpen('PolicyEditor.screen?securityProfileID=[ID]','PolicyEditor_[ID]');" emptyText='<%= rm.getString("securityProfiles.empty") %>'/>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
