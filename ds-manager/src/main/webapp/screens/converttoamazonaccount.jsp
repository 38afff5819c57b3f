<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ConvertToAmazonAccountBean" %><%
	ConvertToAmazonAccountBean model = (ConvertToAmazonAccountBean) request.getAttribute("model");
	String k = "convertToAmazonAccount.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<% if (model.isPage(ConvertToAmazonAccountBean.PAGE_INTRO)) { %>
<p><%= h(rm.getString(k + "intro")) %></p>
<% } else if (model.isPage(ConvertToAmazonAccountBean.PAGE_PROGRESS)) { %>
<p><%= h(rm.getString(k + "progress")) %></p>
<p id="progress"></p>
<% } else if (model.isPage(ConvertToAmazonAccountBean.PAGE_RESULTS)) { %>
<p><%= h(model.isSuccess() ? rm.getString(k + "success") : model.getErrorMessage()) %></p>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
