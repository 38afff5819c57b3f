<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.MenuBean" %><%
	MenuBean model = (MenuBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/menu.jspf" %><%@ include file="/WEB-INF/jspf/menuend.jspf" %>
