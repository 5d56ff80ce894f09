// Stand-in for IBM WebSphere Portal's API: only the members HuddoBoards calls.
package com.ibm.portal.content;

import java.util.Locale;

import com.ibm.portal.ObjectID;

public interface ContentNode {
	ObjectID getObjectID();

	String getTitle(Locale locale);
}
