<%@ include file="/WEB-INF/jspf/page.jspf" %><%--
  Shown when the model refused the request for lack of rights.
--%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<title><%= h(coreRM.getString("permissionDenied.title")) %></title>
<link rel="stylesheet" type="text/css" href="styles/common.css"/>
<script type="text/javascript" src="scripts/common.js"></script>
</head>
<body>
<h1><%= h(coreRM.getString("permissionDenied.title")) %></h1>
<p><%= h(coreRM.getString("permissionDenied.message")) %></p>
<p><a href="Application.screen" target="_top"><%= h(coreRM.getString("error.returnToApplication")) %></a></p>
</body>
</html>
