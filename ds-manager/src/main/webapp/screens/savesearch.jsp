<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SaveSearchBean" %><%
	SaveSearchBean model = (SaveSearchBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("settingKey", model.getSettingKey()) %>
<table>
<%= field(rm.getString("saveSearch.name"), "<input type=\"text\" name=\"searchName\" id=\"searchName\" list=\"savedSearchNames\" size=\"30\" value=\"" + h(model.getSearchName()) + "\"/>") %>
</table>
<datalist id="savedSearchNames"><% for (String name : model.getSearchList()) { %><option value="<%= h(name) %>"></option><% } %></datalist>
<p><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "") %> <%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
