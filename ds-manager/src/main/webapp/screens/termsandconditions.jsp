<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.TermsAndConditionsBean" %><%
	TermsAndConditionsBean model = (TermsAndConditionsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<h2><%= h(model.getTermsAndConditionsTitleText()) %></h2>
<%-- the model gives the message HTML-encoded already --%>
<div><%= model.getTermsAndConditionsMessageText().replace("\n", "<br/>") %></div>
<p><%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
