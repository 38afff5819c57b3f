<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.UpgradeApplianceSVMBean" %><%
	UpgradeApplianceSVMBean model = (UpgradeApplianceSVMBean) request.getAttribute("model");
	String k = "upgradeApplianceSVM.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("hostID", model.getHostIDs()) %>
<p><%= h(model.getTopMessage()) %></p>
<p><%= h(model.getEstimateTimeMessage()) %></p>
<p><%= check("chkboxCheckNSXAlarm", true, rm.getString(k + "checkNSXAlarm")) %></p>
<p class="buttons"><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "", "") %><%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
