// Stand-in for IBM WebSphere Portal's API: only the members HuddoBoards calls.
package com.ibm.portal.portlet.service.model;

import javax.portlet.PortletRequest;

import com.ibm.portal.portletmodel.PortletWindow;

public interface PortletModelProvider {
	PortletWindow getCurrentPortletWindow(PortletRequest req);
}
