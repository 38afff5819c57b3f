<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.loginspection.models.LogInspectionBean" %><%
	LogInspectionBean model = (LogInspectionBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/settings.jspf" %>
<%@ include file="/WEB-INF/jspf/feature.jspf" %>
<p><a href="<%= h(model.getEventsViewPath()) %>" target="_blank"><%= h(rm.getString("logInspection.events")) %></a></p>
<iframe src="<%= h(model.getRulesViewPath()) %>" style="width:100%;height:60vh;border:0" title=""></iframe>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
