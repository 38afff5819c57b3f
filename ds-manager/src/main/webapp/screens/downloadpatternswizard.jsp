<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.DownloadPatternsWizardBean" %><%
	DownloadPatternsWizardBean model = (DownloadPatternsWizardBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<% if (model.isPage(DownloadPatternsWizardBean.PAGE_INTRODUCTION)) { %>
<p><%= h(model.getIntroducationMessage()) %></p>
<% } else if (model.isPage(DownloadPatternsWizardBean.PAGE_PROGRESS)) { %>
<p><%= h(model.getProgressMessageResource().getString(uiLocale)) %></p>
<p id="progress"></p>
<% } else if (model.isPage(DownloadPatternsWizardBean.PAGE_SUMMARY)) { %>
<p><%= h(model.getRelayUpdateMsg()) %></p>
<% if (model.isSuccess()) { %>
<p><%= h(model.getRelayUpdateMessage()) %></p>
<p><%= h(model.getAgentUpdateMessage()) %></p>
<p><%= h(model.getUpdateStatusNote()) %></p>
<% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
