/*
 * Ties each stored pref.Mode value to the path that getIFrameUrl appends after redirect_to. For
 * page and board modes, that path is then followed by the page id or the pref.Board value.
 */
package com.caldavel.boards;

/**
 * Type safe enumerator for view modes for the edit screen.
 */
public enum RadioPrefMode {

	// Value and URL path of each mode
	PageBoards("page", "/group/dx/"),
	MyBoards("my", "/my"),
	PublicBoards("public", "/public"),
	Board("board","/board/"),
	Todos("todo", "/todos"),
	Templates("tmplt", "/templates");

	private String value;
	private String path;

	private RadioPrefMode(String value, String path) {
		this.value = value;
		this.path = path;
	}
	
	/**
	 * Returning the value makes the radio buttons submit exactly what getByValue accepts.
	 */
	@Override
	public String toString() {
		return getValue();
	}

	/**
	 * Null or unknown values return null, so getIFrameUrl returns the bare host.
	 */
	public static RadioPrefMode getByValue(String val) {
		if ("page".equals(val))
			return PageBoards;
		if ("my".equals(val))
			return MyBoards;
		if ("public".equals(val))
			return PublicBoards;
		if ("board".equals(val))
			return Board;
		if ("todo".equals(val))
			return Todos;
		if ("tmplt".equals(val))
			return Templates;
		return null;
	}
	
	public String getPath() {
		return path;
	}

	public String getValue() {
		return value;
	}
};
