// Stand-in for IBM WebSphere Portal's API: only the members HuddoBoards calls.
package com.ibm.portal.um.portletservice;

import javax.portlet.PortletRequest;

import com.ibm.portal.um.PumaProfile;

public interface PumaHome {
	PumaProfile getProfile(PortletRequest req);
}
