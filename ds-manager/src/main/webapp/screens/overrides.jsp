<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.OverridesBean" %><%
	OverridesBean model = (OverridesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<script type="text/javascript">
function removeOverride(command, key) {
	if (window.confirm(<%= js(rm.getString("overrides.remove.confirm")) %>)) { post(command, key); }
}
</script>
<% for (OverridesBean.OverrideGroupView group : model.getGroups()) { %>
<fieldset><legend><%= h(group.getString(uiLocale)) %></legend>
<table>
<% for (OverridesBean.OverrideTypeView type : group.getTypeViews()) { %>
<tr><th align="left"><%= h(type.getString(uiLocale)) %></th><td><%= h(type.getValueString(rm)) %></td>
<td><% if (type.canRemove()) { %><%= scriptButton(rm.getString("overrides.remove"), type.getRemoveCommand()) %><% } %></td></tr>
<% } %>
</table>
</fieldset>
<% } %>
<% if (model.canRemoveAll()) { %><p><%= scriptButton(rm.getString("overrides.removeAll"), model.getRemoveAllCommand()) %></p><% } %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
