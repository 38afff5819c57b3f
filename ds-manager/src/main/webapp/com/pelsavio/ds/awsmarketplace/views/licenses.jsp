<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.awsmarketplace.models.LicensesBean" %><%
	LicensesBean model = (LicensesBean) request.getAttribute("model");
	if (!model.showAC()) {
		pageContext.setAttribute("licensesNoAC", Boolean.TRUE);
	}
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<table>
<%= show(rm.getString("licenses.licenseMode"), model.getLicenseModeString()) %>
<% if (model.showSeatLimit()) { %><%= show(rm.getString("licenses.totalSeatLimit"), model.getTotalSeatLimit()) %><% } %>
</table>
<%@ include file="/WEB-INF/jspf/licenses.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
