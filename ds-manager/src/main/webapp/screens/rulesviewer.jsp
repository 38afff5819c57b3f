<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.RulesViewerBean" %><%
	RulesViewerBean model = (RulesViewerBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<script type="text/javascript">
/* The first load shows the metadata fields; they are posted at once to render the rules. */
function pull() {
}
function delayedPost() {
	window.setTimeout(function () { post('', ''); }, 10);
}
</script>
<%= hidden("objectID", model.getObjectID()) %>
<%= hidden("objectType", model.getObjectType()) %>
<% if (model.getMetadatas() != null && !model.getMetadatas().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString("rulesViewer.metadata")) %></legend>
<table>
<% for (Object metadata : model.getMetadatas()) {
	String name = prop(metadata, "name"); %>
<%= field(name, text("metadata_" + name, model.metadataValue(name))) %>
<% } %>
</table>
<%= button(rm.getString("rulesViewer.refresh"), "", "") %>
</fieldset>
<% } %>
<fieldset><legend><%= h(rm.getString("rulesViewer.rules")) %></legend><pre><%= h(model.getFinalRules()) %></pre></fieldset>
<% if (model.getFinalFiles() != null && model.getFinalFiles().length() > 0) { %>
<fieldset><legend><%= h(rm.getString("rulesViewer.files")) %></legend><pre><%= h(model.getFinalFiles()) %></pre></fieldset>
<% } %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
