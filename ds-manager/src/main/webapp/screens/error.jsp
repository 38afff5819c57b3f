<%@ include file="/WEB-INF/jspf/page.jspf" %><%--
  The screen servlet shows this page when the screen cannot be shown: a name that is not a screen,
  a postback without the session's rID, or a model that failed (its custom message, if any).
--%><%
	Object customMessage = request.getAttribute("__ModelExceptionCustomErrorMessage");
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<title><%= h(coreRM.getString("error.title")) %></title>
<link rel="stylesheet" type="text/css" href="styles/common.css"/>
<script type="text/javascript" src="scripts/common.js"></script>
</head>
<body>
<h1><%= h(coreRM.getString("error.title")) %></h1>
<p><%= h(coreRM.getString("error.message")) %></p>
<% if (customMessage != null) { %>
<p class="alert-message error"><%= h(customMessage) %></p>
<% } %>
<p><a href="Application.screen" target="_top"><%= h(coreRM.getString("error.returnToApplication")) %></a></p>
</body>
</html>
