// Stand-in for IBM WebSphere Portal's API: only the members HuddoBoards calls.
package com.ibm.portal.ac.data;

public enum RoleType {
	EDITOR
}
