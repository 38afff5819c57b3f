<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.HelpHeaderBean" %><%
	HelpHeaderBean model = (HelpHeaderBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<p><a href="HelpIndex.screen" target="helpIndex"><%= h(rm.getString("help.index")) %></a> | <a href="javascript:window.close();"><%= h(PlatformResources.BUTTON_CLOSE.getString(uiLocale)) %></a></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
