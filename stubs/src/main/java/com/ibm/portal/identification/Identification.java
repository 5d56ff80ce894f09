// Stand-in for IBM WebSphere Portal's API: only the members HuddoBoards calls.
package com.ibm.portal.identification;

import com.ibm.portal.ObjectID;

public interface Identification {
	String serialize(ObjectID id);
}
