<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.CertificateListBean" %><%
	CertificateListBean model = (CertificateListBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<div class="toolbar"><%= openButton(rm.getString("certificateList.add"), "ImportWizard.screen?type=Certificate") %></div>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = null;
	String listKey = "certificateList";
	String listProperties = null;
	String listIdParameter = "certificateID";
	String listIdProperty = "certificateID";
	String[] listColumns = { "summaryHTML", "summaryOrigin", "certificateExpiry" };
	String[] listCommands = { "DELETE" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
