<%@ page contentType="text/html; charset=UTF-8" import="com.caldavel.boards.BoardsPortlet" %>
<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<portlet:defineObjects/>
<% String url = BoardsPortlet.getIFrameUrl(renderRequest, renderResponse);
if (url == null) { %>
<p><%= BoardsPortlet.getBundleString(BoardsPortlet.getBundle(renderRequest.getLocale()), "view.notConfigured", "Huddo Boards is not configured.", true) %></p>
<% } else { %>
<iframe src="<%= url %>" style="width:100%;height:800px;border:0"></iframe>
<% } %>
