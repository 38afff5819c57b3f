<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.DirectoryConversionBean" %><%
	DirectoryConversionBean model = (DirectoryConversionBean) request.getAttribute("model");
	String k = "directoryConversion.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<p><%= h(rm.getString(k + "question")) %></p>
<div><%= radio("choice", DirectoryConversionBean.CHOICE_CONVERT, true, rm.getString(k + "choice.convert")) %></div>
<div><%= radio("choice", DirectoryConversionBean.CHOICE_FLATTEN, false, rm.getString(k + "choice.flatten")) %></div>
<div><%= radio("choice", DirectoryConversionBean.CHOICE_DELETE, false, rm.getString(k + "choice.delete")) %></div>
<p class="buttons"><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "", "") %><%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
