<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.QuickSetupCleanupBean" %><%
	QuickSetupCleanupBean model = (QuickSetupCleanupBean) request.getAttribute("model");
	String k = "quickSetupCleanup.";
	List<com.dranotix.ui1.Datatable2Column> columns = Arrays.asList(
		column("customerAccountId", rm.getString(k + "column.accountId"), "text"),
		column("awsAlias", rm.getString(k + "column.alias"), "text"),
		column("crossAccountRoleArn", rm.getString(k + "column.role"), "text"));
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<p><%= h(rm.getString(k + "intro")) %></p>
<ui1:datatable2 id="mainTable" list="<%= model.getPotentiallyImpactedAccounts() %>" columns="<%= columns %>" idProperty="amazonAccountId" emptyText='<%= rm.getString(k + "empty") %>'/>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
