<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.integrity.models.EntityPropertiesBean" %><%
	EntityPropertiesBean model = (EntityPropertiesBean) request.getAttribute("model");
	String k = "entityProperties.";
	Object entity = model.getEntity();
	List<String> ids = model.getList() == null || model.getList().isEmpty() ? new ArrayList<String>() : Arrays.asList(model.getList().split(","));
	int at = ids.indexOf(String.valueOf(model.getEntityID()));
	String base = "com.pelsavio.ds.integrity--EntityProperties.screen?list=" + java.net.URLEncoder.encode(model.getList() == null ? "" : model.getList(), "UTF-8") + "&entityID=";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<table>
<%= show(rm.getString(k + "key"), prop(entity, "key")) %>
<%= show(rm.getString(k + "type"), prop(entity, "summaryType")) %>
<%= show(rm.getString(k + "fingerPrinted"), prop(entity, "summaryFingerPrinted")) %>
<%= show(rm.getString(k + "rule"), prop(entity, "summaryIMRuleName")) %>
<%= field(rm.getString(k + "attributes"), prop(entity, "summaryAttributeHTML")) %>
</table>
<p class="buttons">
<% if (at > 0) { %><%= scriptButton(model.getBackLabel(), "window.location='" + js(base + ids.get(at - 1)) + "';") %><% } %>
<% if (at >= 0 && at + 1 < ids.size()) { %><%= scriptButton(model.getNextLabel(), "window.location='" + js(base + ids.get(at + 1)) + "';") %><% } %>
<%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %>
</p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
