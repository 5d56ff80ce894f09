// Stand-in for IBM WebSphere Portal's API: only the members HuddoBoards calls.
package com.ibm.portal.navigation;

import com.ibm.portal.content.ContentNode;

public interface NavigationNode {
	ContentNode getContentNode();
}
