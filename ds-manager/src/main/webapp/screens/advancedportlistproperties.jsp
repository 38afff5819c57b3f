<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AdvancedPortListPropertiesBean" %><%
	AdvancedPortListPropertiesBean model = (AdvancedPortListPropertiesBean) request.getAttribute("model");
	String k = "portListProperties.";
	boolean editable = model.isEditable();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("portListID", model.getPortListID()) %>
<script>var checkInObjectType = 'PortList', checkInObjectIDs = '<%= model.getPortListID() %>';</script>
<%= hidden("editorModeCommand", "") %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName(), !editable)) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field(rm.getString(k + "items"), area("items", model.getItems())) %>
</table>
<%@ include file="/WEB-INF/jspf/editorbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
