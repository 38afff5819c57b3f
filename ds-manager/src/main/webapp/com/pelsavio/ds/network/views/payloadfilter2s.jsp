<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.PayloadFilter2sBean,
 com.pelsavio.ds.network.models.ConnectionTypesBean,
 com.pelsavio.ds.network.models.ConnectionTypeOverrideBean,
 com.pelsavio.ds.network.models.ConnectionTypePropertiesBean" %><%
	PayloadFilter2sBean model = (PayloadFilter2sBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%@ include file="/WEB-INF/jspf/assign.jspf" %>
<script type="text/javascript">
/* An application type group's double-click: the application type, in a list shown inside an editor its override. */
function doOpenConnectionType(id) {
<% if (model.isAssigning()) { %>
	windowOpen(<%= js("com.pelsavio.ds.network--ConnectionTypeOverride.screen?" + model.getAssignQuery() + "&connectionTypeID=") %> + id, 'ConnectionTypeOverride', <%= ConnectionTypeOverrideBean.DIALOG_DEFAULT_WIDTH %>, <%= ConnectionTypeOverrideBean.DIALOG_DEFAULT_HEIGHT %>);
<% } else { %>
	windowOpen('com.pelsavio.ds.network--ConnectionTypeProperties.screen?connectionTypeID=' + id, 'ConnectionTypeProperties', <%= ConnectionTypePropertiesBean.getWidth(rm) %>, <%= ConnectionTypePropertiesBean.DIALOG_DEFAULT_HEIGHT %>);
<% } %>
}
</script>
<p><%= scriptButton(rm.getString("payloadFilter2s.connectionTypes"), "windowOpen(" + js("com.pelsavio.ds.network--ConnectionTypes.screen" + (model.isAssigning() ? "?" + model.getAssignQuery() : "")) + ",'ConnectionTypes',"
	+ ConnectionTypesBean.DIALOG_DEFAULT_WIDTH + "," + ConnectionTypesBean.DIALOG_DEFAULT_HEIGHT + ");") %></p>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = model.getSearch();
	String listKey = "payloadFilter2s";
	String listProperties = "com.pelsavio.ds.network--PayloadFilter2Properties.screen";
	String listIdParameter = "payloadFilter2ID";
	String listIdProperty = "payloadFilter2ID";
	String[] listColumns = model.isAssigning() ? new String[] { "controlCheck", "fullName", "summaryConnectionType", "summaryPriority", "summarySeverityHTML", "summaryMode", "summaryType", "summaryCVE", "summaryIssued", "alertIcon" } : new String[] { "fullName", "summaryDescription", "summaryConnectionType", "summaryPriority", "summarySeverityHTML", "summaryMode", "summaryType", "summaryCVE", "summaryIssued", "version", "alertIcon" };
	String[] listCommands = new String[] { "DUPLICATE", "DELETE", "EXPORT", "ALERTONANYHOST", "DONOTALERT", "ENABLELOGGING", "DISABLELOGGING", "DETECTONLYMODE", "PREVENTMODE" };
	pageContext.setAttribute("listNewId", "0");
	if (model.isAssigning()) {
		pageContext.setAttribute("listOpen", "com.pelsavio.ds.network--PayloadFilter2Override.screen?" + model.getAssignQuery());
	}
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
