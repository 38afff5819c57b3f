<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.InterfaceTypesBean" %><%
	InterfaceTypesBean model = (InterfaceTypesBean) request.getAttribute("model");
	InterfaceTypesBean.InterfaceTypeObject[] types = model.getInterfaceTypeStructs();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<p><%= check("multipleInterfaceTypes", model.isMultipleInterfaceTypes(), rm.getString("interfaceTypes.multipleInterfaceTypes")) %></p>
<table>
<tr><th><%= h(rm.getString("interfaceTypes.name")) %></th><th><%= h(rm.getString("interfaceTypes.matches")) %></th></tr>
<% for (int i = 0; i < types.length; i++) { %>
<tr><td><%= hidden("interfaceTypeID_" + i, types[i].getInterfaceTypeIDAsString()) %><%= text("name_" + i, types[i].getName()) %></td>
<td><%= area("matches_" + i, types[i].getMatches()) %></td></tr>
<% } %>
</table>
<% if (model.isEditable()) { %><p><%= button(PlatformResources.BUTTON_SAVE.getString(uiLocale), "SAVE", "") %></p><% } %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
