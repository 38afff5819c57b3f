<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.DashboardBean,
 com.dranotix.manager.webclient.screens.widgets.BaseSingleImageWidget,
 com.dranotix.manager.webclient.screens.widgets.BaseDataLinkWidget,
 com.dranotix.manager.webclient.screens.widgets.BaseWidget,
 com.dranotix.manager.webclient.screens.widgets.NodeStatusWidget,
 com.pelsavio.ds.platform.objects.AssetPath,
 com.dranotix.manager.core.db.SavedDashboard,
 com.pelsavio.ds.platform.objects.ui.AbstractDashboardWidget,
 java.lang.reflect.Method,
 java.lang.reflect.Modifier" %><%
	DashboardBean model = (DashboardBean) request.getAttribute("model");
%><%!
/**
 * A widget's content: its graph for the image widgets, a row per node for the node status, else
 * the values its own getters give (the counters as a list linked to the widget's screen, a link as
 * a link, the update widgets' list as the markup they make).
 */
static String widgetBody(AbstractDashboardWidget widget, ResourceManager coreRM) {
	try {
		if (!widget.isLoaded()) {
			widget.load();
		}
	} catch (Exception e) {
		return "<p class=\"error\">" + h(coreRM.getString("dashboard.widgetError")) + "</p>";
	}
	if (widget instanceof BaseSingleImageWidget) {
		BaseSingleImageWidget w = (BaseSingleImageWidget) widget;
		return w.getImageHTML() + w.getImageMap();
	}
	if (widget instanceof NodeStatusWidget) {
		StringBuilder sb = new StringBuilder("<table><tr><th></th>");
		for (String column : new String[] { "Cpu", "Memory", "SystemEvents", "ManagerJobs" }) {
			sb.append("<th>").append(h(coreRM.getString("dashboard.widget.nodeStatus" + column))).append("</th>");
		}
		for (NodeStatusWidget.DisplayInfo node : ((NodeStatusWidget) widget).getDisplayInfo()) {
			sb.append("</tr><tr><th align=\"left\">").append(h(node.getManagerNodeName()))
				.append("</th><td>").append(image(node.getCpuStatusIcon(), null)).append(h(node.getCpuAverage())).append(image(null, node.getCpuGraphKey()))
				.append("</td><td>").append(image(node.getMemoryStatusIcon(), null)).append(h(node.getCurrentMemoryUsedString())).append(image(null, node.getMemoryUsedGraphKey()))
				.append("</td><td>").append(h(node.getTotalSystemEvents())).append(image(null, node.getSystemEventsGraphKey()))
				.append("</td><td>").append(h(node.getTotalManagerJobs())).append(image(null, node.getManagerJobsGraphKey())).append("</td>");
		}
		return sb.append("</tr></table>").toString();
	}
	String link = null;
	if (widget instanceof BaseDataLinkWidget && ((BaseDataLinkWidget) widget).getScreenPath() != null) {
		link = ((BaseDataLinkWidget) widget).getScreenPath().getEffectivePath();
	}
	StringBuilder sb = new StringBuilder("<table>");
	for (Method m : widget.getClass().getMethods()) {
		Class<?> declaring = m.getDeclaringClass();
		if (m.getParameterTypes().length > 0 || Modifier.isStatic(m.getModifiers()) || declaring == Object.class
				|| declaring == AbstractDashboardWidget.class || declaring == BaseWidget.class || declaring == BaseDataLinkWidget.class
				|| !(m.getName().startsWith("get") || m.getName().startsWith("is"))) {
			continue;
		}
		Object value;
		try {
			value = m.invoke(widget);
		} catch (Exception e) {
			continue;
		}
		String name = m.getName().startsWith("get") ? m.getName().substring(3) : m.getName().substring(2);
		if (value instanceof Collection) {
			sb.append("<tr><td colspan=\"2\"><table>");
			for (Object row : (Collection<?>) value) {
				String text = prop(row, "text");
				if (text.isEmpty()) {
					text = String.valueOf(row);
				}
				sb.append("<tr><td>").append(link == null ? h(text) : "<a href=\"javascript:void(0)\" onclick=\"" + h("navigateTo(" + js(link) + ");") + "\">" + h(text) + "</a>")
					.append("</td><td align=\"right\">").append(h(prop(row, "valueString"))).append("</td></tr>");
			}
			sb.append("</table></td></tr>");
		} else if (String.valueOf(value).startsWith("javascript:")) {
			sb.append("<tr><td colspan=\"2\"><a href=\"").append(h(value)).append("\">").append(h(coreRM.getString("dashboard.widget." + name))).append("</a></td></tr>");
		} else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			sb.append("<tr><th align=\"left\">").append(h(coreRM.getString("dashboard.widget." + name))).append("</th><td>").append("UpdateRateList".equals(name) ? value : h(value)).append("</td></tr>");
		}
	}
	return sb.append("</table>").toString();
}

/** An icon (when not null) or a graph of the graph cache (when its key is not null). */
static String image(AssetPath icon, String graphKey) {
	return icon != null ? "<img src=\"" + h(icon.getEffectivePath()) + "\" alt=\"\"/>" : graphKey != null ? "<img src=\"" + h(graphKey) + ".image?\" alt=\"\"/>" : "";
}
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<div id="dashboardTabs">
<% for (SavedDashboard saved : model.getSavedDashboards()) { %>
 <% if (model.isDashboardSelected(saved)) { %><b><%= h(saved.getName()) %></b><% } else { %><a href="javascript:void(0)" onclick="post('CHANGEDASHBOARD','<%= saved.getSavedDashboardID() %>');"><%= h(saved.getName()) %></a><% } %>
 <% if (model.isTabCloseable()) { %><a href="javascript:void(0)" title="<%= h(rm.getString("dashboard.deleteDashboard")) %>" onclick="confirmPost(<%= h(js(rm.getString("dashboard.deleteDashboard.confirm"))) %>,'DELETESAVEDDASHBOARD','<%= saved.getSavedDashboardID() %>');">[x]</a><% } %> |
<% } %>
<% if (model.canAddNewDashboard()) { %>
 <%= h(rm.getString("dashboard.newDashboardName")) %> <input type="text" name="newDashboardName" size="20"/>
 <%= check("newDashboardDuplicateCurrent", false, rm.getString("dashboard.duplicateCurrent")) %>
 <%= button(rm.getString("dashboard.addDashboard"), "ADDNEWDASHBOARD", "") %>
<% } %>
</div>
<div>
<%= h(rm.getString("dashboard.timescale")) %>
<select onchange="post('CHANGEFILTER', this.value);">
<%= option(DashboardBean.TIMESCALE_24HOUR, rm.getString("dashboard.timescale.24hours"), model.getTimescale() == DashboardBean.TIMESCALE_24HOUR) %>
<%= option(DashboardBean.TIMESCALE_7DAY, rm.getString("dashboard.timescale.7days"), model.getTimescale() == DashboardBean.TIMESCALE_7DAY) %>
</select>
<%= openButton(rm.getString("dashboard.addRemoveWidgets"), "AddRemoveWidgets.screen") %>
</div>
<%= hostFilterBar(model, coreRM, model.showAllHosts(), model.showMyHosts(), "") %>
<%= tagFilterBar(model.getTagFilter(), coreRM, "") %>
<% if (model.isWarnCounterUpgrade()) { %><div class="alert-message warning"><%= h(rm.getString("dashboard.counterUpgradeWarning")) %></div><% } %>
<% if (model.isNewReleaseForRansomwareWidget()) { %>
<div class="alert-message info"><%= h(rm.getString("dashboard.ransomwareWidgetNotice")) %> <%= button(rm.getString("dashboard.dismiss"), "DISMISSRANSOMWAREWIDGETNOTICE", "") %></div>
<% } %>
<div id="widgets">
<% for (DashboardBean.Widgets w : DashboardBean.Widgets.values()) {
	AbstractDashboardWidget widget = model.getWidget(w.getID());
	if (widget == null || !model.isOpen(w)) {
		continue;
	} %>
<fieldset style="display:inline-block;vertical-align:top;min-width:<%= w.getOuterContentWidth(model.locale) %>px">
<legend><%= h(w.getResourceString().getString(model.locale)) %></legend>
<%= widgetBody(widget, coreRM) %>
</fieldset>
<% } %>
</div>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
