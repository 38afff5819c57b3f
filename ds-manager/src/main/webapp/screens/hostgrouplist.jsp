<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.HostGroupListBean" %><%
	HostGroupListBean model = (HostGroupListBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<ui1:menuTreeview id="hostGroupList" root="<%= model.getHostGroupTreeRoot() %>" showSelected="true" defaultOpen="true"/>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
