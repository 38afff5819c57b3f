<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SystemInformationBean" %><%
	SystemInformationBean model = (SystemInformationBean) request.getAttribute("model");
	String k = "systemInformation.";
	List<Object> graphTypes = new ArrayList<Object>();
	for (String type : SystemInformationBean.ALL_GRAPH_TYPES) {
		graphTypes.add(type);
		graphTypes.add(rm.getString(k + "graphType." + type));
	}
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("verbose", model.isVerbose()) %>
<p><%= select("graphType", model.getGraphType(), graphTypes.toArray()).replace("onchange=\"setChanged();\"", "onchange=\"post('','');\"") %></p>
<% if (model.getGraphImageKey() != null && model.getGraphImageKey().length() > 0) { %>
<% if (model.getGraphImageMap() != null) { %><%= model.getGraphImageMap() %><% } %>
<p><img src="<%= h(model.getGraphImageKey()) %>.image?" width="<%= model.getGraphWidth() %>" height="<%= model.getGraphHeight() %>" alt="" usemap="#graph"/></p>
<% } %>
<%= treeLinks(model.getInfoTreeRoot()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
