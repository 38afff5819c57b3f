<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.VirtualConversionBean" %><%
	VirtualConversionBean model = (VirtualConversionBean) request.getAttribute("model");
	String k = "virtualConversion.";
	int step = model.getStep();
	String choice = request.getParameter("choice");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<% if (step == 0) { %>
<p><%= h(rm.getString(k + "question")) %></p>
<div><%= radio("choice", VirtualConversionBean.CHOICE_CONVERT, choice == null || String.valueOf(VirtualConversionBean.CHOICE_CONVERT).equals(choice), rm.getString(k + "choice.convert")) %></div>
<div><%= radio("choice", VirtualConversionBean.CHOICE_FLATTEN, String.valueOf(VirtualConversionBean.CHOICE_FLATTEN).equals(choice), rm.getString(k + "choice.flatten")) %></div>
<div><%= radio("choice", VirtualConversionBean.CHOICE_DELETE, String.valueOf(VirtualConversionBean.CHOICE_DELETE).equals(choice), rm.getString(k + "choice.delete")) %></div>
<% } else { %>
<%= hidden("choice", choice) %>
<% if (step == 1) { %>
<p><%= h(rm.getString(model.isNSX() ? k + "confirm.nsx" : k + "confirm")) %></p>
<% } else if (step == 2) { %>
<p><%= h(rm.getString(k + "removing")) %></p>
<p id="progress"></p>
<% } else { %>
<p><%= h(rm.getString(k + "done")) %></p>
<% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
