<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.StatefulFilterAssignBean" %><%
	StatefulFilterAssignBean model = (StatefulFilterAssignBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/settings.jspf" %>
<%@ include file="/WEB-INF/jspf/statefulfilters.jspf" %>
<%@ include file="/WEB-INF/jspf/feature.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
