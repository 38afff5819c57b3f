<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.TagsBean" %><%
	TagsBean model = (TagsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<ul>
<li><a href="javascript:void(0)" onclick="navigateTo('AutoTagRules.screen');"><%= h(rm.getString("tags.autoTagRules")) %></a></li>
<% if (model.canDeleteTags()) { %>
<li><a href="javascript:void(0)" onclick="windowOpen('TagWizard.screen?startingPage=DeleteTags','TagWizard',750,485);"><%= h(rm.getString("tags.deleteTags")) %></a></li>
<% } %>
</ul>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
