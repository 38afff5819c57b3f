<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.EventsMenuBean" %><%
	EventsMenuBean model = (EventsMenuBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/menu.jspf" %><%@ include file="/WEB-INF/jspf/menuend.jspf" %>
