<%@ include file="/WEB-INF/jspf/page.jspf" %><%--
  Shown when the screen is turned off (feature "screen.<Name>").
--%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<title><%= h(coreRM.getString("disabled.title")) %></title>
<link rel="stylesheet" type="text/css" href="styles/common.css"/>
<script type="text/javascript" src="scripts/common.js"></script>
</head>
<body>
<h1><%= h(coreRM.getString("disabled.title")) %></h1>
<p><%= h(coreRM.getString("disabled.message")) %></p>
<p><a href="Application.screen" target="_top"><%= h(coreRM.getString("error.returnToApplication")) %></a></p>
</body>
</html>
