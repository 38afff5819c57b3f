<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.EnableMfaWizardBean" %><%
	EnableMfaWizardBean model = (EnableMfaWizardBean) request.getAttribute("model");
	int step = model.getStep();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("administratorID", model.getAdministratorID()) %>
<%= hidden("sharedSecret", model.getSharedSecret()) %>
<%= hidden("qrImageKey", model.getQrImageKey()) %>
<% if (step == EnableMfaWizardBean.SCREEN_LANDING) { %>
<p><%= h(rm.getString("enableMfaWizard.landing")) %></p>
<% } else if (step == EnableMfaWizardBean.SCREEN_QR) { %>
<p><%= h(rm.getString("enableMfaWizard.qr")) %></p>
<p><img src="<%= h(model.getQrImageKey()) %>.image?" width="<%= EnableMfaWizardBean.QR_IMAGE_SIZE %>" height="<%= EnableMfaWizardBean.QR_IMAGE_SIZE %>" alt=""/></p>
<p><%= check("showSecretKey", model.getShowSecretKey(), rm.getString("enableMfaWizard.showSecretKey")) %>
<% if (model.getShowSecretKey()) { %> <code><%= h(model.getSharedSecret()) %></code><% } %></p>
<% } else if (step == EnableMfaWizardBean.SCREEN_AUTH_CODES) { %>
<p><%= h(rm.getString("enableMfaWizard.authCode")) %></p>
<p><input type="text" name="authCode" value="<%= h(model.getAuthCode()) %>" size="10" autocomplete="off"/></p>
<% } else if (step == EnableMfaWizardBean.SCREEN_SUCCESS) { %>
<p><%= h(rm.getString("enableMfaWizard.success")) %></p>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
