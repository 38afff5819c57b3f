<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" session="false" %><%--
  The web console's entry (the welcome file, the one JSP that may be requested directly): the
  sign-in screen, which goes on to the application when a session is already signed in.
--%><%
	response.sendRedirect(response.encodeRedirectURL(request.getContextPath() + "/SignIn.screen"));
%>
