<%@ include file="BoardsPortletForm.jspf" %>
<form method="post" action="<portlet:actionURL/>">
<%= BoardsPortlet.renderPref(renderRequest.getPreferences(), "pref.Mode", PrefType.Radio, renderRequest.getLocale()) %>
<%= BoardsPortlet.renderPref(renderRequest.getPreferences(), "pref.Board", PrefType.Text, renderRequest.getLocale()) %>
<input type="submit" name="<%= BoardsPortlet.EDIT_SUBMIT %>" value="<%= BoardsPortlet.getBundleString(bundle, "button.save", "Save", true) %>">
</form>
