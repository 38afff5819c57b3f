<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SAMLIdentityProviderPropertiesBean,
 com.dranotix.manager.core.db.SAMLIdentityProvider" %><%
	SAMLIdentityProviderPropertiesBean model = (SAMLIdentityProviderPropertiesBean) request.getAttribute("model");
	String k = SAMLIdentityProviderPropertiesBean.SCREEN_SETTING_KEY;
	SAMLIdentityProvider provider = model.getSAMLIdentityProvider();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("samlIdentityProviderID", model.getSAMLIdentityProviderID()) %>
<%= hidden("samlMetadataGUID", model.getSAMLMetadataGUID()) %>
<%= hidden("exportOption", "") %>
<table>
<%= field(rm.getString(k + "name"), text("name", provider.getName())) %>
<%= field(rm.getString(k + "description"), area("description", provider.getDescription())) %>
<%= show(rm.getString(k + "urn"), provider.getSummaryURN()) %>
<%= show(rm.getString(k + "entityID"), provider.getEntityID()) %>
<%= show(rm.getString(k + "created"), provider.getCreated()) %>
<%= show(rm.getString(k + "updated"), provider.getUpdated()) %>
<%= show(rm.getString(k + "validUntil"), provider.getValidUntil()) %>
</table>
<p>
<%= openButton(rm.getString(k + "updateMetadata"), "SAMLMetadata.screen?samlMetadataGUID=" + model.getSAMLMetadataGUID()) %>
<%= scriptButton(rm.getString(k + "exportMetadata"), "exportList('EXPORT','XML');") %>
</p>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
