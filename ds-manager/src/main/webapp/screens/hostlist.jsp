<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.HostListBean" %><%--
  A fragment, not a page: the computers the user can see as the host filter's computer select
  (hostFilterHostID), loaded into a page's host filter when it switches to one computer.
--%><%
	HostListBean model = (HostListBean) request.getAttribute("model");
%><%= select("hostFilterHostID", model.getHosts(), "hostID", "displayName", request.getParameter("hostFilterHostID"), null) %>
