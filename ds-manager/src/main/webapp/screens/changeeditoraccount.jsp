<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ChangeEditorAccountBean" %><%
	ChangeEditorAccountBean model = (ChangeEditorAccountBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<table>
<%= field(rm.getString("changeEditorAccount.username"), text("editorname", model.getUsername())) %>
<%= field(rm.getString("changeEditorAccount.password"), password("editorpass", "")) %>
</table>
<p class="buttons"><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "") %><%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
