<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ComponentVerBean" %><%
	ComponentVerBean model = (ComponentVerBean) request.getAttribute("model");
	List<com.dranotix.ui1.Datatable2Column> columns = new ArrayList<com.dranotix.ui1.Datatable2Column>();
	columns.add(column("name", rm.getString("componentVer.column.name"), "text"));
	columns.add(column("platformName", rm.getString("componentVer.column.platform"), "text"));
	if (model.isProductNameVisible()) { columns.add(column("productName", rm.getString("componentVer.column.product"), "text")); }
	columns.add(column("currentVer", rm.getString("componentVer.column.currentVersion"), "text"));
	columns.add(column("latestVer", rm.getString("componentVer.column.latestVersion"), "text"));
	columns.add(column("lastUpdateDate", rm.getString("componentVer.column.lastUpdate"), "text"));
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<ui1:datatable2 id="mainTable" list="<%= model.getComponentInfoList() %>" columns="<%= columns %>" idProperty="id" emptyText='<%= rm.getString("componentVer.empty") %>'/>
<p>
<% if (model.canComponentUpdate()) { %><%= button(rm.getString("componentVer.update"), "UPDATE_COMPONENT", "") %><% } %>
<% if (model.canComponentRollback()) { %><%= button(rm.getString("componentVer.rollback"), "ROLLBACK_COMPONENT", "") %><% } %>
</p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
