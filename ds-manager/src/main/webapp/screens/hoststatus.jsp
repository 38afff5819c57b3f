<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/hoststatus.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.objects.IHostStatusProvider" %><%--
  A computer's protection status. Shown as the HostStatus screen and included, as a fragment, by
  the HostGeneralStatus RPC (whose model is not a screen).
--%><%
	Object modelObject = request.getAttribute("model");
	IHostStatusProvider provider = (IHostStatusProvider) modelObject;
	Locale statusLocale = provider.getContext() != null ? provider.getContext().getLocale() : uiLocale;
	String statusHtml = hostStatusHtml(provider.getHostStatus(), provider.getContext(), statusLocale, coreRM);
	if (modelObject instanceof ScreenBean) {
		ScreenBean model = (ScreenBean) modelObject;
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<title><%= h(model.getTitle()) %></title>
<link rel="stylesheet" type="text/css" href="styles/common.css"/>
<script type="text/javascript" src="scripts/common.js"></script>
</head>
<body onload="<%= h(model.getOnload()) %>">
<%= statusHtml %>
</body>
</html>
<% } else { %><%= statusHtml %><% } %>
