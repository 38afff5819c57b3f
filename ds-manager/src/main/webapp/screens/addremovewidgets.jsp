<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AddRemoveWidgetsBean,
 com.dranotix.manager.webclient.screens.DashboardBean,
 com.pelsavio.ds.platform.objects.ui.DashboardWidgetGroup" %><%
	AddRemoveWidgetsBean model = (AddRemoveWidgetsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= refreshOpener(model) %>
<% for (DashboardWidgetGroup group : DashboardWidgetGroup.getAllWidgetGroups()) {
	if (!model.displayGroup(group)) { continue; }
	boolean disabled = model.disableGroup(group); %>
<fieldset><legend><%= h(group.getDescription(model.locale)) %></legend>
<% for (DashboardBean.NamedWidget named : DashboardBean.getWidgetsInGroup(model.getSortedWidgets(), group)) {
	String id = named.getWidget().getID().encode(); %>
<div><%= disabled ? check(id, false).replace("onclick=", "disabled=\"disabled\" onclick=") : check(id, model.getOpen(named.getWidget().getID())) %><label for="<%= h(id) %>"><%= h(named.getName()) %></label></div>
<% } %>
</fieldset>
<% } %>
<p><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "") %> <%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
