<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.PolicyEditorBean" %><%
	PolicyEditorBean model = (PolicyEditorBean) request.getAttribute("model");
	List<MenuItem> editorItems = model.getMenuItems();
	String editorStart = model.getStartLink();
	String editorQuery = "securityProfileID=" + model.getSecurityProfileID();
%><%@ include file="/WEB-INF/jspf/editor.jspf" %>
