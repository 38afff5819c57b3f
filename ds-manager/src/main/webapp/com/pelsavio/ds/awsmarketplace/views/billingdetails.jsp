<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.awsmarketplace.models.BillingDetailsBean,
 com.pelsavio.ds.awsmarketplace.db.MeteredBillingData" %><%
	BillingDetailsBean model = (BillingDetailsBean) request.getAttribute("model");
	String k = "meteredbillingdetails.";
	MeteredBillingData data = model.getMeteredBillingData();
	List<com.dranotix.ui1.Datatable2Column> columns = Arrays.asList(
		column("hostDisplayName", rm.getString(k + "column.hostDisplayName"), "text"),
		column("hostInstanceType", rm.getString(k + "column.hostInstanceType"), "text"));
	for (com.dranotix.ui1.Datatable2Column c : columns) {
		c.setSortable(true);
	}
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("meteredBillingDataID", model.getMeteredBillingDataID()) %>
<% if (data != null) { %>
<table>
<%= show(rm.getString(k + "intervalEnding"), data.getSummaryIntervalEnding()) %>
<%= show(rm.getString(k + "variant"), data.getSummaryVariant()) %>
<%= show(rm.getString(k + "quantity"), data.getQuantity()) %>
<%= show(rm.getString(k + "billedState"), data.getSummaryBilledState()) %>
</table>
<% } %>
<ui1:datatable2 id="mainTable" list="<%= model.getBilledHostDetails() %>" columns="<%= columns %>" sorting="<%= model.getSorting() %>" idProperty="hostID" emptyText='<%= rm.getString(k + "empty") %>'/>
<p class="buttons"><%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
