<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.DeleteSearchBean" %><%
	DeleteSearchBean model = (DeleteSearchBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%= refreshOpener(model) %>
<%= hidden("settingKey", model.getSettingKey()) %>
<table>
<%= field(rm.getString("deleteSearch.name"), select("searchName", model.getSearchList(), model.getSearchName())) %>
</table>
<p><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "DELETE", "") %> <%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
