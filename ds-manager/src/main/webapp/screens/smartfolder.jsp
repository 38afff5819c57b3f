<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SmartFolderBean" %><%
	SmartFolderBean model = (SmartFolderBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<% if (model.canCreateSmartFolders()) { %><p><%= openButton(rm.getString("smartFolder.new"), "SmartFolderBuilder.screen") %></p><% } %>
<iframe src="SmartFolderList.screen" style="width:100%;height:80vh;border:0" title=""></iframe>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
