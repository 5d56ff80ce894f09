// Stand-in for IBM WebSphere Portal's API: only the members HuddoBoards calls.
package com.ibm.portal.navigation;

public interface NavigationSelectionModel<T> {
	T getSelectedNode();
}
