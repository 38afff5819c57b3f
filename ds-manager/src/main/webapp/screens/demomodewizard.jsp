<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.DemoModeWizardBean" %><%
	DemoModeWizardBean model = (DemoModeWizardBean) request.getAttribute("model");
	String k = "demoModeWizard.";
	int step = model.getStep();
	boolean on = model.isDemoModeOnAtStart();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("demoModeOnAtStart", on) %>
<% if (step == 0) { %>
<p><%= h(rm.getString(on ? k + "intro.turnOff" : k + "intro.turnOn")) %></p>
<% if (on) { %>
<div><%= radio("option", DemoModeWizardBean.OPTION_OFF_AND_DELETE, model.getOption() == DemoModeWizardBean.OPTION_OFF_AND_DELETE, rm.getString(k + "option.offAndDelete")) %></div>
<div><%= radio("option", DemoModeWizardBean.OPTION_OFF, model.getOption() == DemoModeWizardBean.OPTION_OFF, rm.getString(k + "option.off")) %></div>
<% } else { %><%= hidden("option", model.getOption()) %><% } %>
<%= hidden("conditionsChecked", model.isConditionsChecked()) %>
<% } else { %>
<%= hidden("option", model.getOption()) %>
<% if (step == 1) { %>
<p><%= h(rm.getString(on ? k + "confirm.turnOff" : k + "confirm.turnOn")) %></p>
<p><%= check("conditionsChecked", model.isConditionsChecked(), rm.getString(k + "conditions")) %></p>
<% } else { %>
<%= hidden("conditionsChecked", model.isConditionsChecked()) %>
<% if (step == 2) { %>
<p><%= h(rm.getString(k + "changing")) %></p>
<p id="progress"></p>
<% } else { %>
<p><%= h(model.getSummary() != null && model.getSummary().length() > 0 ? model.getSummary() : rm.getString(k + "done")) %></p>
<% } %>
<% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
