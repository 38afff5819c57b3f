<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.AssignTagsBean" %><%
	AssignTagsBean model = (AssignTagsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("ids", model.getIds()) %>
<%= hidden("typeString", model.getTypeString()) %>
<p><%= h(rm.getString("assignTags.tags")) %> <%= text("tags", model.getTags()) %></p>
<p class="buttons"><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "", "") %><%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
