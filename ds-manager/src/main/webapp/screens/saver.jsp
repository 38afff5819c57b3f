<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SaverBean" %><%--
  The answer of the Saver screen, which stores an administrator setting for the pages' script
  (saveAdministratorSetting in scripts/common.js).
--%><%
	SaverBean model = (SaverBean) request.getAttribute("model");
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"/><title></title></head><body><%= model.isError() ? "0" : "1" %></body></html>
