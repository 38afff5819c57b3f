<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AutoTagRulesBean" %><%
	AutoTagRulesBean model = (AutoTagRulesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%= hidden("eventType", model.getEventType()) %>
<% if (model.getShowToolbar()) { %>
<div class="toolbar">
<% if (model.isTesSupportedForEventType() && model.getTesScreen().length() > 0) { %><%= openButton(rm.getString("autoTagRules.newTES"), model.getTesScreen()) %><% } %>
<%= selectedButton(rm.getString("autoTagRules.runNow"), "RUNNOW", "mainTable") %>
</div>
<% } %>
<% if (model.getApplyTagsToGroupsId() != null && model.getApplyTagsToGroupsId().length() > 0) { %>
<p><%= check(model.getApplyTagsToGroupsId(), model.getApplyTagsToGroups(), model.getApplyTagsToGroupsLabel()) %> <%= button(PlatformResources.BUTTON_SAVE.getString(uiLocale), "SAVE", "") %></p>
<% } %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = model.getPaging();
	Grouping2 listGrouping = model.getGrouping();
	AdvancedSearch2<?> listSearch = null;
	String listKey = "autoTagRules";
	String listProperties = "AutoTagRuleProperties.screen";
	String listIdParameter = "autoTagRuleID";
	String listIdProperty = "autoTagRuleID";
	String[] listColumns = { "name", "summaryAddTagsHTML", "summaryRemoveTagsHTML", "summaryPriority", "summaryRunOnFutureHTML", "summaryRunAsAdministrator",
		"summaryHostFilter", "summaryTESCollectionState", "summaryCriteriaType" };
	String[] listCommands = { "DELETE" };
	if (!model.canCreateNew()) { pageContext.setAttribute("listNoNew", Boolean.TRUE); }
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
