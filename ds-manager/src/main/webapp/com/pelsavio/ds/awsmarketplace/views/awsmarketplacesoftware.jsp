<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.awsmarketplace.models.AWSMarketplaceSoftwareBean" %><%
	AWSMarketplaceSoftwareBean model = (AWSMarketplaceSoftwareBean) request.getAttribute("model");
	String k = "software.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%@ include file="/WEB-INF/jspf/software.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
