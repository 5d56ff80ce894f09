// Stand-in for IBM WebSphere Portal's API: only the members HuddoBoards calls.
package com.ibm.portal.um;

import com.ibm.portal.ObjectID;

public interface User {
	ObjectID getObjectID();
}
