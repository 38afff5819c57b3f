<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ApplyUpdateWizardBean" %><%
	ApplyUpdateWizardBean model = (ApplyUpdateWizardBean) request.getAttribute("model");
	String k = "applyUpdateWizard.";
	int step = model.getStep();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("vulnerabilityShieldUpdateID", model.getVulnerabilityShieldUpdateID()) %>
<% if (step == 0 || step == 2) { %>
<p><%= h(rm.getString(step == 0 ? k + "previewing" : k + "applying")) %></p>
<p id="progress"></p>
<%= hidden("detectOnly", model.isDetectOnly()) %>
<% } else if (step == 1) { %>
<p><%= hbr(model.getSummary()) %></p>
<% if (model.isOfferDetectOnly()) { %>
<p><%= check("detectOnly", model.isDetectOnly(), model.getDetectOnlyString()) %></p>
<% } else { %><%= hidden("detectOnly", model.isDetectOnly()) %><% } %>
<% } else { %>
<p><%= hbr(model.getSummary()) %></p>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
