<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.CheckInWizardBean" %><%
	CheckInWizardBean model = (CheckInWizardBean) request.getAttribute("model");
	int step = model.getStep();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("objectType", model.getObjectType()) %>
<%= hidden("objectIDs", model.getObjectIDs()) %>
<%= hidden("checkinAll", model.getCheckinAll()) %>
<% if (step == 0) { %>
<pre><%= h(model.getSummary()) %></pre>
<%= hidden("comment", model.getComment()) %>
<% } else if (step == 1) { %>
<p><%= h(rm.getString("checkInWizard.comment")) %></p>
<p><%= area("comment", model.getComment()) %></p>
<% } else { %>
<p><%= hbr(model.getSummary()) %></p>
<%= hidden("comment", model.getComment()) %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
