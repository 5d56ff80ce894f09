// Stand-in for IBM WebSphere Portal's API: only the members HuddoBoards calls.
package com.ibm.portal.um;

import java.util.List;
import java.util.Map;

public interface PumaProfile {
	User getCurrentUser();

	List<String> getDefinedUserAttributeNames();

	Map<String, Object> getAttributes(User user, List<String> names);
}
