<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.DiagnosticWizardBean" %><%
	DiagnosticWizardBean model = (DiagnosticWizardBean) request.getAttribute("model");
	String k = DiagnosticWizardBean.SCREEN_SETTING_KEY;
	int step = model.getStep();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("packageFor", model.getPackageFor()) %>
<%= hidden("hostID", model.getHostID()) %>
<% if (step == 0) { %>
<p><%= h(rm.getString(k + "intro")) %></p>
<% if (model.getWarnForLocale().length() > 0) { %><p class="warning"><%= h(model.getWarnForLocale()) %></p><% } %>
<% for (DiagnosticWizardBean.Option option : model.getVisibleOptions()) {
	String name = option.toString();
	boolean disabled = model.isDisabled(option);
	String indent = "margin-left:" + (option.getIndent() * 20) + "px"; %>
<div style="<%= indent %>">
<% if (option.getType() == DiagnosticWizardBean.OPTION_TYPE_RADIO) {
	boolean checked = model.isPostback() ? (model.isAllHosts(option) == DiagnosticWizardBean.OPTION_VALUE_MANAGER_DATABASE_ALL.equals(option.getValue())) : option.isCheckedByDefault(); %>
<%= radio(option.getGroup(), option.getValue(), checked, model.getLabel(option)) %>
<% } else if (option.getType() == DiagnosticWizardBean.OPTION_TYPE_PASSWORD) { %>
<label for="<%= h(name) %>"><%= h(model.getLabel(option)) %></label> <%= password(name, "") %>
<% } else if (disabled) { %>
<input type="checkbox" disabled="disabled"<%= model.isChecked(option) ? " checked=\"checked\"" : "" %>/> <%= h(model.getLabel(option)) %>
<% } else { %>
<%= check(name, model.isChecked(option), model.getLabel(option)) %>
<% } %>
</div>
<% } %>
<% } else if (step == 1) { %>
<p><%= h(rm.getString(k + "generating")) %></p>
<p id="progress"></p>
<% } else { %>
<p><%= h(model.getSummary()) %></p>
<p><a href="<%= h(model.getZipName()) %>.zip"><%= h(rm.getString(k + "download")) %></a></p>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
