// Stand-in for IBM WebSphere Portal's API: only the members HuddoBoards calls.
package com.ibm.portal.ac;

import com.ibm.portal.ac.data.RoleType;
import com.ibm.portal.um.User;

public interface AccessControlRuntimeModel {
	boolean hasPermission(User user, RoleType role);
}
