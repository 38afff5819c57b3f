<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/eventdetail.jspf" %><%@
 page import="com.pelsavio.ds.containercontrol.models.ContainerControlEventViewerBean" %><%
	ContainerControlEventViewerBean model = (ContainerControlEventViewerBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("containerControlEventID", model.getContainerControlEventID()) %>
<%= hidden("list", model.getList()) %>

<%= eventDetails(model.getContainerControlJSONEvent(), rm, "containerControlEventViewer.") %>
<p><%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
