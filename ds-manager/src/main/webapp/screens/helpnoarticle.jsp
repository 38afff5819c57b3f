<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.HelpNoArticleBean" %><%
	HelpNoArticleBean model = (HelpNoArticleBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<p><%= h(rm.getString("helpNoArticle.message")) %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
