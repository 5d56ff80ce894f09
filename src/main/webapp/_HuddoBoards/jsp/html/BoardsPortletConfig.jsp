<%@ include file="BoardsPortletForm.jspf" %>
<form method="post" action="<portlet:actionURL/>">
<%= BoardsPortlet.renderPref(renderRequest.getPreferences(), "cfg.BaseURL", PrefType.Text, renderRequest.getLocale()) %>
<input type="submit" name="<%= BoardsPortlet.CONFIG_SUBMIT %>" value="<%= BoardsPortlet.getBundleString(bundle, "button.save", "Save", true) %>">
</form>
