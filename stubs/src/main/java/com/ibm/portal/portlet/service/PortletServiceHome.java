// Stand-in for IBM WebSphere Portal's API: only the members HuddoBoards calls.
package com.ibm.portal.portlet.service;

public interface PortletServiceHome {
	Object getPortletService(Class<?> service);
}
