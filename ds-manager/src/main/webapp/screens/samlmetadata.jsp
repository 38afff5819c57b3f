<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SAMLMetadataBean" %><%
	SAMLMetadataBean model = (SAMLMetadataBean) request.getAttribute("model");
	pageContext.setAttribute("enctype", "multipart/form-data");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<% if (model.isPostback() && !model.isError()) { %>
<script type="text/javascript">
/* The metadata is in place: the properties screen that opened this one imports it. */
try { var o = getModalOpener(); if (o && typeof o.post == 'function') { o.post('IMPORT', ''); } } catch (e) { dsmErrorLog(e); }
</script>
<% } %>
<%= hidden("samlMetadataGUID", model.getSAMLMetadataGUID()) %>
<p><%= h(rm.getString(SAMLMetadataBean.SCREEN_SETTING_KEY + "selectFile")) %></p>
<p><%= file("metadataFile") %></p>
<p class="buttons"><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "", "") %><%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
