// Stand-in for IBM WebSphere Portal's API: only the members HuddoBoards calls.
package com.ibm.portal.portlet.service.model;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

import com.ibm.portal.navigation.NavigationNode;
import com.ibm.portal.navigation.NavigationSelectionModel;

public interface NavigationSelectionModelProvider {
	NavigationSelectionModel<NavigationNode> getNavigationSelectionModel(PortletRequest req, PortletResponse resp);
}
