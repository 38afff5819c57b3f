<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.appcontrol.models.AppControlEventChangeRuleViewerBean" %><%
	AppControlEventChangeRuleViewerBean model = (AppControlEventChangeRuleViewerBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%= refreshOpener(model) %>
<%= hidden("appControlEventID", model.getAppControlEventID()) %>
<% if (model.isHostForEventDeleted()) { %><p><%= h(model.getHostNotExistDescriptionMessage()) %></p><% } %>
<table>
<%= show(rm.getString("appControlEventChangeRuleViewer.host"), model.getHostName()) %>
<%= show(rm.getString("appControlEventChangeRuleViewer.event"), model.getEventDateText()) %>
<%= show(rm.getString("appControlEventChangeRuleViewer.software"), model.getSoftwareExecutionInformationText()) %>
<% if (model.hasAppControlRule()) { %><%= show(rm.getString("appControlEventChangeRuleViewer.rule"), model.getRuleDateText()) %><%= show("", model.getMoreRecentRuleText()) %><% } %>
</table>
<% if (model.canNotActionOnAppControlEventChangeRule()) { %>
<p><%= h(model.getUserPremissionMessage()) %></p>
<% } else { %>
<div>
<% if (!model.hasAppControlRule()) { %>
<%= radio("modifyWhiteList", AppControlEventChangeRuleViewerBean.UI_ALLOW_SOFTWARE, model.isAllowEvent(), model.getAllowWhiteListText()) %>
<%= radio("modifyWhiteList", AppControlEventChangeRuleViewerBean.UI_BLOCK_SOFTWARE, !model.isAllowEvent(), model.getBlockWhiteListText()) %>
<% } else if (model.hasBlockRule()) { %>
<%= radio("modifyWhiteList", AppControlEventChangeRuleViewerBean.UI_CONVERT_TO_ALLOW_SOFTWARE, true, model.getConvertWhiteListText()) %>
<% } else { %>
<%= radio("modifyWhiteList", AppControlEventChangeRuleViewerBean.UI_CONVERT_TO_BLOCK_SOFTWARE, true, model.getConvertWhiteListText()) %>
<% } %>
</div>
<p><%= h(model.getChangeRuleConsequenceText()) %></p>
<p><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "") %></p>
<% } %>
<p><%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
