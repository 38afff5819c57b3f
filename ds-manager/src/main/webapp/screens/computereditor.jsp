<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ComputerEditorBean" %><%
	ComputerEditorBean model = (ComputerEditorBean) request.getAttribute("model");
	List<MenuItem> editorItems = model.getMenuItems();
	String editorStart = model.getStartLink();
	String editorQuery = "hostID=" + model.getHostID();
%><%@ include file="/WEB-INF/jspf/editor.jspf" %>
