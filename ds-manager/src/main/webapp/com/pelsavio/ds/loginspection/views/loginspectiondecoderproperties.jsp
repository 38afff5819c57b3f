<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.loginspection.models.LogInspectionDecoderPropertiesBean,
 com.dranotix.manager.webclient.screens.RulesViewerBean,
 com.pelsavio.ds.loginspection.db.LogInspectionDecoder" %><%
	LogInspectionDecoderPropertiesBean model = (LogInspectionDecoderPropertiesBean) request.getAttribute("model");
	String k = "logInspectionDecoderProperties.";
	boolean builtIn = model.isCurrentDranoTixDecoder();
	LogInspectionDecoder decoder = model.getCurrentLogInspectionDecoder();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("logInspectionDecoderID", model.getLogInspectionDecoderID()) %>
<% if (model.isAutoAssign()) { %><%= hidden("autoAssign", "true") %><% } %>
<%= hidden("minimumAgentVersion", decoder == null ? "" : decoder.getMinimumAgentVersion()) %><%= hidden("minimumManagerVersion", decoder == null ? "" : decoder.getMinimumManagerVersion()) %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName(), builtIn)) %>
<%= field(rm.getString(k + "description"), builtIn ? hbr(model.getDescription()) + hidden("description", model.getDescription()) : area("description", model.getDescription())) %>
<%= field(rm.getString(k + "sortOrder"), number("sortOrder", model.getSortOrder())) %>
<%= show(rm.getString(k + "minimumAgentVersion"), model.getSummaryMinimumAgentVersion()) %>
<%= field(rm.getString(k + "decoderXML"), builtIn ? "<pre>" + h(model.getDecoderXML()) + "</pre>" + hidden("decoderXML", model.getDecoderXML()) : area("decoderXML", model.getDecoderXML())) %>
</table>
<% if (model.getGDLNamedControls() != null && !model.getGDLNamedControls().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString(k + "configuration")) %></legend>
<table>
<% for (String name : model.getGDLNamedControls()) { %><%= field(name, text("metadata_" + name, model.getMetadataValue(name), !model.isMetadataEditable(name))) %><% } %>
<% for (String name : model.getGDLRadioGroups()) { %><%= field(name, text("metadata_" + name, model.getMetadataValue(name), !model.isMetadataEditable(name))) %><% } %>
</table>
</fieldset>
<% } %>
<% if (!model.isNew()) { %>
<p><%= scriptButton(rm.getString(k + "rulesViewer"), "windowOpen(" + js("RulesViewer.screen?objectType=loginspectiondecoder&objectID=" + model.getLogInspectionDecoderID()) + ",'RulesViewer',"
	+ RulesViewerBean.DIALOG_DEFAULT_WIDTH + "," + RulesViewerBean.DIALOG_DEFAULT_HEIGHT + ");") %></p>
<% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
