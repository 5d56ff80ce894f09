// Stand-in for IBM WebSphere Portal's API: only the members HuddoBoards calls.
package com.ibm.portal.ac;

import com.ibm.portal.content.ContentNode;

public interface AccessControlHome {
	AccessControlRuntimeModel getAccessControlRuntimeModel(ContentNode node);
}
