<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.HiddenBean,
 com.dranotix.manager.core.db.settings.ISystemSettingInfo" %><%
	HiddenBean model = (HiddenBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<p><%= h(rm.getString("hidden.instructions")) %></p>
<% for (String prefix : model.getPrefixList()) {
	List<ISystemSettingInfo> settings = model.getSettingsList(prefix);
	if (settings == null) { continue; } %>
<fieldset id="<%= h(model.getPrefixKey(prefix)) %>"><legend><%= h(model.getPrefixLabel(prefix)) %></legend>
<table>
<% for (ISystemSettingInfo info : settings) {
	String key = "___" + Integer.toHexString(info.hashCode()); %>
<tr><th align="left" title="<%= h(info.getKey()) %>"><%= h(info.getLabel(uiLocale)) %></th>
<td><input type="hidden" name="<%= key %>_Flag" id="<%= key %>_Flag" value="false"/>
<input type="text" name="<%= key %>" value="<%= h(model.getValue(info)) %>" size="40" onchange="document.getElementById('<%= key %>_Flag').value='true';setChanged();"/></td></tr>
<% } %>
</table>
</fieldset>
<% } %>
<p class="buttons"><%= button(PlatformResources.BUTTON_SAVE.getString(uiLocale), "SAVE", "") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
