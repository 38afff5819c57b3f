<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.PacketFiltersBean" %><%
	PacketFiltersBean model = (PacketFiltersBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%@ include file="/WEB-INF/jspf/assign.jspf" %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "packetFilters";
	String listProperties = "com.pelsavio.ds.network--PacketFilterProperties.screen";
	String listIdParameter = "packetFilterID";
	String listIdProperty = "packetFilterID";
	String[] listColumns = model.isAssigning() ? new String[] { "controlCheck", "name", "summaryActionType", "summaryPriority", "summaryDirection", "summaryProtocol", "summarySourceIP", "summarySourcePort", "summaryDestinationIP", "summaryDestinationPort", "alertIcon", "summaryRuleContext" } : new String[] { "name", "summaryDescription", "summaryActionType", "summaryPriority", "summaryDirection", "summaryProtocol", "summarySourceIP", "summarySourcePort", "summaryDestinationIP", "summaryDestinationPort", "alertIcon", "summaryRuleContext" };
	String[] listCommands = new String[] { "DUPLICATE", "DELETE", "ALERTONANYHOST", "DONOTALERT", "ENABLELOGGING", "DISABLELOGGING" };
	pageContext.setAttribute("listNewId", "0");
	if (model.isAssigning()) {
		pageContext.setAttribute("listOpen", "com.pelsavio.ds.network--PacketFilterOverride.screen?" + model.getAssignQuery());
	}
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
