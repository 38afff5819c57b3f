<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.CertificatePromptBean" %><%
	CertificatePromptBean model = (CertificatePromptBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("certificateGUID", model.getCertificateGUID()) %>
<p><%= h(rm.getString("certificatePrompt.question")) %></p>
<div><%= model.getCertificateHTML() %></div>
<p><%= button(rm.getString("certificatePrompt.accept"), "ACCEPT", "") %> <%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
