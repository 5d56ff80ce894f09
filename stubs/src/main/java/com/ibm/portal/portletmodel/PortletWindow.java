// Stand-in for IBM WebSphere Portal's API: only the members HuddoBoards calls.
package com.ibm.portal.portletmodel;

import com.ibm.portal.ObjectID;

public interface PortletWindow {
	ObjectID getObjectID();
}
