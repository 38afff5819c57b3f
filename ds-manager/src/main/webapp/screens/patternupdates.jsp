<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.PatternUpdatesBean" %><%
	PatternUpdatesBean model = (PatternUpdatesBean) request.getAttribute("model");
	String k = "patternUpdates.";
	List<com.dranotix.ui1.Datatable2Column> columns = Arrays.asList(
		column("name", rm.getString(k + "column.name"), "text"),
		column("platformName", rm.getString(k + "column.platform"), "text"),
		column("currentVer", rm.getString(k + "column.currentVer"), "text"),
		column("latestVer", rm.getString(k + "column.latestVer"), "text"),
		column("lastUpdateDate", rm.getString(k + "column.lastUpdate"), "text"),
		column("deployed", rm.getString(k + "column.deployed"), "number"));
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<% if (model.getNoRelay()) { %><p><%= h(rm.getString(k + "noRelay")) %></p><% } %>
<ui1:datatable2 id="mainTable" list="<%= model.getRelayPatternInfoList() %>" columns="<%= columns %>" idProperty="id" emptyText='<%= rm.getString(k + "empty") %>'/>
<p class="buttons"><%= openButton(rm.getString(k + "downloadPatterns"), "DownloadPatternsWizard.screen") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
