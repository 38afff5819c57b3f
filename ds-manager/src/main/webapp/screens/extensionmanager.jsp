<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ExtensionManagerBean" %><%
	ExtensionManagerBean model = (ExtensionManagerBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %><%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = null;
	Grouping2 listGrouping = null;
	AdvancedSearch2<?> listSearch = null;
	String listKey = "extensionManager";
	String listProperties = null;
	String listIdParameter = "id";
	String listIdProperty = "id";
	String[] listColumns = { "icon", "description", "version", "autoStartHTML" };
	String[] listCommands = { "START", "STOP", "UNINSTALL", "ENABLEAUTOSTART", "DISABLEAUTOSTART" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<p class="buttons"><%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
