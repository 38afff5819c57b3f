<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/settings.jspf" %><%--
  A module's settings section (included by the settings screens with the section in the request
  attribute "settingsSection").
--%><%@ include file="/WEB-INF/jspf/section.jspf" %>
